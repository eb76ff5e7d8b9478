/*
 * Shows an ItemList in a RecyclerView and supports reordering manual favorites by dragging. New
 * lists from submitItems are diffed on the computation scheduler and applied on the main thread. A
 * diff is dropped if a newer list was submitted in the meantime. Each row type has its own view
 * holder, chosen from the item's typeIndex. Manual rows report a touch on their handle through
 * trailingLabel and, after a drag, the net offset through leadingLabel, while ItemTouchCallback
 * drives onItemMove, onItemSelected and onItemClear.
 */
package app.favorites.model;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.ItemButtonTextBinding;
import app.binding.ItemImageTextBinding;
import app.binding.ItemTextOnlyBinding;
import app.binding.RelativeTextBinding;
import app.ui.DiffCallback;
import app.ui.ThrottledClickListener;

import se.melroro.common.misc.Releaser;

import java.util.Collections;

public class FavoritesAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {
    /**
     * The list currently shown. onItemMove reorders it in place during a drag.
     */
    private ItemList items;
    /**
     * The most recent list passed to submitItems; it is compared by identity when a diff
     * completes.
     */
    private ItemList pendingItems;

    private void applyDiffResult(ItemList newItems, DiffUtil.DiffResult diffResult) {
        // Reference equality: if submitItems was called again while this diff ran, pendingItems
        // points to the newer list and this stale result is discarded.
        if (this.pendingItems == newItems) {
            this.items = newItems;
            diffResult.dispatchUpdatesTo(this);
        }
    }

    private void computeDiff(final ItemList newItems) {
        // Runs off the main thread. It diffs the shown rows against the new ones with
        // DiffCallback, then posts the result to the main thread, where items may be replaced.
        final DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(new DiffCallback(this.items.items, newItems.items));
        io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect(() -> applyDiffResult(newItems, diffResult));
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Only a manual row can be the target, so headers, the explanation row and automatic rows
        // stop a drag. Returning false also keeps ItemTouchCallback from counting the step.
        if (items.items.get(toPosition) instanceof ManualFavoriteItem) {
            // Adjacent swaps shift the row one place at a time. A move from 1 to 3 swaps 1 with 2,
            // then 2 with 3, and the rows in between keep their order.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items.items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items.items, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }
        return false;
    }

    @Override
    public void onItemSelected(BaseViewHolder vh) {
        vh.itemView.setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public void onItemClear(BaseViewHolder vh) {
        vh.itemView.setBackgroundColor(Color.WHITE);
    }

    public FavoritesAdapter(ItemList favoriteItems) {
        this.items = favoriteItems;
    }

    public static class SectionHeaderViewHolder extends BaseViewHolder {

        private final RelativeTextBinding binding;

        public SectionHeaderViewHolder(RelativeTextBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(FavoriteItem item) {
            SectionHeaderItem headerItem = (SectionHeaderItem) item;
            this.binding.label.setText(headerItem.title);
        }
    }

    public static class ExplanationViewHolder extends BaseViewHolder {

        private final ItemTextOnlyBinding binding;

        public ExplanationViewHolder(ItemTextOnlyBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(FavoriteItem item) {
            ExplanationItem explanationItem = (ExplanationItem) item;
            binding.textView.setText(explanationItem.text);
        }
    }

    public static class AutomaticViewHolder extends BaseViewHolder {

        private final ItemButtonTextBinding binding;

        public AutomaticViewHolder(ItemButtonTextBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(FavoriteItem item) {
            AutomaticFavoriteItem automaticItem = (AutomaticFavoriteItem) item;
            binding.textView.setText(automaticItem.text);
            binding.textView.setTextColor(automaticItem.quantity);
            binding.button.setImageDrawable(
                    androidx.appcompat.content.res.AppCompatResources.getDrawable(
                            binding.getRoot().getContext(),
                            automaticItem.position
                    )
            );
            // The action is wrapped with ThrottledClickListener.fromRunnable and set again on
            // every bind, replacing the listener of the item previously bound to this holder.
            binding.button.setOnClickListener(ThrottledClickListener.fromRunnable(automaticItem.action));
        }

    }

    public static class ManualViewHolder extends BaseViewHolder {

        private final ItemImageTextBinding binding;
        /**
         * The row's leadingLabel, kept so notifyDrag can report the offset after binding.
         */
        private Releaser dragListener;

        public ManualViewHolder(ItemImageTextBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * On touch-down of the handle, this holder is passed to trailingLabel. Returning false
         * leaves the event unconsumed.
         */
        private boolean onTouch(ManualFavoriteItem item, View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                item.trailingLabel.releaseValue(this);
            }
            return false;
        }

        void bind(FavoriteItem item) {
            ManualFavoriteItem manualItem = (ManualFavoriteItem) item;
            dragListener = manualItem.leadingLabel;
            binding.textView.setText(manualItem.text);
            binding.button.setOnClickListener(ThrottledClickListener.fromRunnable(manualItem.action));
            binding.imageView.setOnTouchListener((v, event) -> onTouch(manualItem, v, event));
        }

        public void notifyDrag(int offset) {
            dragListener.releaseValue(offset);
        }
    }

    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View v) {
            super(v);
        }

        abstract void bind(FavoriteItem item);
    }

    @Override
    public int getItemCount() {
        return this.items.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // typeIndex serves as the view type, and onCreateViewHolder uses it as an index into
        // ItemType.values(), so it must be a valid ItemType ordinal.
        return this.items.items.get(position).typeIndex();
    }

    public void submitItems(ItemList items) {
        this.pendingItems = items;
        // The diff is computed against whatever items holds when the task runs.
        io.reactivex.rxjava3.schedulers.Schedulers.computation().scheduleDirect(() -> computeDiff(items));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        var item = items.items.get(position);
        ((BaseViewHolder) holder).bind(item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        var layoutInflater = LayoutInflater.from(parent.getContext());
        // Any type other than the three named cases gets a ManualViewHolder.
        var itemType = FavoriteItem.ItemType.values()[viewType];
        return switch (itemType) {
            case SectionHeader -> new SectionHeaderViewHolder(RelativeTextBinding.inflate(layoutInflater, parent, false));
            case Explanation -> new ExplanationViewHolder(ItemTextOnlyBinding.inflate(layoutInflater, parent, false));
            case AutomaticFavorite -> new AutomaticViewHolder(ItemButtonTextBinding.inflate(layoutInflater, parent, false));
            default -> new ManualViewHolder(ItemImageTextBinding.inflate(layoutInflater, parent, false));
        };
    }
}
