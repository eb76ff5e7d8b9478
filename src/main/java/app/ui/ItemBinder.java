/*
 * View binder that only supplies an inflater for SingleViewBinding and binds no data to the
 * holder, so its rows show the inflated layout unchanged.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.binding.SingleViewBinding;

public class ItemBinder implements ViewBinder<ItemAdapter> {

    @Override
    public void bind(ItemViewHolder holder, ItemAdapter adapter) {
        // intentionally left empty
    }

    @Override
    public TriFunction<LayoutInflater, ViewGroup, Boolean, SingleViewBinding> getDelegate() {
        return (inflater, viewGroup, attach) -> SingleViewBinding.inflate(inflater, viewGroup, attach);
    }
}
