/*
 * Binds a tree with a RelativeLayout root to two TextViews, a plain View and a ProgressBar.
 * inflate creates the tree from a layout resource and calls bind. bind resolves the four children
 * by ID in order and throws for the first one that is absent. getRoot returns the RelativeLayout
 * type, so callers need no cast.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ProgressItemBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView titleText;

    /**
     * Declared as plain View, so any widget with this ID is accepted.
     */
    @NonNull
    public final View divider;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final ProgressBar progressBar;

    /**
     * titleText and subtitle are both TextViews, so swapping them in the call from bind would
     * compile unnoticed.
     */
    private ProgressItemBinding(@NonNull RelativeLayout rootView, @NonNull TextView titleText,
            @NonNull View divider, @NonNull TextView subtitle, @NonNull ProgressBar progressBar) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.divider = divider;
        this.subtitle = subtitle;
        this.progressBar = progressBar;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ProgressItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is used for layout params only; the next lines decide whether to attach.
        View root = inflater.inflate(2131558550, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ProgressItemBinding bind(@NonNull View rootView) {
        // Reassigned before every lookup, so the throw reports the first child that could not be
        // found.
        int id;
        missingId: {
            // HeaderBinding looks up the same ID, also as a TextView, within its own root.
            id = 2131362157;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = 2131362159;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            id = 2131362320;
            TextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            // RecyclerListBinding2 looks up the same ProgressBar ID within its own root.
            id = 2131362560;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            // Reached only after all four lookups succeed. The cast throws ClassCastException if
            // the root is not a RelativeLayout.
            return new ProgressItemBinding((RelativeLayout) rootView, titleText, divider, subtitle,
                    progressBar);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
