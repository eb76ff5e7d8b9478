package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import b1.a_2;

/**
 * Holds the binding so bind code can reach it through getBinding().
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    a_2 binding;

    public ItemViewHolder(a_2 binding) {
        super(binding.a());
        this.binding = binding;
    }

    public a_2 getBinding() {
        return binding;
    }
}
