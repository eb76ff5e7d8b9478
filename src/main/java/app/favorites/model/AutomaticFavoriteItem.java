/*
 * List entry of type AutomaticFavorite holding text, a quantity, a position and an action.
 */
package app.favorites.model;

import java.util.Objects;

public class AutomaticFavoriteItem extends FavoriteItem {

    public String text;
    public int quantity;
    public int position;
    public Runnable action;

    public AutomaticFavoriteItem() {
        super(ItemType.AutomaticFavorite);
    }

    @Override
    public boolean isSameAs(app.ui.DiffItem u) {
        if (!(u instanceof AutomaticFavoriteItem)) {
            return false;
        }
        AutomaticFavoriteItem item = (AutomaticFavoriteItem) u;
        // Diff identity is the text alone, so a quantity change keeps the same row; the other
        // item's text must be non-null here.
        return item.text.equals(this.text);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AutomaticFavoriteItem that = (AutomaticFavoriteItem) o;

        if (!Objects.equals(text, that.text)) return false;
        // Content equality adds quantity but leaves out position and action, so only a text or
        // quantity change counts as a content change.
        return quantity == that.quantity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, quantity);
    }
}
