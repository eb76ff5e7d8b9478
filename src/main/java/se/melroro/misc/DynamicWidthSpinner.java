/*
 * A spinner whose collapsed width follows the chosen item. Every adapter set on it is wrapped in
 * AdapterWrapper, which forwards each call unchanged to the wrapped adapter except getView. The
 * dropdown therefore still lists every position, while the closed view is measured from the
 * selection.
 */
package se.melroro.misc;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

public class DynamicWidthSpinner extends AppCompatSpinner {

    public DynamicWidthSpinner(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Null passes through unwrapped, so clearing the adapter still works. After this call,
        // getAdapter returns the wrapper rather than the adapter given here.
        super.setAdapter(adapter != null ? new AdapterWrapper(adapter) : null);
    }

    public final class AdapterWrapper implements SpinnerAdapter {

        private final SpinnerAdapter wrappedAdapter;

        public AdapterWrapper(SpinnerAdapter wrappedAdapter) {
            this.wrappedAdapter = wrappedAdapter;
        }

        public int getCount() {
            return wrappedAdapter.getCount();
        }



        /**
         * Dropdown rows keep their own position, so the open list shows each item instead of
         * repeating the selection.
         */
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return wrappedAdapter.getDropDownView(position, convertView, parent);
        }

        public Object getItem(int position) {
            return wrappedAdapter.getItem(position);
        }

        public long getItemId(int position) {
            return wrappedAdapter.getItemId(position);
        }

        public int getItemViewType(int position) {
            return wrappedAdapter.getItemViewType(position);
        }

        // Always render the selected item so the spinner's width follows the current selection
        public View getView(int position, View convertView, ViewGroup parent) {
            return this.wrappedAdapter.getView(getSelectedItemPosition(), convertView, parent);
        }

        public int getViewTypeCount() {
            return wrappedAdapter.getViewTypeCount();
        }

        public boolean hasStableIds() {
            return wrappedAdapter.hasStableIds();
        }

        public boolean isEmpty() {
            return wrappedAdapter.isEmpty();
        }

        /**
         * Observers are registered on the wrapped adapter, so its change notifications reach the
         * spinner directly.
         */
        public void registerDataSetObserver(DataSetObserver observer) {
            wrappedAdapter.registerDataSetObserver(observer);
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            wrappedAdapter.unregisterDataSetObserver(observer);
        }
    }
}
