/*
 * Lets manual favorite rows be dragged up or down and totals how far a row moved. Long-press
 * dragging and swiping are off, so a drag has to be started explicitly. Each accepted onMove adds
 * the position change to dragOffset. When the row is released, clearView restores its look and
 * passes the total to ManualViewHolder.notifyDrag.
 */
package app.favorites.model;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemTouchCallback extends ItemTouchHelper.Callback {

    /**
     * Listener for item change
     */
    private final ItemTouchAdapter listener;
    /**
     * Holds the sum of target minus source positions over the accepted moves of one drag. It is
     * reset when a manual row is selected.
     */
    private int dragOffset;

    public ItemTouchCallback(ItemTouchAdapter listener) {
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Non-manual holders are skipped, and so is the idle notification at drag end; for a null
        // holder, instanceof is false.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof FavoritesAdapter.ManualViewHolder) {
            var manualVh = (FavoritesAdapter.ManualViewHolder) viewHolder;
            listener.onItemSelected(manualVh);
            this.dragOffset = 0;
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // NOOP
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof FavoritesAdapter.ManualViewHolder) {
            var manualVh = (FavoritesAdapter.ManualViewHolder) viewHolder;
            listener.onItemClear(manualVh);
            // Reports the offset even when it is 0, for example when a row is picked up and put
            // back.
            manualVh.notifyDrag(this.dragOffset);
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (this.listener.onItemMove(from, to)) {
            // A drag from 2 to 3 and then from 3 to 4 adds 1 twice, so the release reports 2.
            this.dragOffset += to - from;
            return true;
        } else {
            return false;
        }
    }
}
