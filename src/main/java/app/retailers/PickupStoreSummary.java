/*
 * Store row values: an ItemData base plus a store id, name and distance text, all fixed at
 * construction and read through getters.
 */
package app.retailers;

/**
 * Store row data: shared ItemData plus a store id, name and distance.
 */
public class PickupStoreSummary extends ItemData {
    private final int storeId;
    private final String storeName;
    /**
     * Distance stays text as given; nothing here parses or formats it.
     */
    private final String distance;

    public PickupStoreSummary(ItemData itemData, int storeId, String storeName, String distance) {
        super(itemData);

        this.storeId = storeId;
        this.storeName = storeName;
        this.distance = distance;
    }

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
