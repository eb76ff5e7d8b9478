package app.retailers;

import se.melroro.common.misc.Maybe;

/**
 * A label with three Maybe values. The fields are set only through the constructor because there
 * are no setters.
 */
public class ListSummary {

    private String label;
    private Maybe items;
    private Maybe done;
    private Maybe owner;

    public ListSummary(String label, Maybe items, Maybe done, Maybe owner) {
        this.label = label;
        this.items = items;
        this.done = done;
        this.owner = owner;
    }

    public Maybe getOwner() {
        return owner;
    }

    public Maybe getItems() {
        return items;
    }

    public Maybe getDone() {
        return done;
    }

    public String getLabel() {
        return label;
    }
}
