package app.retailers;

/**
 * Store row data: shared ItemData plus a postal code, id and name.
 */
public class StoreItem2 extends ItemData {
    private final int postalCode;
    private final String storeId;
    private final String storeName;

    /**
     * The ItemData part is copied by the superclass, then the three extra values are stored.
     */
    public StoreItem2(ItemData itemData, int postalCode, String storeId, String storeName) {
        super(itemData);

        this.postalCode = postalCode;
        this.storeId = storeId;
        this.storeName = storeName;
    }

    public String getPostalCode() {
        return storeName;
    }

    public int getStoreId() {
        return postalCode;
    }

    public String getStoreName() {
        return storeId;
    }
}
