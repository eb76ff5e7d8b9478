/*
 * Builds and binds the retailer list for a StoreSearchResult. bind adds an optional notice row,
 * then one row per ItemWithNote, each followed by an ItemBinder entry, and ends with a header row
 * showing the query. Rows report taps through the ShoppingCallbacks given to the constructor, and
 * all item rows share the adapter's captured default title colours.
 */
package app.retailers;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import app.R;
import app.binding.ItemBarrierListBinding;
import app.binding.ItemTwoTextBinding;

import app.ui.ItemAdapter;
import app.ui.ItemBinder;
import app.ui.ItemViewHolder;
import app.ui.ThrottledClickListener;
import app.ui.TriFunction;
import app.ui.ViewBinder;

public class ShoppingListAdapter extends ItemAdapter {

    /**
     * Receiver of row taps: the query header row calls onChangePostalCode, selectable rows call
     * onRetailerSelected, and unselectable rows call onRetailerInfo with their disabled message.
     */
    public interface ShoppingCallbacks {
        void onRetailerInfo(String note);

        void onChangePostalCode();

        void onRetailerSelected(ItemWithNote item);
    }

    /**
     * Row for one ItemWithNote. Its look and tap behaviour depend on isSelectable.
     */
    private static class ShoppingItemHolder implements ViewBinder {

        private final ItemWithNote item;

        public ShoppingItemHolder(ItemWithNote item) {
            this.item = item;
        }

        /**
         * selectItem, openNote and openNoteAction read callbacks from the adapter passed in, so
         * each holder works with whichever ShoppingListAdapter binds it.
         */
        private void selectItem(ShoppingListAdapter adapter) {
            adapter.callbacks.onRetailerSelected(item);
        }

        private void openNote(ShoppingListAdapter adapter) {
            adapter.callbacks.onRetailerInfo(item.getDisabledMessage());
        }

        private void openNoteAction(ShoppingListAdapter adapter) {
            adapter.callbacks.onRetailerInfo(item.getDisabledMessage());
        }

        @Override
        public void bind(ItemViewHolder holder, RecyclerView.Adapter adapter) {
            bindItem(holder, ((ShoppingListAdapter) adapter));
        }

        @Override
        public TriFunction getDelegate() {
            return (inflater, parent, attach) -> ItemBarrierListBinding.inflate((LayoutInflater) inflater, (ViewGroup) parent, (Boolean) attach);
        }

