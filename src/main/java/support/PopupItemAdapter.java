/*
 * Draws each PopupItem as a checkable text row showing its label, with the check mark taken from
 * the item's disabled flag. setSelected writes that same flag and asks the list to redraw.
 * Selection and the disabled state are therefore one value, kept on the caller's item objects.
 */
package support;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

import app.ui.PopupMenus;

/**
 * Rows of a popup list built from PopupItems; a disabled item is drawn checked, as one already
 * chosen.
 */
public class PopupItemAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<PopupMenus.PopupItem> items;

    public PopupItemAdapter(Activity activity, List<PopupMenus.PopupItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public PopupMenus.PopupItem getPopupItem(int position) {
        return items.get(position);
    }

    public void setSelected(int position, boolean selected) {
        // Writes into the PopupItem held in the caller's list, so anyone sharing that object sees
        // the change.
        items.get(position).disabled = selected;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they shift when the list order changes; BaseAdapter leaves
        // hasStableIds false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is cast directly, so it must be a CheckedTextView from this same layout.
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView : LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_checked, parent, false));
        PopupMenus.PopupItem item = items.get(position);
        view.setText(item.label);
        view.setChecked(item.disabled);
        return view;
    }
}
