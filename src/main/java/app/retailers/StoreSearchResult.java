/*
 * Holds the result of one store search: a raw list of stores, an ActionHolder and the query
 * string, all final and returned by getters.
 */
package app.retailers;

import java.util.List;

public class StoreSearchResult {
    private final List stores;
    private final ActionHolder info;
    private final String query;

    public StoreSearchResult(List stores, ActionHolder info, String query) {
        this.stores = stores;
        this.info = info;
        this.query = query;
    }

    public ActionHolder getInfo() { return info; }

    public String getQuery() { return query; }

    public List getStores() { return stores; }
}
