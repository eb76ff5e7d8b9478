/*
 * Holds one store-list snapshot: a raw list of entries, a loading flag and a header ActionHolder,
 * set by the constructor and read through getters.
 */
package app.retailers;

import java.util.List;

public class StoreItemsState {

    private List entries;
    private boolean loading;
    private ActionHolder header;

    public StoreItemsState(List entries, boolean loading, ActionHolder header) {
        this.entries = entries;
        this.loading = loading;
        this.header = header;
    }

    public boolean isLoading() {
        return loading;
    }

    public ActionHolder getHeader() {
        return header;
    }

    public List getEntries() {
        return entries;
    }
}
