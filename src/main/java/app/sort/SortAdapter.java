/*
 * Collapses sorted entries into rows for the drag-sort list. When categories are shown,
 * consecutive items with the same non-empty category merge into one row with a comma-joined HTML
 * label; otherwise each item gets its own row. Moving a row reorders the row list, and
 * getGroupItemIds exports each row's item ids in the current order. A row's list id is the id of
 * its first item.
 */
package app.sort;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ui.ActivityHelper;

import se.melroro.common.backend.items.ItemsStream;
import se.melroro.common.backend.items.datamodels.Item;

public class SortAdapter extends BaseAdapter {
    /**
     * Shared by all instances: -1 means not yet captured, and the first category view inflated
     * supplies the theme's default color.
     */
    static public int defaultTextColor = -1;
    private LayoutInflater inflater;
    private ArrayList groups = new ArrayList();

    private class Group2 {
        private ArrayList itemIds;
        private String text;

        public Group2(ArrayList itemIds, String text) {
            this.itemIds = itemIds;
            this.text = text;
        }

        public long getFirstItemId() {
            // Never empty, because a group's id list is created holding its first item's id.
            return ((Integer) itemIds.get(0)).intValue();
        }

        public List getItemIds() {
            return itemIds;
        }

        public View getGroupView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(2131558509, parent, false);
            }
            TextView textViewCategory = (TextView) convertView.findViewById(2131362298);
            textViewCategory.setText(Html.fromHtml(this.text));
            if (defaultTextColor == -1) {
                defaultTextColor = textViewCategory.getTextColors().getDefaultColor();
            }
            // Strike-through is cleared and the color reset, so a recycled view always shows plain
            // text in the default color.
            textViewCategory.setPaintFlags(textViewCategory.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            textViewCategory.setTextColor(defaultTextColor);
            return convertView;
        }
    }

    public SortAdapter(Context context, List list, boolean showCategories) {
        this.inflater = LayoutInflater.from(context);
        ArrayList labelsInGroup = new ArrayList();
        String groupText = null;
        ArrayList itemsInGroup = null;
        String last = null;
        for (ItemsStream.SortedEntry entry : (List<ItemsStream.SortedEntry>) list) {
            Item item = entry.item;
            String category = item.placeCategory;
            int id = item.id;
            // Entries with id 0 add no row but still update last below, so they can end a category
            // run.
            if (id != 0) {
                String label = item.text_local;
                String knownItemText = item.knownItemText;
                String groupedText = item.groupedText;
                if (showCategories && groupedText != null && groupedText.length() != 0) {
                    label = groupedText;
                }

                // Items stay in the current group only while they share its category
                if ((!showCategories || category == null || category.length() == 0 || !category.equals(last)) && groupText != null) {
                    groups.add(new Group2(itemsInGroup, groupText));
                    labelsInGroup.clear();
                    groupText = null;
                    itemsInGroup = null;
                }
                if (groupText == null) {
                    itemsInGroup = new ArrayList();
                    itemsInGroup.add(Integer.valueOf(id));
                    groupText = ActivityHelper.highlightMatchHtml(label, knownItemText);
                    labelsInGroup.add(label);
                } else {
                    itemsInGroup.add(Integer.valueOf(id));
                    // A repeated label still adds its id but is not repeated in the text, so two
                    // milk items show milk once.
                    if (!labelsInGroup.contains(label))
                        groupText = groupText + ", " + ActivityHelper.highlightMatchHtml(label, knownItemText);
                    labelsInGroup.add(label);
                }
            }
            last = category;
        }

        // Flushes the final row, which the loop never closes itself.
        if (groupText != null) groups.add(new Group2(itemsInGroup, groupText));
    }

    public Group2 getGroup(int position) {
        return (Group2)groups.get(position);
    }

    /**
     * The inner lists are the rows' own ArrayLists, not copies.
     */
    public List getGroupItemIds() {
        List result = new ArrayList();
        Iterator i = groups.iterator();
        Group2 current;

        while (i.hasNext()) {
            current = (Group2)i.next();
            result.add(current.getItemIds());
        }

        return result;
    }

    public void moveItem(int from, int to) {
        // The insert index applies to the shortened list: with five rows, moving 1 to 3 removes
        // row 1 and then inserts it so it ends up at index 3.
        groups.add(to, groups.remove(from));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id follows the row through moves, because it comes from the row's first item and not
        // from its position.
        return getGroup(position).getFirstItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getGroup(position).getGroupView(convertView, parent);
    }
}