        /**
         * Sets every view's visibility in both branches, and the three badges from ItemData on
         * every row, so a recycled view keeps nothing from the item it showed before.
         */
        public void bindItem(ItemViewHolder holder, ShoppingListAdapter adapter) {
            // The first bound row records the title's default colours before any orange is
            // applied, so a recycled view that showed an unselectable row can get them back when
            // it later shows a selectable row without an image.
            if (adapter.defaultTitleColors == null) {
                adapter.defaultTitleColors = ((ItemBarrierListBinding) holder.getBinding()).titleText.getTextColors();
            }
            // A selectable row shows the image when a URL exists and the name otherwise, and hides
            // the action button. An unselectable row shows the action button and the name in
            // orange. The divider below reads the action button's visibility, so it must stay after
            // both branches.
            if (item.isSelectable()) {
                if (item.getImageUrl() == null) {
                    ((ItemBarrierListBinding) holder.getBinding()).titleText.setText(item.getRetailerName());
                    ((ItemBarrierListBinding) holder.getBinding()).titleText.setVisibility(View.VISIBLE);
                    ((ItemBarrierListBinding) holder.getBinding()).titleText.setTextColor(adapter.defaultTitleColors);
                    ((ItemBarrierListBinding) holder.getBinding()).imageOne.setVisibility(View.GONE);
                } else {
                    // Glide loads the URL into imageOne, using the row's own context.
                    Glide.with(((ItemBarrierListBinding) holder.getBinding()).getRoot().getContext())
                            .load(item.getImageUrl())
                            .into(((ItemBarrierListBinding) holder.getBinding()).imageOne);
                    ((ItemBarrierListBinding) holder.getBinding()).imageOne.setVisibility(View.VISIBLE);
                    ((ItemBarrierListBinding) holder.getBinding()).titleText.setVisibility(View.GONE);
                }
                ((ItemBarrierListBinding) holder.getBinding()).actionButton.setVisibility(View.GONE);
                // Tapping a selectable row reports the item itself rather than its disabled
                // message.
                holder.itemView.setOnClickListener(ThrottledClickListener.fromRunnable(() -> selectItem(adapter)));
            } else {
                ((ItemBarrierListBinding) holder.getBinding()).actionButton.setVisibility(View.VISIBLE);
                ((ItemBarrierListBinding) holder.getBinding()).titleText.setText(item.getRetailerName());
                ((ItemBarrierListBinding) holder.getBinding()).titleText.setVisibility(View.VISIBLE);
                ((ItemBarrierListBinding) holder.getBinding()).titleText.setTextColor(holder.itemView.getContext().getColor(R.color.orange));
                ((ItemBarrierListBinding) holder.getBinding()).imageOne.setVisibility(View.GONE);
                // On an unselectable row, both the row and the action button open the item's
                // disabled message.
                holder.itemView.setOnClickListener(ThrottledClickListener.fromRunnable(() -> openNote(adapter)));
                ((ItemBarrierListBinding) holder.getBinding()).actionButton.setOnClickListener(ThrottledClickListener.fromRunnable(() -> openNoteAction(adapter)));
            }
            ((ItemBarrierListBinding) holder.getBinding()).dividerView.setVisibility(((ItemBarrierListBinding) holder.getBinding()).actionButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            ((ItemBarrierListBinding) holder.getBinding()).leftIcon.setVisibility(item.getBestMatchVisibility());
            ((ItemBarrierListBinding) holder.getBinding()).imageTwo.setVisibility(item.getLowestPriceVisibility());
            ((ItemBarrierListBinding) holder.getBinding()).rightIcon.setVisibility(item.getEarliestDeliveryVisibility());
        }
    }

    private static class ShoppingHeaderHolder implements ViewBinder {

        private final String query;

        public ShoppingHeaderHolder(String query) {
            this.query = query;
        }

        public void bindHeader(ItemViewHolder holder, ShoppingListAdapter adapter) {
            ((ItemTwoTextBinding) holder.getBinding()).firstText.setText(query);
            // Tapping the header row runs onChangePostalCode through a throttled listener.
            holder.itemView.setOnClickListener(ThrottledClickListener.fromRunnable(adapter.callbacks::onChangePostalCode));
        }

        @Override
        public void bind(ItemViewHolder holder, RecyclerView.Adapter adapter) {
            bindHeader(holder, ((ShoppingListAdapter) adapter));
        }

        @Override
        public TriFunction getDelegate() {
            return (inflater, parent, attach) -> ItemTwoTextBinding.inflate((LayoutInflater) inflater, (ViewGroup) parent, (Boolean) attach);
        }
    }

    private final ShoppingCallbacks callbacks;
    /**
     * Null until the first item row is bound, then shared by every item row of this adapter.
     */
    private ColorStateList defaultTitleColors;

    public ShoppingListAdapter(ShoppingCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Adds rows inside one batch, closed by try-with-resources after the last add. Example: a
     * result with a notice and two stores gives notice, ItemBinder, store, ItemBinder, store,
     * ItemBinder, header: seven entries.
     */
    public void bind(StoreSearchResult result) {
        try (BatchUpdate batch = batchUpdate()) {
            // The notice pair is added only when the info has a title or its progress flag set.
            if (result.getInfo().hasContent()) {
                addItem(new NoticeItem(result.getInfo()));
                addItem(new ItemBinder());
            }
            // The stores list is raw and cast per element, so any entry that is not an
            // ItemWithNote throws ClassCastException here.
            for (ItemWithNote item : (List<ItemWithNote>) result.getStores()) {
                addItem(new ShoppingItemHolder(item));
                addItem(new ItemBinder());
            }
            // The query header is added last, after every store row.
            addItem(new ShoppingHeaderHolder(result.getQuery()));
        }
    }
}
