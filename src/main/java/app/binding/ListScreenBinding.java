/*
 * Binds a list screen whose ConstraintLayout root holds a Group, four MaterialButtons, a
 * CustomAutoCompleteView, a card, a DragSortListView, a text view and a ProgressBar. inflate
 * creates the tree from a fixed layout and calls bind, which looks up the ten children in a fixed
 * order. The binding is constructed only when every lookup succeeds. The first missing child ends
 * the search with a NullPointerException that names its id, so the lookup order decides which id a
 * broken layout reports.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import se.melroro.items.CustomAutoCompleteView;
import com.mobeta.android.dslv.DragSortListView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ListScreenBinding implements ViewBinding {
    public final MaterialButton addButton;
    public final MaterialCardView cardView;
    public final MaterialButton deleteButton;
    public final TextView emptyText;
    public final Group emptyGroup;
    public final MaterialButton editButton;
    public final ProgressBar progressBar;
    public final CustomAutoCompleteView searchView;
    public final DragSortListView sortableList;
    private final ConstraintLayout root;
    public final MaterialButton shareButton;

    /**
     * Parameters follow the order of the lookups in bind, not the order of the field declarations,
     * so both must change together when a view is added.
     */
    private ListScreenBinding(ConstraintLayout rootView, Group emptyGroup, MaterialButton addButton, MaterialButton editButton, MaterialButton deleteButton, MaterialButton shareButton, CustomAutoCompleteView searchView, MaterialCardView cardView, DragSortListView sortableList, TextView emptyText, ProgressBar progressBar) {
        this.root = rootView;
        this.emptyGroup = emptyGroup;
        this.addButton = addButton;
        this.editButton = editButton;
        this.deleteButton = deleteButton;
        this.shareButton = shareButton;
        this.searchView = searchView;
        this.cardView = cardView;
        this.sortableList = sortableList;
        this.emptyText = emptyText;
        this.progressBar = progressBar;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.root;
    }

    public static ListScreenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is fixed to false so the inflated root, not the parent, reaches bind.
        View view = inflater.inflate(2131558497, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ListScreenBinding bind(View rootView) {
        // i always holds the id of the lookup in progress. For example, with the Group and the
        // first two buttons found but the third missing, i is 2131362004 when the exception is
        // built.
        int i = 2131361876;
        Group group = (Group) ViewBindings.findChildViewById(rootView, i);
        if (group != null) {
            i = 2131362001;
            MaterialButton materialButton = (MaterialButton) ViewBindings.findChildViewById(rootView, i);
            if (materialButton != null) {
                i = 2131362002;
                MaterialButton materialButton2 = (MaterialButton) ViewBindings.findChildViewById(rootView, i);
                if (materialButton2 != null) {
                    i = 2131362004;
                    MaterialButton materialButton3 = (MaterialButton) ViewBindings.findChildViewById(rootView, i);
                    if (materialButton3 != null) {
                        i = 2131362005;
                        MaterialButton materialButton4 = (MaterialButton) ViewBindings.findChildViewById(rootView, i);
                        if (materialButton4 != null) {
                            i = 2131362124;
                            CustomAutoCompleteView customAutoCompleteView = (CustomAutoCompleteView) ViewBindings.findChildViewById(rootView, i);
                            if (customAutoCompleteView != null) {
                                // This card id is the same number CardListBinding3 looks up for
                                // its card, so both layouts depend on it.
                                i = 2131362316;
                                MaterialCardView materialCardView = (MaterialCardView) ViewBindings.findChildViewById(rootView, i);
                                if (materialCardView != null) {
                                    // The sortable list uses the platform id android.R.id.list, so
                                    // the layout must give the DragSortListView that exact id.
                                    i = android.R.id.list;
                                    // The cast expects the found view to be a DragSortListView; a
                                    // plain ListView under this id would throw ClassCastException.
                                    DragSortListView dragSortListView = (DragSortListView) ViewBindings.findChildViewById(rootView, i);
                                    if (dragSortListView != null) {
                                        i = 2131362425;
                                        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, i);
                                        if (textView != null) {
                                            i = 2131362668;
                                            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, i);
                                            if (progressBar != null) {
                                                // Arguments are passed in lookup order, which
                                                // matches the constructor's parameter order.
                                                return new ListScreenBinding((ConstraintLayout) rootView, group, materialButton, materialButton2, materialButton3, materialButton4, customAutoCompleteView, materialCardView, dragSortListView, textView, progressBar);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
