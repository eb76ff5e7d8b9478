/*
 * Builds a RecyclerView list of store summaries from a StoreListState: an optional notice row,
 * then one photo row per store, with a plain ItemBinder added after the notice and after every
 * store row. Each StoreViewItem binds itself into an ItemPhotoRowBinding and reaches the adapter's
 * listener through the adapter passed at bind time. The adapter remembers the title's default text
 * colors the first time any row binds. That lets a recycled row that was recolored for an
 * unselectable store be restored.
 */
package app.retailers;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.binding.ItemPhotoRowBinding;
import app.ui.ItemAdapter;
import app.ui.ItemBinder;
import app.ui.ItemViewHolder;
import app.ui.ThrottledClickListener;
import app.ui.TriFunction;
import app.ui.ViewBinder;

public class StoreAdapter extends ItemAdapter {
    private final OnStoreClickListener listener;
    /**
     * Null until the first bind. It is captured from the title before that bind recolors anything,
     * so it holds the layout's own colors.
     */
    private ColorStateList defaultTitleColors;

    public StoreAdapter(OnStoreClickListener listener) {
        this.listener = listener;
    }

    public void setStoreItems(StoreListState state) {
        try (BatchUpdate ignored = batchUpdate()) {
            // For example, a status with content and three stores adds 1 + 1 + 3 × 2 = 8 items.
            // Without content it adds 6.
            if (state.getStatus().hasContent()) {
                addItem(new NoticeItem(state.getStatus()));
                addItem(new ItemBinder());
            }

            // getItems is a raw list cast without a check, so every element must be a
            // PickupStoreSummary or iteration throws ClassCastException.
            for (PickupStoreSummary item : (List<PickupStoreSummary>) state.getItems()) {
                addItem(new StoreViewItem(item));
                addItem(new ItemBinder());
            }
        }
    }

    /**
     * Callbacks for a tap on a selectable store, or on the disabled message of an unselectable
     * one.
     */
    public interface OnStoreClickListener {
        void onPickupStoreSelected(PickupStoreSummary item);
        void onRetailerInfo(String note);
    }

    /**
     * One row per store summary. It holds no view state, so everything is re-applied on each bind.
     */
    private static class StoreViewItem implements ViewBinder {
        private final PickupStoreSummary storeItem;

        public StoreViewItem(PickupStoreSummary storeItem) {
            this.storeItem = storeItem;
        }

        /**
         * Both note handlers send the same disabled message, so a tap on the row and a tap on the
         * action button lead to one callback.
         */
        private void openNote(final StoreAdapter adapter) {
            adapter.listener.onRetailerInfo(storeItem.getDisabledMessage());
        }

        private void openNoteFromPlaceholder(final StoreAdapter adapter) {
            adapter.listener.onRetailerInfo(storeItem.getDisabledMessage());
        }

        @Override
        public void bind(ItemViewHolder holder, RecyclerView.Adapter adapter) {
            bindView(holder, (StoreAdapter) adapter);
        }

        @Override
        public TriFunction getDelegate() {
            // The delegate gets untyped arguments and casts them to inflate an
            // ItemPhotoRowBinding.
            return (inflater, parent, attachToParent) -> ItemPhotoRowBinding.inflate((LayoutInflater) inflater, (ViewGroup) parent, (Boolean) attachToParent);
        }

        /**
         * Each branch sets the action button's visibility, the title color, the subtitle
         * visibility and the row's click listener. A row recycled from the other state is
         * therefore fully switched over.
         */
        public void bindView(ItemViewHolder holder, final StoreAdapter adapter) {
            if (adapter.defaultTitleColors == null) {
                adapter.defaultTitleColors = ((ItemPhotoRowBinding) holder.getBinding()).titleText.getTextColors();
            }
            ((ItemPhotoRowBinding) holder.getBinding()).titleText.setText(storeItem.getStoreName());
            // A selectable store shows its subtitle and opens the store on click. An unselectable
            // one shows the action button, and both the row and the button open the disabled
            // message. The three image visibilities after the branch apply in both states.
            if (storeItem.isSelectable()) {
                ((ItemPhotoRowBinding) holder.getBinding()).actionButton.setVisibility(View.GONE);
                ((ItemPhotoRowBinding) holder.getBinding()).titleText.setTextColor(adapter.defaultTitleColors);
                ((ItemPhotoRowBinding) holder.getBinding()).subtitleText.setText(storeItem.getDistance());
                ((ItemPhotoRowBinding) holder.getBinding()).subtitleText.setVisibility(View.VISIBLE);
                // The row's click listener replaces any listener left from a previous binding and
                // passes this row's store to onPickupStoreSelected.
                holder.itemView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        adapter.listener.onPickupStoreSelected(storeItem);
                    }
                });
            } else {
                ((ItemPhotoRowBinding) holder.getBinding()).actionButton.setVisibility(View.VISIBLE);
                ((ItemPhotoRowBinding) holder.getBinding()).subtitleText.setVisibility(View.GONE);
                ((ItemPhotoRowBinding) holder.getBinding()).titleText.setTextColor(holder.itemView.getContext().getColor(2131099801));
                // Both the row and the action button get listeners here, so a tap anywhere on an
                // unselectable row reports the disabled message.
                holder.itemView.setOnClickListener(ThrottledClickListener.fromRunnable(() -> openNote(adapter)));
                ((ItemPhotoRowBinding) holder.getBinding()).actionButton.setOnClickListener(ThrottledClickListener.fromRunnable(() -> this.openNoteFromPlaceholder(adapter)));
            }

            ((ItemPhotoRowBinding) holder.getBinding()).leftImage.setVisibility(storeItem.getBestMatchVisibility());
            ((ItemPhotoRowBinding) holder.getBinding()).thumbImage.setVisibility(storeItem.getLowestPriceVisibility());
            ((ItemPhotoRowBinding) holder.getBinding()).rightImage.setVisibility(storeItem.getEarliestDeliveryVisibility());
        }
    }
}
