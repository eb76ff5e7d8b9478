/*
 * Binds an adapter's state onto an item view holder, exposing a delegate.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

public interface ViewBinder<A extends RecyclerView.Adapter> {
    TriFunction getDelegate();

    void bind(ItemViewHolder itemViewHolder, A state);
}
