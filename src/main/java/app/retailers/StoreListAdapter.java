/*
 * Builds the retailer card list from a RetailerListState: a header row with the state's message
 * first, an optional notice row, then one card per RetailerSelection. Every row type added here
 * implements SectionItem, which isHeader relies on to tell section rows from cards. Header taps
 * and card taps go to the Callbacks given to the constructor; only selectable cards get a tap
 * listener.
 */
package app.retailers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import app.binding.ProgressCardBinding;
import app.binding.TwoTextRowBinding;

import app.ui.ItemAdapter;
import app.ui.ItemViewHolder;
import app.ui.SectionItem;
import app.ui.ThrottledClickListener;
import app.ui.TriFunction;
import app.ui.ViewBinder;

public class StoreListAdapter extends ItemAdapter {

    /**
     * Header taps call onChangePostalCodeClicked and selectable card taps call onRetailerSelected
     * with that card's selection.
     */
    public interface Callbacks {

        void onChangePostalCodeClicked();

        void onRetailerSelected(RetailerSelection selection);
    }

    private final Callbacks callbacks;

    public StoreListAdapter(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Casts the item at position to SectionItem and asks isSection, so an item without that
     * interface would throw ClassCastException. Example: a state with a notice and two selections
     * gives positions 0 and 1 true, 2 and 3 false.
     */
    public boolean isHeader(int position) {
        return ((SectionItem) getItem(position)).isSection();
    }

    /**
     * Header row showing the state's message; tapping it calls onChangePostalCodeClicked.
     */
    private static class StoreHeaderHolder implements ViewBinder, SectionItem {

        private final String title;

        public StoreHeaderHolder(String title) {
            this.title = title;
        }

        @Override
        public boolean isSection() {
            return true;
        }

        @Override
        public void bind(ItemViewHolder holder, RecyclerView.Adapter adapter) {
            bindHeader(holder, ((StoreListAdapter) adapter));
        }

        @Override
        public TriFunction getDelegate() {
            return (inflater, parent, attach) -> TwoTextRowBinding.inflate((LayoutInflater) inflater, (ViewGroup) parent, (Boolean) attach);
        }

        public void bindHeader(ItemViewHolder holder, StoreListAdapter adapter) {
            ((TwoTextRowBinding) holder.getBinding()).titleView.setText(title);
            holder.itemView.setOnClickListener(ThrottledClickListener.fromRunnable(adapter.callbacks::onChangePostalCodeClicked));
        }
    }

    /**
     * Card for one RetailerSelection; isSection is false, so isHeader reports it as a normal row.
     */
    private static class StoreItemHolder implements ViewBinder, SectionItem {

        private final RetailerSelection selection;

        public StoreItemHolder(RetailerSelection selection) {
            this.selection = selection;
        }

        /**
         * Reads callbacks from the adapter passed into bindItem, so the holder needs no reference
         * of its own.
         */
        private void notifySelected(StoreListAdapter adapter) {
            adapter.callbacks.onRetailerSelected(selection);
        }

        @Override
        public boolean isSection() {
            return false;
        }

        @Override
        public void bind(ItemViewHolder holder, RecyclerView.Adapter adapter) {
            bindItem(holder, ((StoreListAdapter) adapter));
        }

        @Override
        public TriFunction getDelegate() {
            return (inflater, parent, attach) -> ProgressCardBinding.inflate((LayoutInflater) inflater, (ViewGroup) parent, (Boolean) attach);
        }

        /**
         * Binds name and logo visibility straight from the selection, so it decides which of the
         * two identifies the store. On selectable cards the match bar animates to getMatchPercent
         * in getMatchColor, the economy bar does the same with its own values, and
         * getEconomyVisibility drives both that bar and labelThree; each chip's visibility comes
         * from its own getter, and unselectable cards also drop any earlier click listener.
         */
        public void bindItem(ItemViewHolder holder, StoreListAdapter adapter) {
            // No image is loaded when getLogoUrl is null. The value is handed to Glide as the
            // image source.
            if (selection.getLogoUrl() != null) {
                Glide.with(((ProgressCardBinding) holder.getBinding()).getRoot().getContext())
                        .load(selection.getLogoUrl())
                        .into(((ProgressCardBinding) holder.getBinding()).imageView);
            }
            ((ProgressCardBinding) holder.getBinding()).labelSix.setText(selection.getRetailerName());
            ((ProgressCardBinding) holder.getBinding()).labelSix.setVisibility(selection.getNameVisibility());
            ((ProgressCardBinding) holder.getBinding()).imageView.setVisibility(selection.getLogoVisibility());
            // Selectable cards get a click listener and show the progress bars, chips and
            // description. Other cards hide those and show the disabled message in labelFour. Both
            // branches set the visibility of the same views, so a recycled view does not keep the
            // other state's layout.
            if (selection.isSelectable()) {
                ((ProgressCardBinding) holder.getBinding()).cardView.setOnClickListener(ThrottledClickListener.fromRunnable(() -> notifySelected(adapter)));
                ((ProgressCardBinding) holder.getBinding()).labelFive.setVisibility(View.VISIBLE);
                ((ProgressCardBinding) holder.getBinding()).progressTwo.setVisibility(View.VISIBLE);
                ((ProgressCardBinding) holder.getBinding()).progressTwo.setProgressCompat(selection.getMatchPercent(), true);
                ((ProgressCardBinding) holder.getBinding()).progressTwo.setIndicatorColor(selection.getMatchColor());
                ((ProgressCardBinding) holder.getBinding()).progressOne.setProgressCompat(selection.getEconomyPercent(), true);
                ((ProgressCardBinding) holder.getBinding()).progressOne.setIndicatorColor(selection.getEconomyColor());
                ((ProgressCardBinding) holder.getBinding()).progressOne.setVisibility(selection.getEconomyVisibility());
                ((ProgressCardBinding) holder.getBinding()).labelThree.setVisibility(selection.getEconomyVisibility());
                ((ProgressCardBinding) holder.getBinding()).chipGroup.setVisibility(View.VISIBLE);
                ((ProgressCardBinding) holder.getBinding()).chipOne.setVisibility(selection.getBestMatchVisibility());
                ((ProgressCardBinding) holder.getBinding()).chipTwo.setVisibility(selection.getEarliestDeliveryVisibility());
                ((ProgressCardBinding) holder.getBinding()).chipThree.setVisibility(selection.getLowestPriceVisibility());
                ((ProgressCardBinding) holder.getBinding()).labelTwo.setVisibility(View.VISIBLE);
                ((ProgressCardBinding) holder.getBinding()).labelOne.setVisibility(View.VISIBLE);
                ((ProgressCardBinding) holder.getBinding()).labelOne.setText(selection.getDeliveryInfo());
                ((ProgressCardBinding) holder.getBinding()).labelFour.setVisibility(View.GONE);
            } else {
                ((ProgressCardBinding) holder.getBinding()).cardView.setOnClickListener(null);
                ((ProgressCardBinding) holder.getBinding()).labelFive.setVisibility(View.GONE);
                ((ProgressCardBinding) holder.getBinding()).progressTwo.setVisibility(View.GONE);
                ((ProgressCardBinding) holder.getBinding()).labelThree.setVisibility(View.GONE);
                ((ProgressCardBinding) holder.getBinding()).progressOne.setVisibility(View.GONE);
                ((ProgressCardBinding) holder.getBinding()).chipGroup.setVisibility(View.GONE);
                ((ProgressCardBinding) holder.getBinding()).labelTwo.setVisibility(View.GONE);
                ((ProgressCardBinding) holder.getBinding()).labelOne.setVisibility(View.GONE);
                ((ProgressCardBinding) holder.getBinding()).labelFour.setVisibility(View.VISIBLE);
                ((ProgressCardBinding) holder.getBinding()).labelFour.setText(selection.getDisabledMessage());
            }
        }
    }

    /**
     * Adds rows inside one batch closed by try-with-resources: the header always comes first,
     * unlike ShoppingListAdapter where the query header comes last.
     */
    public void bind(RetailerListState state) {
        try (BatchUpdate batch = batchUpdate()) {
            addItem(new StoreHeaderHolder(state.getMessage()));
            // The notice is added only when the status has a title or its progress flag set;
            // unlike ShoppingListAdapter, no ItemBinder follows it.
            if (state.getStatus().hasContent()) {
                addItem(new NoticeItem(state.getStatus()));
            }
            // Raw list cast per element; an entry that is not a RetailerSelection throws
            // ClassCastException here.
            for (RetailerSelection selection : (List<RetailerSelection>) state.getItems()) {
                addItem(new StoreItemHolder(selection));
            }
        }
    }
}
