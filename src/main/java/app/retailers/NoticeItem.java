/*
 * Shows an ActionHolder as a section row with a title, a tappable subtitle and a progress bar,
 * each shown or hidden from the holder's values on every bind.
 */
package app.retailers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.ProgressItemBinding;

import app.ui.ItemAdapter;
import app.ui.ItemViewHolder;
import app.ui.SectionItem;
import app.ui.ThrottledClickListener;
import app.ui.TriFunction;
import app.ui.ViewBinder;

class NoticeItem implements ViewBinder, SectionItem {

    private final ActionHolder content;

    public NoticeItem(ActionHolder content) {
        this.content = content;
    }

    @Override
    public boolean isSection() {
        return true;
    }

    @Override
    public void bind(ItemViewHolder holder, RecyclerView.Adapter adapter) {
        bindView(holder, ((ItemAdapter) adapter));
    }

    @Override
    public TriFunction getDelegate() {
        return (inflater, parent, attach) -> ProgressItemBinding.inflate((LayoutInflater) inflater, (ViewGroup) parent, (Boolean) attach);
    }

    public void bindView(ItemViewHolder holder, ItemAdapter adapter) {
        // A missing title hides both the title and the divider, whatever the subtitle holds.
        if (content.getText() == null) {
            ((ProgressItemBinding) holder.getBinding()).titleText.setVisibility(View.GONE);
            ((ProgressItemBinding) holder.getBinding()).divider.setVisibility(View.GONE);
        } else {
            ((ProgressItemBinding) holder.getBinding()).titleText.setText(content.getText());
            ((ProgressItemBinding) holder.getBinding()).titleText.setVisibility(View.VISIBLE);
            // With a title, the divider shows only when no subtitle follows: text "A" with no
            // subtitle shows it, text "A" with subtitle "B" hides it.
            if (content.getSubtitle() == null) {
                ((ProgressItemBinding) holder.getBinding()).divider.setVisibility(View.VISIBLE);
            } else {
                ((ProgressItemBinding) holder.getBinding()).divider.setVisibility(View.GONE);
            }
        }
        // A subtitle gets a throttled listener that runs the holder's action when tapped.
        if (content.getSubtitle() == null) {
            ((ProgressItemBinding) holder.getBinding()).subtitle.setVisibility(View.GONE);
        } else {
            ((ProgressItemBinding) holder.getBinding()).subtitle.setText(content.getSubtitle());
            ((ProgressItemBinding) holder.getBinding()).subtitle.setVisibility(View.VISIBLE);
            ((ProgressItemBinding) holder.getBinding()).subtitle.setOnClickListener(ThrottledClickListener.fromRunnable(content.getAction()));
        }
        // Every branch sets visibility explicitly, so a recycled row does not keep the previous
        // notice's layout.
        if (content.isVisible()) {
            ((ProgressItemBinding) holder.getBinding()).progressBar.setVisibility(View.VISIBLE);
        } else {
            ((ProgressItemBinding) holder.getBinding()).progressBar.setVisibility(View.GONE);
        }
    }
}
