/*
 * Callbacks through which ItemTouchCallback moves rows and marks a row as selected or cleared.
 */
package app.favorites.model;

public interface ItemTouchAdapter {
    boolean onItemMove(int sourcePosition, int targetPosition);

    void onItemSelected(FavoritesAdapter.BaseViewHolder vh);

    void onItemClear(FavoritesAdapter.BaseViewHolder vh);
}
