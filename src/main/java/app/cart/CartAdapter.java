/*
 * Keeps the current CartItems and renders each row with a holder chosen by its view type.
 * submitRows diffs the old and new lists and swaps them, and onCreateViewHolder maps the view type
 * back to an ItemType to pick a binding. onBindViewHolder hands the row to the holder's bind,
 * which casts it to the item class it expects. The data holders write their texts, visibilities
 * and listeners on each bind, so a recycled view takes the new row's state.
 */
package app.cart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.binding.AutoCompleteBinding;
import app.binding.DialogLayoutBinding;
import app.binding.HeaderBinding;
import app.binding.IncludedViewBinding;
import app.binding.TextOnlyBinding;
import app.ui.DiffCallback;
import app.ui.ThrottledClickListener;

/**
 * Shows the cart rows of ShoppingCartViewModel. The view type is the row's ItemType ordinal, and a
 * new row list is diffed against the shown one, so unchanged rows keep their views.
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.RowHolder> {
    /**
     * Read by getItemCount, getItemViewType and onBindViewHolder, and replaced only by submitRows.
     */
    private CartItems rows;

    public CartAdapter(CartItems rows) {
        this.rows = rows;
    }

    public void submitRows(CartItems newRows) {
        // The diff compares the shown list with the new one before the field is swapped, and
        // updates are dispatched after the swap, so any calls RecyclerView makes during dispatch
        // read the new rows. The diff runs on the calling thread.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffCallback(rows.items, newRows.items));
        rows = newRows;
        diff.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        return rows.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder indexes ItemType.values() with this value, so a value outside the
        // ordinals throws ArrayIndexOutOfBoundsException there.
        return rows.items.get(position).getViewType();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (ListItem.ItemType.values()[viewType]) {
            case CartEntry:
                return new EntryHolder(DialogLayoutBinding.inflate(inflater, parent, false));
            case Divider:
                // Divider rows get the base RowHolder, whose bind does nothing, so the included
                // view shows as inflated.
                return new RowHolder(IncludedViewBinding.inflate(inflater, parent, false).getRoot());
            case SectionHeader:
                return new HeaderHolder(HeaderBinding.inflate(inflater, parent, false));
            case NotFoundEntry:
                return new NotFoundHolder(AutoCompleteBinding.inflate(inflater, parent, false));
            // The list name and the too-many-matches rows are one line of text.
            default:
                return new TextHolder(TextOnlyBinding.inflate(inflater, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.bind(rows.items.get(position));
    }

    /**
     * Base holder. The divider row uses it as is, and each subclass overrides bind to cast the
     * item to its own type.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(View view) {
            super(view);
        }

        void bind(ListItem item) {
        }
    }

    static class TextHolder extends RowHolder {
        private final TextOnlyBinding binding;

        TextHolder(TextOnlyBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        @Override
        void bind(ListItem item) {
            // The list name row has no action, so the listener is cleared; otherwise a view
            // recycled from a too-many-matches row would keep that row's click.
            if (item instanceof ListNameItem) {
                binding.label.setText(((ListNameItem) item).name);
                itemView.setOnClickListener(null);
            } else {
                // Any row reaching this branch must be a TooManyMatchesItem, or the cast throws
                // ClassCastException.
                TooManyMatchesItem row = (TooManyMatchesItem) item;
                binding.label.setText(row.detail);
                itemView.setOnClickListener(ThrottledClickListener.fromRunnable(row.onClick));
            }
        }
    }

    static class HeaderHolder extends RowHolder {
        private final HeaderBinding binding;

        HeaderHolder(HeaderBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        @Override
        void bind(ListItem item) {
            // As in the alternatives list: the title goes to secondaryText, the subtitle to
            // primaryText, and count is the subtitle's visibility.
            SectionHeaderItem header = (SectionHeaderItem) item;
            binding.secondaryText.setText(header.title);
            binding.primaryText.setText(header.subtitle);
            binding.primaryText.setVisibility(header.count);
            binding.includedHeader.container.setVisibility(header.count);
        }
    }

    static class EntryHolder extends RowHolder {
        private final DialogLayoutBinding binding;

        EntryHolder(DialogLayoutBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        @Override
        void bind(ListItem listItem) {
            // The cast requires a CartItem; onCreateViewHolder gives this holder only to CartEntry
            // rows.
            CartItem item = (CartItem) listItem;
            binding.amountText.setText(item.brand);
            binding.statusText.setText(item.note);
            binding.statusText.setVisibility(item.quantity);
            binding.subtitle.setText(item.unit);
            binding.button.setText(item.store);
            binding.button.setVisibility(item.priority);
            binding.detailText.setText(item.category);
            binding.primaryButton.setText(item.comment);
            binding.primaryButton.setVisibility(item.rowIndex);
            binding.noteText.setText(item.ingredientId);
            binding.noteText.setVisibility(item.groupIndex);
            binding.titleText.setVisibility(item.sortOrder);
            binding.editButton.setVisibility(item.position);
            // The action area: plus, minus, info and replace.
            binding.secondaryButton.setVisibility(item.columnIndex);
            binding.divider.setVisibility(item.columnIndex);
            binding.caption.setVisibility(item.columnIndex);
            binding.deleteButton.setVisibility(item.columnIndex);
            // Without an image the icon is made INVISIBLE rather than GONE, so it keeps its space
            // and the row's layout stays the same.
            if (item.imageUri != null) {
                binding.icon.setVisibility(View.VISIBLE);
                // Glide.with(View) ties the load to the lifecycle of the screen that holds the
                // row.
                Glide.with(binding.getRoot()).load(item.imageUri).into(binding.icon);
            } else {
                binding.icon.setVisibility(View.INVISIBLE);
            }

            // Set on every bind, so a recycled row never keeps another row's handlers.
            binding.getRoot().setOnClickListener(ThrottledClickListener.fromRunnable(item.onDelete));
            binding.secondaryButton.setOnClickListener(ThrottledClickListener.fromRunnable(item.onCheck));
            binding.divider.setOnClickListener(ThrottledClickListener.fromRunnable(item.onMove));
            binding.caption.setOnClickListener(ThrottledClickListener.fromRunnable(item.onLongPress));
            binding.deleteButton.setOnClickListener(ThrottledClickListener.fromRunnable(item.onSelect));
            binding.editButton.setOnClickListener(ThrottledClickListener.fromRunnable(item.onEdit));
        }
    }

    /**
     * A list item the retailer has nothing for. With a local item its text can be retyped here;
     * checkout is locked while the text is being edited.
     */
    static class NotFoundHolder extends RowHolder {
        private final AutoCompleteBinding binding;

        NotFoundHolder(AutoCompleteBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        @Override
        void bind(ListItem listItem) {
            NotFoundItem item = (NotFoundItem) listItem;
            // The old listener is removed first because setFocusable(false) on a focused view can
            // clear its focus, which would otherwise call the previous row's removeAction.
            binding.autoComplete.setOnFocusChangeListener(null);
            binding.autoComplete.setText(item.term);
            binding.autoComplete.setFocusable(item.expanded);
            binding.autoComplete.setFocusableInTouchMode(item.expanded);
            if (item.expanded) {
                binding.autoComplete.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // removeAction receives true when the field gains focus and false when it loses
                // it, so it follows whether the text is being edited.
                binding.autoComplete.setOnFocusChangeListener((v, hasFocus) -> item.removeAction.releaseValue(hasFocus));
                binding.autoComplete.setOnEditorActionListener((v, actionId, event) -> {
                    // trim runs first, so text of only spaces counts as blank, and " milk " is
                    // sent as "milk".
                    String text = binding.autoComplete.getText().toString().trim();
                    // A blank text is not sent.
                    if (!text.isEmpty()) {
                        item.addAction.releaseValue(text);
                    }
                    // Clearing focus fires the focus listener with false, so removeAction gets
                    // false after every Done, whether or not text was sent.
                    binding.autoComplete.clearFocus();
                    // Returning true consumes the action, so the keyboard's default handling for
                    // it does not run.
                    return true;
                });
            } else {
                // A row that is not expanded is not focusable and keeps neither an editor listener
                // nor, from above, a focus listener.
                binding.autoComplete.setOnEditorActionListener(null);
            }
        }
    }
}
