/*
 * A row for a search term that found no match, carrying an expand flag and two Releaser callbacks.
 * Identity and equality use term only, so toggling expanded or replacing an action still leaves
 * the two rows equal.
 */
package app.cart;

import java.util.Objects;

import se.melroro.common.misc.Releaser;

import app.ui.DiffItem;

public class NotFoundItem extends ListItem {
    /**
     * term must be set before rows are compared, because isSameAs and equals call term.equals.
     */
    public String term;
    public boolean expanded;
    public Releaser<Boolean> removeAction;
    public Releaser<String> addAction;

    public NotFoundItem() {
        super(ItemType.NotFoundEntry);
    }

    @Override
    public boolean isSameAs(DiffItem item) {
        if (item instanceof NotFoundItem) {
            return ((NotFoundItem)item).term.equals(term);
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NotFoundItem row = (NotFoundItem) o;
        return term.equals(row.term);
    }

    @Override
    public int hashCode() {
        return Objects.hash(term);
    }
}
