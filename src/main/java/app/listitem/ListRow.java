/*
 * Base list row whose RowType ordinal serves as its view type.
 */
package app.listitem;

import app.ui.DiffItem;

public abstract class ListRow implements DiffItem {

    protected ListRow(RowType type) {
        this.type = type;
    }

    public RowType type;

    /**
     * ItemEntry gives 0, Divider 1 and SectionHeader 2; reordering the constants renumbers them.
     */
    public int getViewType() {
        return type.ordinal();
    }

    public enum RowType {
        ItemEntry,
        Divider,
        SectionHeader
    }
}
