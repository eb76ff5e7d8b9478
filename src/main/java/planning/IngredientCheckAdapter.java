/*
 * Turns recipe ingredients into checkbox rows, one for each item; the planning screen adds the
 * rows to its layout by calling getView directly. In read-only mode every row is unchecked, greyed
 * and disabled.
 */
package planning;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import se.melroro.R;

import java.util.List;

import se.melroro.common.backend.ServerModels;

public class IngredientCheckAdapter extends ArrayAdapter {
    private final boolean readOnly;

    public IngredientCheckAdapter(Context context, List data, boolean isReadOnly) {
        super(context, R.layout.support_simple_spinner_dropdown_item, data);
        this.readOnly = isReadOnly;
    }

    @Override
    public View getView(int position, View listItem, ViewGroup parent) {
        // A new row is inflated only when no view is passed in to reuse.
        if (listItem == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listItem = inflater.inflate(R.layout.row_planning_ingredient, null);
        }

        ServerModels.RecipeIngredient item = (ServerModels.RecipeIngredient) this.getItem(position);
        if (item != null) {
            CheckBox checkboxListItem = listItem.findViewWithTag("select_ingredient");
            // Read-only mode overrides the ingredient's flag, so a probably-needed ingredient
            // still shows unchecked and is read back as not selected.
            checkboxListItem.setChecked(item.isProbablyNeeded && !readOnly);
            checkboxListItem.setText(item.text);

            if (readOnly) {
                checkboxListItem.setTextColor(getContext().getColor(R.color.secondary_text));
                checkboxListItem.setEnabled(false);
            }
        }

        return listItem;
    }
}
