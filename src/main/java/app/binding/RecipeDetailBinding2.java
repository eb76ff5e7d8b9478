/*
 * Binds a screen with a LinearLayout root holding a save button, a barrier, two text views, two
 * nested ConstraintLayouts, a ScrollView, a RecyclerView and a ChipGroup. inflate creates the tree
 * from a fixed layout and hands it to bind, which looks up the nine children in a fixed order. The
 * binding is built only when all nine are present. The first null lookup stops the chain and
 * raises a NullPointerException naming that id, so each of the nine ids must exist somewhere in
 * the tree.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

public final class RecipeDetailBinding2 implements ViewBinding {
    public final ScrollView contentScroll;
    public final Barrier dividerBarrier;
    public final TextView emptyText;
    public final ConstraintLayout footerLayout;
    public final ConstraintLayout headerLayout;
    public final RecyclerView itemList;
    public final MaterialButton saveButton;
    private final LinearLayout root;
    public final ChipGroup tagGroup;
    public final TextView summaryText;

    /**
     * Parameters follow the lookup order in bind. The field declarations are ordered differently,
     * so match views by name, not by position.
     */
    private RecipeDetailBinding2(LinearLayout rootView, MaterialButton saveButton, Barrier dividerBarrier, TextView emptyText, ConstraintLayout headerLayout, ScrollView contentScroll, ConstraintLayout footerLayout, RecyclerView itemList, TextView summaryText, ChipGroup tagGroup) {
        this.root = rootView;
        this.saveButton = saveButton;
        this.dividerBarrier = dividerBarrier;
        this.emptyText = emptyText;
        this.headerLayout = headerLayout;
        this.contentScroll = contentScroll;
        this.footerLayout = footerLayout;
        this.itemList = itemList;
        this.summaryText = summaryText;
        this.tagGroup = tagGroup;
    }

    @Override
    public LinearLayout getRoot() {
        return this.root;
    }

    public static RecipeDetailBinding2 inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so bind receives the inflated LinearLayout. With attachToParent
        // true, the parent must be non-null for addView.
        View view = inflater.inflate(2131558620, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static RecipeDetailBinding2 bind(View rootView) {
        // i is reassigned before each lookup. For example, if the button, barrier and text view
        // are found but the first ConstraintLayout is missing, i is 2131362169 when the exception
        // is built.
        int i = 2131361966;
        MaterialButton materialButton = (MaterialButton) ViewBindings.findChildViewById(rootView, i);
        if (materialButton != null) {
            i = 2131361967;
            Barrier barrier = (Barrier) ViewBindings.findChildViewById(rootView, i);
            if (barrier != null) {
                i = 2131361968;
                TextView textView = (TextView) ViewBindings.findChildViewById(rootView, i);
                if (textView != null) {
                    i = 2131362169;
                    // This first ConstraintLayout becomes headerLayout, and the one found after
                    // the ScrollView becomes footerLayout.
                    ConstraintLayout constraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, i);
                    if (constraintLayout != null) {
                        i = 2131362170;
                        ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, i);
                        if (scrollView != null) {
                            i = 2131362186;
                            ConstraintLayout constraintLayout2 = (ConstraintLayout) ViewBindings.findChildViewById(rootView, i);
                            if (constraintLayout2 != null) {
                                // The RecyclerView is found under the platform id
                                // android.R.id.list, so the cast requires that id to sit on a
                                // RecyclerView in this layout.
                                i = android.R.id.list;
                                RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, i);
                                if (recyclerView != null) {
                                    i = 2131362620;
                                    TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, i);
                                    if (textView2 != null) {
                                        i = 2131362751;
                                        ChipGroup chipGroup = (ChipGroup) ViewBindings.findChildViewById(rootView, i);
                                        if (chipGroup != null) {
                                            // The root cast requires a LinearLayout; any other
                                            // root type throws ClassCastException.
                                            return new RecipeDetailBinding2((LinearLayout) rootView, materialButton, barrier, textView, constraintLayout, scrollView, constraintLayout2, recyclerView, textView2, chipGroup);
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
