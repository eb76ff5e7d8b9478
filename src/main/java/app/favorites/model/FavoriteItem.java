/*
 * Base for favorites list entries that tags each with an ItemType; typeIndex returns its ordinal,
 * so the enum order fixes the indexes.
 */
package app.favorites.model;

public abstract class FavoriteItem implements app.ui.DiffItem {
    protected FavoriteItem(ItemType type) {
        this.type = type;
    }

    public enum ItemType {
        ManualFavorite,
        AutomaticFavorite,
        Explanation,
        SectionHeader
    }

    public ItemType type;

    public int typeIndex() {
        return type.ordinal();
    }
}
