/*
 * A row that shows a list name. Both isSameAs and equals compare only the name, so a renamed list
 * no longer matches its old row.
 */
package app.cart;

import java.util.Objects;

import app.ui.DiffItem;

public class ListNameItem extends ListItem {

    public String name;

    /**
     * name should be non-null, because equals calls name.equals directly.
     */
    public ListNameItem(String name) {
        super(ItemType.ListName);
        this.name = name;
    }

    @Override
    public boolean isSameAs(DiffItem item) {
        if (item instanceof ListNameItem) {
            return ((ListNameItem)item).name.equals(name);
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ListNameItem row = (ListNameItem) o;
        return name.equals(row.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}
