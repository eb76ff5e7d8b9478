/*
 * View holder that keeps the whole ViewBinding, so items can reach every bound view and not only
 * the root.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBinding;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    ViewBinding binding;

    public ItemViewHolder(ViewBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    public ViewBinding getBinding() {
        return binding;
    }
}
