/*
 * Holds the result of one retailer search: a raw list of pickup stores, an ActionHolder and the
 * query string, all set once in the constructor.
 */
package app.retailers;

import java.util.List;

public class RetailerSearchResult {
    private final List pickupStores;
    private final ActionHolder info;
    private final String query;

    public RetailerSearchResult(List pickupStores, ActionHolder info, String query) {
        this.pickupStores = pickupStores;
        this.info = info;
        this.query = query;
    }

    public ActionHolder getInfo() {
        return info;
    }

    public List getPickupStores() {
        return pickupStores;
    }
}
