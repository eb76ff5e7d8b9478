/*
 * Pairs a raw store list with an ActionHolder status. StoreAdapter.setStoreItems reads both and
 * expects every element of the list to be a PickupStoreSummary.
 */
package app.retailers;

import java.util.List;

public class StoreListState {
    private final List items;
    private final ActionHolder status;

    public StoreListState(List items, ActionHolder data) {
        this.items = items;
        this.status = data;
    }

    public ActionHolder getStatus() {
        return status;
    }

    public List getItems() {
        return items;
    }
}
