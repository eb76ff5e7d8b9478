/*
 * Holds a view tree whose root must be a ConstraintLayout and which must contain one
 * CustomAutoCompleteView. inflate builds the tree from a layout resource and passes it to bind.
 * bind finds the child, checks that it exists and wraps both views, so callers can either inflate
 * a fresh tree or bind one that already exists.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.melroro.items.CustomAutoCompleteView;

public final class AutoCompleteBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final CustomAutoCompleteView autoComplete;

    private AutoCompleteBinding(@NonNull ConstraintLayout rootView,
            @NonNull CustomAutoCompleteView autoComplete) {
        this.rootView = rootView;
        this.autoComplete = autoComplete;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AutoCompleteBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater derive layout params from
        // parent without adding the view, so the addView below is the only attach step.
        View root = inflater.inflate(2131558634, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AutoCompleteBinding bind(@NonNull View rootView) {
        CustomAutoCompleteView autoComplete = ViewBindings.findChildViewById(rootView, 2131362298);
        if (autoComplete == null) {
            // The message uses the resource name of the missing ID rather than its raw number. A
            // root of any other type than ConstraintLayout instead fails with ClassCastException
            // at the cast below.
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(2131362298)));
        }

        return new AutoCompleteBinding((ConstraintLayout) rootView, autoComplete);
    }
}
