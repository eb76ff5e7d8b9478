package app.retailers;

/**
 * A ShopInfo with three extra values attached for the selected retailer.
 */
public class RetailerSelection extends ShopInfo {
    private final String retailerName;
    private final int retailerId;
    private final int postalCode;

    /**
     * The ShopInfo part comes through the copy constructor, then the three extra values are
     * stored.
     */
    public RetailerSelection(ShopInfo shopInfo, String retailerName, int retailerId, int postalCode) {
        super(shopInfo);

        this.retailerName = retailerName;
        this.retailerId = retailerId;
        this.postalCode = postalCode;
    }

    public String getPostalCode() {
        return retailerName;
    }

    public int getRetailerId() {
        return retailerId;
    }

    public int getRetailerName() {
        return postalCode;
    }
}
