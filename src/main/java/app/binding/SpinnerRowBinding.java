/*
 * Binds a row with a ConstraintLayout root holding two plain Views, two image buttons, an
 * ImageView, a TextView and a DynamicWidthSpinner. inflate creates it from a fixed layout and
 * calls bind, which looks up the seven children in order and returns the binding only when all
 * exist. The first missing child ends the search with a NullPointerException naming its id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import se.melroro.misc.DynamicWidthSpinner;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class SpinnerRowBinding implements ViewBinding {
    public final View bottomDivider;
    public final View dividerView;
    public final ImageButton editButton;
    public final ImageButton deleteButton;
    public final TextView labelText;
    public final ImageView iconView;
    private final ConstraintLayout root;
    public final DynamicWidthSpinner unitSpinner;

    /**
     * Parameters follow the lookup order in bind, so the first image button found becomes
     * deleteButton and the second becomes editButton.
     */
    private SpinnerRowBinding(ConstraintLayout rootView, View dividerView, ImageButton deleteButton, DynamicWidthSpinner unitSpinner, ImageView iconView, ImageButton editButton, TextView labelText, View bottomDivider) {
        this.root = rootView;
        this.dividerView = dividerView;
        this.deleteButton = deleteButton;
        this.unitSpinner = unitSpinner;
        this.iconView = iconView;
        this.editButton = editButton;
        this.labelText = labelText;
        this.bottomDivider = bottomDivider;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.root;
    }

    public static SpinnerRowBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the inflated root reaches bind; a true attachToParent needs
        // a non-null parent.
        View view = inflater.inflate(2131558670, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static SpinnerRowBinding bind(View rootView) {
        // i names the current lookup. For example, with the divider, delete button and spinner
        // found but the ImageView missing, i is 2131362296 in the message.
        int i = 2131362196;
        // The two dividers are fetched without a cast, so any view type is accepted for them.
        View view = ViewBindings.findChildViewById(rootView, i);
        if (view != null) {
            i = 2131362293;
            ImageButton imageButton = (ImageButton) ViewBindings.findChildViewById(rootView, i);
            if (imageButton != null) {
                i = 2131362294;
                // The cast requires the view under this id to be a DynamicWidthSpinner, not just
                // any spinner.
                DynamicWidthSpinner dynamicWidthSpinner = (DynamicWidthSpinner) ViewBindings.findChildViewById(rootView, i);
                if (dynamicWidthSpinner != null) {
                    i = 2131362296;
                    ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, i);
                    if (imageView != null) {
                        i = 2131362297;
                        ImageButton imageButton2 = (ImageButton) ViewBindings.findChildViewById(rootView, i);
                        if (imageButton2 != null) {
                            i = 2131362298;
                            TextView textView = (TextView) ViewBindings.findChildViewById(rootView, i);
                            if (textView != null) {
                                i = 2131362456;
                                View bottomDivider = ViewBindings.findChildViewById(rootView, i);
                                if (bottomDivider != null) {
                                    return new SpinnerRowBinding((ConstraintLayout) rootView, view, imageButton, dynamicWidthSpinner, imageView, imageButton2, textView, bottomDivider);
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
