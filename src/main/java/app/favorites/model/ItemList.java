/*
 * Mutable holder of favorite items that starts as an empty list.
 */
package app.favorites.model;

import java.util.ArrayList;
import java.util.List;

public class ItemList {
    public List<FavoriteItem> items = new ArrayList<>();
}
