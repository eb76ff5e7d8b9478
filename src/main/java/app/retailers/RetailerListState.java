/*
 * Holds the state of a retailer list screen: the raw item list, an ActionHolder status and a
 * message string, handed around as one unit that cannot be reassigned.
 */
package app.retailers;

import java.util.List;

public class RetailerListState {
    private final List items;
    private final ActionHolder status;
    private final String message;

    /**
     * The parameter named data is stored as the status field. The list reference is stored as
     * given.
     */
    public RetailerListState(List items, ActionHolder data, String message) {
        this.items = items;
        this.status = data;
        this.message = message;
    }

    public ActionHolder getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List getItems() {
        return items;
    }
}
