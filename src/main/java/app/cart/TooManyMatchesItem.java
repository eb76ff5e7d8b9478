/*
 * A row for a search with too many matches, with a click callback. Rows match by label and are
 * equal only when label and detail both agree, so a new detail under the same label counts as a
 * content change; onClick is never compared.
 */
package app.cart;

import java.util.Objects;

import app.ui.DiffItem;

public class TooManyMatchesItem extends ListItem {
    public String label;
    public String detail;
    public Runnable onClick;

    public TooManyMatchesItem() {
        super(ItemType.TooManyMatchesEntry);
    }

    @Override
    public boolean isSameAs(DiffItem item) {
        if (item instanceof TooManyMatchesItem) {
            return ((TooManyMatchesItem)item).label.equals(label);
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TooManyMatchesItem row = (TooManyMatchesItem) o;
        return label.equals(row.label) &&
                detail.equals(row.detail);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, detail);
    }
}
