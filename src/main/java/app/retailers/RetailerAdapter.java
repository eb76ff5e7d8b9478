/*
 * Builds a RecyclerView list of pickup stores from a search result: an optional notice row, then
 * one card per store. Each row item carries its own inflater delegate and binding code. bind casts
 * the generic adapter back to RetailerAdapter, so a tap can reach the listener the adapter holds.
 * Selectable stores show match and economy indicators, badge chips and delivery info, and report
 * taps to OnRetailerClickListener. Other stores show only name, distance and their disabled
 * message.
 */
package app.retailers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.binding.ChipFilterBinding;
import app.ui.ItemAdapter;
import app.ui.ItemViewHolder;
import app.ui.SectionItem;
import app.ui.ThrottledClickListener;
import app.ui.TriFunction;
import app.ui.ViewBinder;

public class RetailerAdapter extends ItemAdapter {
    private final OnRetailerClickListener listener;

    public RetailerAdapter(OnRetailerClickListener listener) {
        this.listener = listener;
    }

    /**
     * The item at the position is cast to SectionItem, so every item in this adapter must
     * implement it or a ClassCastException follows. RetailerItem always answers false.
     */
    public boolean isSectionHeader(int position) {
        return ((SectionItem) getItem(position)).isSection();
    }

    public void setItems(RetailerSearchResult result) {
        // The additions are grouped in one batch. Try-with-resources closes the BatchUpdate at the
        // end of the block even if an exception is thrown partway through.
        try (BatchUpdate ignored = batchUpdate()) {
            // The notice row is added only when the info has content, and when present it is
            // always the first row.
            if (result.getInfo().hasContent()) {
                addItem(new NoticeItem(result.getInfo()));
            }

            // getPickupStores is cast to a typed list without a check. An element that is not a
            // PickupStore fails with a ClassCastException during iteration. Rows keep the result's
            // order.
            for (PickupStore pickupStore : (List<PickupStore>) result.getPickupStores()) {
                addItem(new RetailerItem(pickupStore));
            }
        }
    }

    /**
     * One row wrapping a single store. It is never a section, so isSectionHeader is false for its
     * position.
     */
    private static class RetailerItem implements ViewBinder, SectionItem {
        private final PickupStore pickupStore;

        public RetailerItem(PickupStore pickupStore) {
            this.pickupStore = pickupStore;
        }


        /**
         * The listener is reached through the adapter passed in at bind time, so the static item
         * keeps no reference to the adapter between binds.
         */
        private void notifyClick(final RetailerAdapter adapter) {
            adapter.listener.onRetailerSelected(pickupStore);
        }

        @Override
        public boolean isSection() {
            return false;
        }

        @Override
        public void bind(ItemViewHolder holder, RecyclerView.Adapter adapter) {
            bindView(holder, (RetailerAdapter) adapter);
        }

        @Override
        public TriFunction getDelegate() {
            // The delegate receives its three arguments untyped and casts them to inflate a
            // ChipFilterBinding card.
            return (inflater, parent, attachToParent) -> ChipFilterBinding.inflate((LayoutInflater) inflater, (ViewGroup) parent, (Boolean) attachToParent);
        }

        /**
         * Views are recycled between stores, so both branches reset the same views: card listener,
         * sixth label, both indicators, fourth label, chip group, third, second and fifth labels.
         * This stops a previous store's state from showing through. The individual chips are set
         * only in the selectable branch, because the unselectable branch hides their whole group.
         * Progress values are set with animation enabled.
         */
        public void bindView(ItemViewHolder holder, final RetailerAdapter adapter) {
            ((ChipFilterBinding) holder.getBinding()).seventhLabel.setText(pickupStore.getStoreName());
            ((ChipFilterBinding) holder.getBinding()).firstLabel.setText(pickupStore.getDistance());
            // Only selectable stores get a click listener here. The unselectable branch hides the
            // detail views and shows the disabled message instead.
            if (pickupStore.isSelectable()) {
                ((ChipFilterBinding) holder.getBinding()).card.setOnClickListener(ThrottledClickListener.fromRunnable(() -> this.notifyClick(adapter)));
                ((ChipFilterBinding) holder.getBinding()).sixthLabel.setVisibility(View.VISIBLE);

                ((ChipFilterBinding) holder.getBinding()).secondProgressIndicator.setVisibility(View.VISIBLE);
                ((ChipFilterBinding) holder.getBinding()).secondProgressIndicator.setProgressCompat(pickupStore.getMatchPercent(), true);
                ((ChipFilterBinding) holder.getBinding()).secondProgressIndicator.setIndicatorColor(pickupStore.getMatchColor());

                ((ChipFilterBinding) holder.getBinding()).progressIndicator.setProgressCompat(pickupStore.getEconomyPercent(), true);
                ((ChipFilterBinding) holder.getBinding()).progressIndicator.setIndicatorColor(pickupStore.getEconomyColor());
                ((ChipFilterBinding) holder.getBinding()).progressIndicator.setVisibility(pickupStore.getEconomyVisibility());
                ((ChipFilterBinding) holder.getBinding()).fourthLabel.setVisibility(pickupStore.getEconomyVisibility());

                ((ChipFilterBinding) holder.getBinding()).chipGroup.setVisibility(View.VISIBLE);
                ((ChipFilterBinding) holder.getBinding()).firstChip.setVisibility(pickupStore.getBestMatchVisibility());
                ((ChipFilterBinding) holder.getBinding()).secondChip.setVisibility(pickupStore.getEarliestDeliveryVisibility());
                ((ChipFilterBinding) holder.getBinding()).thirdChip.setVisibility(pickupStore.getLowestPriceVisibility());
                ((ChipFilterBinding) holder.getBinding()).thirdLabel.setVisibility(View.VISIBLE);

                ((ChipFilterBinding) holder.getBinding()).secondLabel.setVisibility(View.VISIBLE);
                ((ChipFilterBinding) holder.getBinding()).secondLabel.setText(pickupStore.getDeliveryInfo());
                ((ChipFilterBinding) holder.getBinding()).fifthLabel.setVisibility(View.GONE);
            } else {
                ((ChipFilterBinding) holder.getBinding()).card.setOnClickListener(null);
                ((ChipFilterBinding) holder.getBinding()).sixthLabel.setVisibility(View.GONE);

                ((ChipFilterBinding) holder.getBinding()).secondProgressIndicator.setVisibility(View.GONE);
                ((ChipFilterBinding) holder.getBinding()).fourthLabel.setVisibility(View.GONE);
                ((ChipFilterBinding) holder.getBinding()).progressIndicator.setVisibility(View.GONE);

                ((ChipFilterBinding) holder.getBinding()).chipGroup.setVisibility(View.GONE);
                ((ChipFilterBinding) holder.getBinding()).thirdLabel.setVisibility(View.GONE);
                ((ChipFilterBinding) holder.getBinding()).secondLabel.setVisibility(View.GONE);
                ((ChipFilterBinding) holder.getBinding()).fifthLabel.setVisibility(View.VISIBLE);
                ((ChipFilterBinding) holder.getBinding()).fifthLabel.setText(pickupStore.getDisabledMessage());
            }
        }
    }

    /**
     * Gets the PickupStore of the tapped card. Only selectable rows ever call it.
     */
    public interface OnRetailerClickListener {
        void onRetailerSelected(PickupStore pickupStore);
    }
}
