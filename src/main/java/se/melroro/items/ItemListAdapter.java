/*
 * Binds the main list's item rows to row views and routes each row's taps to an ActionListener by
 * the row's local id, except the recipe count, which passes the item id. updateItems replaces the
 * rows and sort order and redraws only on a change or when forced; setSelectionMode redraws at
 * once. getView reads the current selection mode and sort order on every bind, so the row buttons
 * and the drag handle follow them. getMatchState lets callers check a text against the rows.
 */
package se.melroro.items;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.melroro.R;
import se.melroro.common.backend.ServerModels;

/**
 * The rows of the main list. Each row ticks its item off, shows how many planned recipes use it,
 * and has a menu to edit, copy or move it and to pick one of its possible matches. The drag handle
 * shows only in manual order, and the row buttons hide in selection mode.
 */
public class ItemListAdapter extends BaseAdapter {

    public enum MatchState {
        /** No item on the list has this text. */
        None,
        /** An item on the list has this text. */
        Normal,
        /** A permanent item on the list has this text. */
        Permanent
    }

    public interface ActionListener {
        void onRemove(long itemId);

        void onSelectPossibleMatch(long itemId, String text);

        void onSpeechEdit(long itemId);

        void onCopy(long itemId);

        void onShowRecipes(int itemId);

        void onMove(long itemId);
    }

    private final Activity activity;
    private final ActionListener listener;
    /**
     * Never null: the constructor and updateItems turn null into an empty list.
     */
    private List<MyListViewModel.ItemRow> rows;
    private ServerModels.ItemListSortOrder sortOrder;
    private boolean selectionMode;

    public ItemListAdapter(Activity activity, List<MyListViewModel.ItemRow> rows, ServerModels.ItemListSortOrder sortOrder, ActionListener listener) {
        this.activity = activity;
        this.rows = rows != null ? rows : new ArrayList<>();
        this.sortOrder = sortOrder;
        this.listener = listener;
    }

    /**
     * forceRefresh redraws the rows even when the list did not change.
     */
    public void updateItems(List<MyListViewModel.ItemRow> rows, ServerModels.ItemListSortOrder sortOrder, boolean forceRefresh) {
        List<MyListViewModel.ItemRow> newRows = rows != null ? rows : new ArrayList<>();
        // List equality compares the rows element by element with their equals, so passing an
        // unchanged list again causes no redraw.
        if (forceRefresh || !newRows.equals(this.rows) || sortOrder != this.sortOrder) {
            this.rows = newRows;
            this.sortOrder = sortOrder;
            notifyDataSetChanged();
        }
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Compares with each row's matching item text, or its own text when it has none, ignoring
     * case.
     */
    public MatchState getMatchState(String text) {
        MatchState state = MatchState.None;
        for (MyListViewModel.ItemRow row : rows) {
            // Example: a row 'milk' with matching text 'Milk 1 l' is found by 'milk 1 L' but not
            // by 'milk'.
            String rowText = row.matchingItemText != null && row.matchingItemText.length() != 0 ? row.matchingItemText : row.text;
            if (rowText != null && rowText.equalsIgnoreCase(text)) {
                // A permanent match wins at once, while a normal one is kept as the scan goes on,
                // so rows 'Milk' and then permanent 'milk' give Permanent for 'MILK'. A null text
                // matches nothing and gives None.
                if (row.isPermanent) {
                    return MatchState.Permanent;
                }
                state = MatchState.Normal;
            }
        }
        return state;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public MyListViewModel.ItemRow getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Stable ids let the list keep views and positions across updates, so each row's local id
        // must stay unique and fixed.
        return rows.get(position).localId;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The view may be recycled, so the visibility and listener of each part are set on every
        // bind.
        View view = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.list_item_row, parent, false);
        MyListViewModel.ItemRow row = getItem(position);

        TextView text = view.findViewById(R.id.item_text);
        text.setText(row.text);

        TextView recipes = view.findViewById(R.id.item_recipes);
        recipes.setVisibility(row.activeRecipeCount > 0 && !selectionMode ? View.VISIBLE : View.GONE);
        recipes.setText(activity.getString(R.string.item_recipes, row.activeRecipeCount));
        recipes.setOnClickListener(v -> listener.onShowRecipes(row.itemId));

        View check = view.findViewById(R.id.item_check);
        check.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        check.setOnClickListener(v -> listener.onRemove(row.localId));

        View menu = view.findViewById(R.id.item_menu);
        menu.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        menu.setOnClickListener(v -> showRowMenu(v, row));

        view.findViewById(R.id.drag_handle).setVisibility(sortOrder == ServerModels.ItemListSortOrder.Manual && !selectionMode ? View.VISIBLE : View.GONE);
        return view;
    }

    private void showRowMenu(View anchor, MyListViewModel.ItemRow row) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        // Edit, copy and move get the fixed ids 0 to 2, and each order argument equals its id, so
        // these three stay first.
        popup.getMenu().add(Menu.NONE, 0, 0, R.string.item_edit);
        popup.getMenu().add(Menu.NONE, 1, 1, R.string.item_copy);
        popup.getMenu().add(Menu.NONE, 2, 2, R.string.item_move);
        List<?> matches = row.possibleMatches != null ? row.possibleMatches : new ArrayList<>();
        for (int i = 0; i != matches.size(); i++) {
            // Match i gets id and order 3 + i, so the switch maps an id back by subtracting 3: id
            // 4 is the second match.
            popup.getMenu().add(Menu.NONE, 3 + i, 3 + i, String.valueOf(matches.get(i)));
        }
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 0:
                    listener.onSpeechEdit(row.localId);
                    break;
                case 1:
                    listener.onCopy(row.localId);
                    break;
                case 2:
                    listener.onMove(row.localId);
                    break;
                default:
                    listener.onSelectPossibleMatch(row.localId, String.valueOf(matches.get(item.getItemId() - 3)));
                    break;
            }
            return true;
        });
        popup.show();
    }
}
