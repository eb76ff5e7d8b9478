/*
 * Binds a tree with a ConstraintLayout root to a Barrier, two ImageButtons and one TextView.
 * inflate builds the tree from a layout resource and hands it to bind, which resolves the four
 * children in order. bind returns a holder only when all four are present and throws for the first
 * one that is missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemSelectionBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * A ConstraintLayout helper view; it is bound like the others, so the layout must contain it
     * or bind fails.
     */
    @NonNull
    public final Barrier barrier;

    @NonNull
    public final ImageButton firstButton;

    @NonNull
    public final ImageButton secondButton;

    @NonNull
    public final TextView label;

    /**
     * The two ImageButton parameters share a type, so their order in the call from bind must match
     * this list.
     */
    private ItemSelectionBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier barrier,
            @NonNull ImageButton firstButton, @NonNull ImageButton secondButton,
            @NonNull TextView label) {
        this.rootView = rootView;
        this.barrier = barrier;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.label = label;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSelectionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with parent but without attaching gives the root parent-specific layout
        // params.
        View root = inflater.inflate(2131558499, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSelectionBinding bind(@NonNull View rootView) {
        // Always holds the ID of the current lookup, so after any break it identifies the missing
        // view.
        int id;
        missingId: {
            id = 2131361978;
            Barrier barrier = ViewBindings.findChildViewById(rootView, id);
            if (barrier == null) {
                break missingId;
            }

            id = 2131362000;
            ImageButton firstButton = ViewBindings.findChildViewById(rootView, id);
            if (firstButton == null) {
                break missingId;
            }

            id = 2131362295;
            ImageButton secondButton = ViewBindings.findChildViewById(rootView, id);
            if (secondButton == null) {
                break missingId;
            }

            // The TextView uses the platform ID android.R.id.text1 rather than an app ID. If it is
            // missing, getResourceName reports it under the android package.
            id = android.R.id.text1;
            TextView label = ViewBindings.findChildViewById(rootView, id);
            if (label == null) {
                break missingId;
            }

            // The cast throws ClassCastException unless the root is a ConstraintLayout.
            return new ItemSelectionBinding((ConstraintLayout) rootView, barrier, firstButton,
                    secondButton, label);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
