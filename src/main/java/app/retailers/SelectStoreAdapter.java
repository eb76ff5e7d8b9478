/*
 * Top-level adapter of the store-selection list. bindState adds a fixed sequence of rows: button
 * rows invoke StoreListCallbacks, and three section rows each host a nested RecyclerView showing
 * one of the adapters given to the constructor. Which section rows appear depends on the two
 * ViewFlags flags. Each row class reaches its outer adapter by casting the adapter passed to bind
 * back to SelectStoreAdapter.
 */
package app.retailers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import app.binding.ButtonTitleBinding;
import app.binding.CardListBinding;
import app.binding.ImageTextRowBinding;
import app.ui.ItemAdapter;
import app.ui.ItemViewHolder;
import app.ui.ThrottledClickListener;
import app.ui.TriFunction;
import app.ui.ViewBinder;
import se.melroro.R;

public class SelectStoreAdapter extends ItemAdapter {
    private final StoreListCallbacks listener;
    /**
     * The three section adapters are created by the caller and attached as they are to nested
     * lists when their rows are bound.
     */
    private final ShoppingListAdapter retailerSection;
    private final StoreAdapter pickupSection;
    private final StoreActionsSection actionsSection;

    public SelectStoreAdapter(StoreListCallbacks listener, ShoppingListAdapter retailerSection, StoreAdapter pickupSection, StoreActionsSection actionsSection) {
        this.listener = listener;
        this.retailerSection = retailerSection;
        this.pickupSection = pickupSection;
        this.actionsSection = actionsSection;
    }

    public void bindState(ViewFlags state) {
        // Rows are added inside one batch update, which the try-with-resources block closes at its
        // end. The order is: more-stores button, actions section, the retailer pair if expanded,
        // the pickup pair if selected, and the no-store row last. Only expanded gives 5 rows, both
        // flags give 7 and neither gives 3.
        try(BatchUpdate update = batchUpdate()) {
            addItem(new ButtonItem(R.string.action_more_stores, listener::onMoreStores));
            addItem(new ActionsSectionItem());
            if (state.isExpanded()) {
                addItem(new ButtonItem(R.string.action_more_retailers, listener::onMoreRetailers));
                addItem(new RetailerSectionItem());
            }
            if (state.isSelected()) {
                addItem(new ButtonItem(R.string.action_more_pickup_stores, listener::onMorePickupStores));
                addItem(new PickupSectionItem());
            }
            addItem(new NoStoreItem());
        }
    }

    /**
     * Implemented by the hosting fragment; each button row runs one of these, and tapping the
     * no-store row runs onNoStoreSelected.
     */
    public interface StoreListCallbacks {
        void onMoreStores();
        void onNoStoreSelected();
        void onMoreRetailers();
        void onMorePickupStores();
    }

    private static class ButtonItem implements ViewBinder {
        private final int textRes;
        private final Runnable onClick;

        public ButtonItem(int textRes, Runnable onClick) {
            this.textRes = textRes;
            this.onClick = onClick;
        }

        /**
         * Sets the label and routes button taps through ThrottledClickListener.fromRunnable to the
         * stored runnable.
         */
        public void bindView(ItemViewHolder holder, SelectStoreAdapter section) {
            ((ButtonTitleBinding) holder.getBinding()).titleText.setText(textRes);
            ((ButtonTitleBinding) holder.getBinding()).actionButton.setOnClickListener(ThrottledClickListener.fromRunnable(onClick));
        }

        @Override
        public void bind(ItemViewHolder holder, RecyclerView.Adapter adapter) {
            // Valid only inside a SelectStoreAdapter, because the adapter is cast without a check.
            bindView(holder, (SelectStoreAdapter) adapter);
        }

        @Override
        public TriFunction<LayoutInflater, ViewGroup, Boolean, ViewBinding> getDelegate() {
            return ButtonTitleBinding::inflate;
        }
    }

    private static class NoStoreItem implements ViewBinder {
        public void bindNoStore(ItemViewHolder holder, SelectStoreAdapter section) {
            // The whole row is the click target; as a nested class it can read the outer adapter's
            // private listener through the section argument.
            holder.itemView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    section.listener.onNoStoreSelected();
                }
            });
        }

        @Override
        public void bind(ItemViewHolder holder, RecyclerView.Adapter adapter) {
            bindNoStore(holder, (SelectStoreAdapter) adapter);
        }

        @Override
        public TriFunction<LayoutInflater, ViewGroup, Boolean, ViewBinding> getDelegate() {
            return ImageTextRowBinding::inflate;
        }
    }

    private static class PickupSectionItem implements ViewBinder {
        /**
         * A fresh LinearLayoutManager is set on each bind, and the same pickupSection instance is
         * attached, so rebinding a recycled row re-attaches the one shared adapter.
         */
        public void bindSection(ItemViewHolder holder, SelectStoreAdapter section) {
            ((CardListBinding) holder.getBinding()).recyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
            ((CardListBinding) holder.getBinding()).recyclerView.setAdapter(section.pickupSection);
        }

        @Override
        public void bind(ItemViewHolder holder, RecyclerView.Adapter adapter) {
            bindSection(holder, (SelectStoreAdapter) adapter);
        }

        @Override
        public TriFunction<LayoutInflater, ViewGroup, Boolean, ViewBinding> getDelegate() {
            // All three section rows inflate the same CardListBinding layout and differ only in
            // the adapter they attach.
            return CardListBinding::inflate;
        }
    }

    private static class RetailerSectionItem implements ViewBinder {
        /**
         * Same pattern as the pickup row, attaching the retailer section adapter instead.
         */
        public void bindSection(ItemViewHolder holder, SelectStoreAdapter section) {
            ((CardListBinding) holder.getBinding()).recyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
            ((CardListBinding) holder.getBinding()).recyclerView.setAdapter(section.retailerSection);
        }

        @Override
        public void bind(ItemViewHolder holder, RecyclerView.Adapter adapter) {
            bindSection(holder, (SelectStoreAdapter) adapter);
        }

        @Override
        public TriFunction<LayoutInflater, ViewGroup, Boolean, ViewBinding> getDelegate() {
            return CardListBinding::inflate;
        }
    }

    private static class ActionsSectionItem implements ViewBinder {
        /**
         * Hosts the StoreActionsSection; this row is added on every bindState, unlike the retailer
         * and pickup rows.
         */
        public void bindSection(ItemViewHolder holder, SelectStoreAdapter section) {
            ((CardListBinding) holder.getBinding()).recyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
            ((CardListBinding) holder.getBinding()).recyclerView.setAdapter(section.actionsSection);
        }

        @Override
        public void bind(ItemViewHolder holder, RecyclerView.Adapter adapter) {
            bindSection(holder, (SelectStoreAdapter) adapter);
        }

        @Override
        public TriFunction<LayoutInflater, ViewGroup, Boolean, ViewBinding> getDelegate() {
            return CardListBinding::inflate;
        }
    }
}
