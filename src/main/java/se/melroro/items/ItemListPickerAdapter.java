/*
 * Shows one text row per list option, naming the list, for the user to pick a target list.
 * getItemId returns the option's id rather than its position, so a click listener's id argument is
 * already the list id.
 */
package se.melroro.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The lists to choose from when copying or moving items; each row's id is the list id.
 */
public class ItemListPickerAdapter extends BaseAdapter {
    private final Context context;
    private final List<MyListViewModel.ItemListOption> options;
    /**
     * Fixed for the adapter's lifetime, so every row uses the same layout and a recycled
     * convertView always came from the matching layout.
     */
    private final boolean singleChoice;

    /**
     * singleChoice draws a choice mark on each row.
     */
    public ItemListPickerAdapter(Context context, List<MyListViewModel.ItemListOption> options, boolean singleChoice) {
        this.context = context;
        this.options = options;
        this.singleChoice = singleChoice;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public MyListViewModel.ItemListOption getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Click handlers that receive this id get the list id, not a row index, so the position
        // never has to be mapped back to a list.
        return options.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int layout = singleChoice ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_1;
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).name);
        return view;
    }
}
