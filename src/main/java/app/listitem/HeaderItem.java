/*
 * Section header row for a diffed list, identified and compared only by its header text.
 */
package app.listitem;

import java.util.Objects;

import app.ui.DiffItem;

public class HeaderItem extends ListRow {

    public String headerText;

    public HeaderItem() {
        super(RowType.SectionHeader);
    }

    @Override
    public boolean isSameAs(DiffItem that) {
        return that instanceof HeaderItem && Objects.equals(((HeaderItem) that).headerText, headerText);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HeaderItem that = (HeaderItem) o;
        return Objects.equals(headerText, that.headerText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(headerText);
    }
}
