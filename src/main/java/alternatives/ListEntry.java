/*
 * Base row type whose EntryType ordinal doubles as the view type, so reordering EntryType changes
 * those numbers.
 */
package alternatives;

public class ListEntry {
    public enum EntryType {
        ItemText,
        ProductEntry,
        Divider,
        SectionHeader,
        ProgressBar,
        FacetSelection
    }

    public EntryType type;

    protected ListEntry(EntryType type) {
        this.type = type;
    }

    public int getViewType() {
        return type.ordinal();
    }
}
