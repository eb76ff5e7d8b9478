/*
 * A ShopInfo extended with a logo URL and two int visibilities for the logo and the name. The
 * constructor first copies every ShopInfo field through the copy constructor, then adds these
 * three values.
 */
package app.retailers;

public class RetailerSelection extends ShopInfo {
    private final String logoUrl;
    private final int logoVisibility;
    private final int nameVisibility;

    public RetailerSelection(ShopInfo shopInfo, String logoUrl, int logoVisibility, int nameVisibility) {
        super(shopInfo);

        this.logoUrl = logoUrl;
        this.logoVisibility = logoVisibility;
        this.nameVisibility = nameVisibility;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public int getLogoVisibility() {
        return logoVisibility;
    }

    public int getNameVisibility() {
        return nameVisibility;
    }
}
