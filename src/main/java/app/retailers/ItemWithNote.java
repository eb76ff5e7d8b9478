package app.retailers;

/**
 * ItemData plus an image URL. A null URL makes a selectable row show its name instead of an
 * image.
 */
public class ItemWithNote extends ItemData {

    private final String imageUrl;

    public ItemWithNote(ItemData item, String imageUrl) {
        super(item);
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
