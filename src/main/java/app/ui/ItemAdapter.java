/*
 * RecyclerView adapter for a mixed list of ViewBinder items. Each distinct item class gets a view
 * type equal to its index in viewTypes, paired with the layout factory at the same index in
 * layoutFactories. Binding is delegated to the item itself. BatchUpdate clears the items when
 * created and triggers a full refresh when closed, so a refill fits a try-with-resources block.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBinding;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemAdapter extends RecyclerView.Adapter {
    private final List<ViewBinder> items = new ArrayList<>();
    private final List<Class> viewTypes = new ArrayList<>();
    private final List<TriFunction<LayoutInflater, ViewGroup, Boolean, ViewBinding>> layoutFactories = new ArrayList<>();

    public class BatchUpdate implements AutoCloseable {
        public BatchUpdate() {
            items.clear();
        }

        @Override
        public void close() {
            notifyDataSetChanged();
        }
    }

    public void addItem(ViewBinder cell) {
        // The factory of the first item of each class is kept; later items of that class reuse it,
        // and types survive batch clears.
        if (!viewTypes.contains(cell.getClass())) {
            layoutFactories.add(cell.getDelegate());
            viewTypes.add(cell.getClass());
        }
        items.add(cell);
    }

    public ViewBinder getItem(int position) {
        return items.get(position);
    }

    public void bindItem(ItemViewHolder holder, int position) {
        ViewBinder item = items.get(position);
        item.bind(holder, this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: if an A item is added first and then a B item, A items return 0 and B items
        // return 1. onCreateViewHolder uses that index to pick the factory.
        return viewTypes.indexOf(items.get(position).getClass());
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewBinding binding = layoutFactories.get(viewType).apply(inflater, parent, Boolean.FALSE);
        return new ItemViewHolder(binding);
    }

    public BatchUpdate batchUpdate() {
        return new BatchUpdate();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }
}
