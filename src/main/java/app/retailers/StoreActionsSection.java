/*
 * Adapter for the store entries in the actions section. bindStore adds an optional notice, then
 * one row for each StoreItem, each followed by a plain ItemBinder item. Tapping a row reports the
 * item's order and name through onStoreSelected. Rows with actions also show a button whose popup
 * menu can remove the entry through onOrderSelected.
 */
package app.retailers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import java.util.List;

import app.binding.BarrierRowBinding;
import app.ui.ItemAdapter;
import app.ui.ItemBinder;
import app.ui.ItemViewHolder;
import app.ui.PopupMenus;
import app.ui.ThrottledClickListener;
import app.ui.TriFunction;
import app.ui.ViewBinder;
import se.melroro.R;

public class StoreActionsSection extends ItemAdapter {
    private final StoreActionsListener listener;
    /**
     * Popup labels whose index is what onItemSelected receives; index 0 is the remove entry.
     */
    private final CharSequence[] actionLabels;

    public StoreActionsSection(Context context, StoreActionsListener listener) {
        this.listener = listener;
        this.actionLabels = new CharSequence[] {
                context.getString(R.string.dialog_remove),
        };
    }

    public interface StoreActionsListener {
        void onStoreSelected(int position, String query);
        void onOrderSelected(int position);
    }

    public void bindStore(StoreItemsState storeState) {
        try(BatchUpdate update = batchUpdate()) {
            // The header is added only when it has content. A header with two entries gives 6
            // items: the notice and an ItemBinder, then a store row and an ItemBinder for each
            // entry.
            if (storeState.getHeader().hasContent()) {
                addItem(new NoticeItem(storeState.getHeader()));
                addItem(new ItemBinder());
            }
            if (!storeState.getEntries().isEmpty()) {
                // Entries are cast to StoreItem without a check, so an element of another type
                // fails when the loop reads it.
                for (StoreItem store: (List<StoreItem>) storeState.getEntries()) {
                    addItem(new StoreActionItem(store));
                    addItem(new ItemBinder());
                }
            }
        }
    }

    private static class StoreActionItem implements ViewBinder {
        private final StoreItem action;

        public StoreActionItem(StoreItem action) {
            this.action = action;
        }

        @Override
        public void bind(ItemViewHolder holder, RecyclerView.Adapter adapter) {
            bindAction(holder, (StoreActionsSection) adapter);
        }

        @Override
        public TriFunction<LayoutInflater, ViewGroup, Boolean, ViewBinding> getDelegate() {
            return BarrierRowBinding::inflate;
        }

        public void bindAction(ItemViewHolder holder, StoreActionsSection section) {
            ((BarrierRowBinding) holder.getBinding()).subtitleView.setText(action.name);
            // Both branches set the visibility of the button and the title, so a recycled row does
            // not keep the layout of the item it showed before.
            if (action.hasActions) {
                ((BarrierRowBinding) holder.getBinding()).actionButton.setVisibility(View.VISIBLE);
                ((BarrierRowBinding) holder.getBinding()).titleView.setVisibility(View.GONE);
                // Taken from the button, so the popup is built on that view's context.
                Context context = ((BarrierRowBinding) holder.getBinding()).actionButton.getContext();
                ((BarrierRowBinding) holder.getBinding()).actionButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        PopupMenus.showSimpleMenu(context, view, section.actionLabels, "store_actions", new PopupMenus.SelectionListener() {
                            @Override
                            public void onItemSelected(int item) {
                                // Only the first label is handled, and the entry's order, not its
                                // adapter position, is passed on.
                                if (item == 0) {
                                    section.listener.onOrderSelected(action.order);
                                }
                            }
                        });
                    }
                });
            } else {
                ((BarrierRowBinding) holder.getBinding()).actionButton.setVisibility(View.GONE);
                ((BarrierRowBinding) holder.getBinding()).titleView.setVisibility(View.VISIBLE);
                ((BarrierRowBinding) holder.getBinding()).titleView.setText(action.label);
            }
            // The row click is separate from the button click and works whether or not the entry
            // has actions.
            holder.itemView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    section.listener.onStoreSelected(action.order, action.name);
                }
            });
        }
    }
}
