package app.retailers;

/**
 * A ShopInfo copied from shop, plus a store id, a store name and a distance. All are fixed at
 * construction.
 */
public class PickupStore extends ShopInfo {
    private final int storeId;
    private final String storeName;
    private final String distance;

    public PickupStore(ShopInfo shop, int storeId, String storeName, String distance) {
        super(shop);
        this.storeId = storeId;
        this.storeName = storeName;
        this.distance = distance;
    }

    /**
     * Returns the distance field.
     */
    public String getDistance() {
        return distance;
    }

    public int getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }
}
