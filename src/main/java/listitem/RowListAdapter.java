/*
 * Binds a visit list's rows to a RecyclerView with three layouts: item rows, section headers, and
 * a divider for any other row type. The row's view type number is used directly as an index into
 * ListRow.RowType. setRows replaces the whole list and lets DiffUtil work out the changes, so only
 * affected rows rebind. ItemHolder.bind sets or clears every listener, visibility and colour on
 * each bind, because holders are recycled from one row to another.
 */
package listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.listitem.HeaderItem;
import app.listitem.ListItem;
import app.listitem.ListRow;
import app.listitem.RowList;
import app.ui.DiffCallback;
import app.ui.PopupMenus;

import se.melroro.R;

/**
 * Shows the rows of a visit list. Item rows read the ListItem fields as VisitViewModel sets them:
 * count is the text colour, position the background colour, quantity the permanent marker's
 * visibility, amount the recipe button's, categoryId the action menu's and selectedIndex the match
 * spinner's (whose choices are tags, "?" first). Actions go back through the row's runnables and
 * releasers.
 */
public class RowListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ListRow> rows;

    public RowListAdapter(RowList rowList) {
        // A null RowList shows as an empty list.
        this.rows = rowList != null ? rowList.rows : new ArrayList<>();
    }

    public void setRows(RowList rowList) {
        List<ListRow> newRows = rowList != null ? rowList.rows : new ArrayList<>();
        // The diff is computed against the old list and dispatched after rows is replaced, so
        // getItemCount already reports the new size when RecyclerView applies the updates.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffCallback(rows, newRows));
        rows = newRows;
        diff.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // This value must be a valid index into ListRow.RowType.values(); otherwise
        // onCreateViewHolder throws.
        return rows.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any type besides ItemEntry and SectionHeader gets a plain divider holder, and
        // onBindViewHolder leaves it untouched.
        switch (ListRow.RowType.values()[viewType]) {
            case ItemEntry:
                return new ItemHolder(inflater.inflate(R.layout.visit_item_row, parent, false));
            case SectionHeader:
                return new HeaderHolder(inflater.inflate(R.layout.visit_header_row, parent, false));
            default:
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.visit_divider_row, parent, false)) {};
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListRow row = rows.get(position);
        // The holder class decides the cast: an item holder's row is taken to be a ListItem and a
        // header holder's row a HeaderItem. This holds because both come from the same row's view
        // type.
        if (holder instanceof ItemHolder) {
            ((ItemHolder) holder).bind((ListItem) row);
        } else if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).title.setText(((HeaderItem) row).headerText);
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderHolder(View view) {
            super(view);
            title = view.findViewById(R.id.visit_header_text);
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View permanentMarker;
        final ImageButton recipeButton;
        final ImageButton actionButton;
        final Spinner matchSpinner;

        ItemHolder(View view) {
            super(view);
            title = view.findViewById(R.id.visit_item_text);
            permanentMarker = view.findViewById(R.id.visit_item_permanent);
            recipeButton = view.findViewById(R.id.visit_item_recipes);
            actionButton = view.findViewById(R.id.visit_item_actions);
            matchSpinner = view.findViewById(R.id.visit_item_matches);
        }

        void bind(ListItem item) {
            title.setText(item.title);
            title.setTextColor(item.count);
            itemView.setBackgroundColor(item.position);
            // setVisibility accepts only View.VISIBLE, INVISIBLE or GONE, so quantity, amount and
            // categoryId must hold one of those values.
            permanentMarker.setVisibility(item.quantity);

            recipeButton.setVisibility(item.amount);
            // A null listener clears the one left by the row this holder showed before.
            recipeButton.setOnClickListener(item.checkAction != null ? v -> item.checkAction.run() : null);

            actionButton.setVisibility(item.categoryId);
            // The menu needs both the options and the leftIcon releaser; without either, clicking
            // does nothing, though the button's visibility still follows categoryId. The chosen
            // menu index goes to leftIcon.
            actionButton.setOnClickListener(item.options == null || item.leftIcon == null ? null : v ->
                    PopupMenus.showSimpleMenu(v.getContext(), v, item.options, "visit_item_actions",
                            index -> item.leftIcon.releaseValue(index)));

            itemView.setOnClickListener(item.clickAction != null ? v -> item.clickAction.run() : null);
            // Returning true consumes the long press, so no ordinary click follows it.
            itemView.setOnLongClickListener(item.longClickAction != null ? v -> {
                item.longClickAction.run();
                return true;
            } : null);

            // selectedIndex is View.GONE when there is nothing to choose, else the chosen index.
            if (item.tags != null && item.selectedIndex != View.GONE) {
                matchSpinner.setVisibility(View.VISIBLE);
                // The old listener is removed before the adapter and selection change, so this
                // setup is not reported to the previous row's rightIcon as a user choice.
                matchSpinner.setOnItemSelectedListener(null);
                ArrayAdapter<Object> adapter = new ArrayAdapter<>(matchSpinner.getContext(), android.R.layout.simple_spinner_item, item.tags);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                matchSpinner.setAdapter(adapter);
                // The index must lie within tags; passing false skips the selection animation.
                matchSpinner.setSelection(item.selectedIndex, false);
                matchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Index 0 is the "?" placeholder, which chooses nothing.
                        if (position != 0 && item.rightIcon != null) {
                            // The chosen tag itself goes to the callback, not its index: picking
                            // position 2 releases tags.get(2).
                            item.rightIcon.releaseValue(item.tags.get(position));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                // The listener is cleared before hiding, so a recycled holder that showed matches
                // no longer calls the previous row's rightIcon.
                matchSpinner.setOnItemSelectedListener(null);
                matchSpinner.setVisibility(View.GONE);
            }
        }
    }
}
