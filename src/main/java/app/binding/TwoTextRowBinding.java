package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Binding class for layout file 2131558648.
 */
public final class TwoTextRowBinding implements ViewBinding {
    /**
     * The root view of this layout file.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * View found with ID 2131362538.
     */
    @NonNull
    public final TextView titleView;

    /**
     * View found with ID 2131362539.
     */
    @NonNull
    public final TextView valueView;

    /**
     * The constructor is private, so instances come only from bind, and both views have already
     * been found before any field is set.
     */
    private TwoTextRowBinding(
            @NonNull final ConstraintLayout rootView,
            @NonNull final TextView titleView,
            @NonNull final TextView valueView
    ) {
        this.rootView = rootView;
        this.titleView = titleView;
        this.valueView = valueView;
    }

    /**
     * Get method for the root view.
     *
     * @return rootView.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate method for 2131558648.
     *
     * @param inflater Inflater to use.
     *
     * @param root Parent view group used for layout parameters.
     *
     * @param attachToRoot Whether to add the inflated view to root.
     *
     * @return Newly inflated layout file 2131558648.
     */
    @NonNull
    public static TwoTextRowBinding inflate(
            @NonNull final LayoutInflater inflater,
            @NonNull final ViewGroup root,
            final boolean attachToRoot
    ) {
        // Inflating with attachToRoot false still takes layout parameters from root but returns
        // the inflated view itself. Passing true would return root instead, and bind would then
        // search the parent's tree.
        final View view = inflater.inflate(2131558648, root, false);
        // The view is added only after inflation, so the binding still wraps the layout's own root
        // whether or not it is attached.
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    /**
     * Bind method for 2131558648.
     *
     * @param rootView Root view of layout file, 2131558648.
     *
     * @return Newly bound binding class for 2131558648.
     */
    @NonNull
    public static TwoTextRowBinding bind(@NonNull final View rootView) {
        final int titleViewId = 2131362538;
        final TextView titleView = ViewBindings.findChildViewById(rootView, titleViewId);
        // Views are looked up in field order. The first missing one throws, and later IDs are
        // never checked.
        if (titleView == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(titleViewId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int valueViewId = 2131362539;
        final TextView valueView = ViewBindings.findChildViewById(rootView, valueViewId);
        if (valueView == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(valueViewId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // Throws ClassCastException if the given root is not a ConstraintLayout, even when both
        // child views were found.
        return new TwoTextRowBinding((ConstraintLayout) rootView, titleView, valueView);
    }
}
