/*
 * A header row with a title, a subtitle and a count.
 */
package app.cart;

import java.util.Objects;

import app.ui.DiffItem;

public class SectionHeaderItem extends ListItem {
    public String title;
    public String subtitle;
    public int count;

    public SectionHeaderItem() {
        super(ListItem.ItemType.SectionHeader);
    }

    /**
     * Headers match on title and subtitle, and either may be null; count is left out, so a header
     * that goes from 3 to 4 items stays the same row.
     */
    @Override
    public boolean isSameAs(DiffItem item) {
        if (item instanceof SectionHeaderItem) {
            SectionHeaderItem i = (SectionHeaderItem)item;
            if (Objects.equals(i.title, title) && Objects.equals(i.subtitle, subtitle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike isSameAs, equals includes count: the header going from 3 to 4 matches its old row but
     * is not equal to it, which marks a content change.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SectionHeaderItem row = (SectionHeaderItem) o;
        return count == row.count &&
                Objects.equals(title, row.title) &&
                Objects.equals(subtitle, row.subtitle);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, subtitle, count);
    }
}
