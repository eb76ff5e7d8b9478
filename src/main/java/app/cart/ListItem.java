/*
 * Base of every cart row, tagging it with its kind.
 */
package app.cart;

import app.ui.DiffItem;

public abstract class ListItem implements DiffItem {
    public enum ItemType {
        ListName,
        CartEntry,
        Divider,
        SectionHeader,
        TooManyMatchesEntry,
        NotFoundEntry
    }

    public ItemType type;

    protected ListItem(ItemType type) {
        this.type = type;
    }

    /**
     * The view type is the enum ordinal, so reordering ItemType renumbers the view types.
     */
    public int getViewType() {
        return type.ordinal();
    }
}
