package app.retailers;

/**
 * A ShopInfo copied from shop, plus a position, a store id and name2. All are fixed at
 * construction.
 */
public class PickupStore extends ShopInfo {
    private final int position;
    private final String storeId;
    private final String name2;

    public PickupStore(ShopInfo shop, int position, String storeId, String name2) {
        super(shop);
        this.position = position;
        this.storeId = storeId;
        this.name2 = name2;
    }

    /**
     * Returns the name2 field.
     */
    public String getName3() {
        return name2;
    }

    public int getPosition() {
        return position;
    }

    public String getStoreId() {
        return storeId;
    }
}
