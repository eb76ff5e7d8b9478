/*
 * A divider row labelled by text. Identity and equality both depend on text alone, so two dividers
 * with the same label count as one row.
 */
package app.cart;

import java.util.Objects;

import app.ui.DiffItem;

public class DividerItem extends ListItem {

    String text;

    /**
     * Protected, so only code in this package or in subclasses can create dividers.
     */
    protected DividerItem(String text) {
        super(ItemType.Divider);
        this.text = text;
    }

    @Override
    public boolean isSameAs(DiffItem item) {
        if (item instanceof DividerItem) {
            return ((DividerItem)item).text.equals(text);
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DividerItem row = (DividerItem) o;
        return text.equals(row.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text);
    }
}
