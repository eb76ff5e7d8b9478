package app.listitem;

import app.ui.Diffable;

public abstract class ListRow implements Diffable {

    protected ListRow(RowType type) {
        this.type = type;
    }

    public RowType type;

    /**
     * The view type is the enum ordinal, so reordering RowType constants renumbers view types.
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
