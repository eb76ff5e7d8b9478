/*
 * List entry of type ManualFavorite with text, an action and two labels, where text alone decides
 * identity, equality and hash.
 */
package app.favorites.model;

import java.util.Objects;

import se.melroro.common.misc.Releaser;

public class ManualFavoriteItem extends FavoriteItem {

    public String text;
    public Runnable action;
    public Releaser leadingLabel;
    public Releaser trailingLabel;

    public ManualFavoriteItem() {
        super(ItemType.ManualFavorite);
    }

    @Override
    public boolean isSameAs(app.ui.DiffItem u) {
        if (!(u instanceof ManualFavoriteItem)) {
            return false;
        }
        ManualFavoriteItem item = (ManualFavoriteItem) u;
        // The other item's text must be non-null here, while equals below compares null-safely.
        return item.text.equals(this.text);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ManualFavoriteItem that = (ManualFavoriteItem) o;
        // The action and the labels are left out, so changing them never counts as a content
        // change.
        return Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text);
    }
}
