/*
 * Groups a label with three optional values, an item count, a string and an exception, each
 * wrapped in Maybe; they are set once by the constructor and only read through the getters.
 */
package app.retailers;

import se.melroro.common.misc.Maybe;

public class ListSummary {

    private String label;
    private Maybe<Integer> items;
    private Maybe<String> done;
    private Maybe<Exception> owner;

    public ListSummary(String label, Maybe<Integer> items, Maybe<String> done, Maybe<Exception> owner) {
        this.label = label;
        this.items = items;
        this.done = done;
        this.owner = owner;
    }

    public Maybe<Exception> getOwner() {
        return owner;
    }

    public Maybe<Integer> getItems() {
        return items;
    }

    public Maybe<String> getDone() {
        return done;
    }

    public String getLabel() {
        return label;
    }
}
