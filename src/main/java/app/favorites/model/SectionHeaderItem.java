/*
 * List entry of type SectionHeader whose title alone decides identity, equality and hash, all
 * compared null-safely, so a null title is allowed.
 */
package app.favorites.model;

import java.util.Objects;

public class SectionHeaderItem extends FavoriteItem {

    public String title;

    public SectionHeaderItem() {
        super(ItemType.SectionHeader);
    }

    @Override
    public boolean isSameAs(app.ui.DiffItem u) {
        if (!(u instanceof SectionHeaderItem)) {
            return false;
        }
        SectionHeaderItem item = (SectionHeaderItem) u;
        // Identity and content both use only the title, so a changed title counts as a different
        // row rather than an updated one.
        return Objects.equals(item.title, this.title);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SectionHeaderItem that = (SectionHeaderItem) o;
        return Objects.equals(title, that.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title);
    }
}
