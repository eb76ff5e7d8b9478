/*
 * Binds a tree with a LinearLayout root to one required TextView. inflate builds the tree from a
 * layout resource and passes it to bind. bind finds the TextView by ID and throws with its
 * resource name if it is missing, or otherwise returns a holder for the root and the label.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class TextOnlyBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView label;

    private TextOnlyBinding(@NonNull LinearLayout rootView, @NonNull TextView label) {
        this.rootView = rootView;
        this.label = label;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TextOnlyBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent supplies layout params only; attaching is controlled by the flag.
        View root = inflater.inflate(2131558633, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TextOnlyBinding bind(@NonNull View rootView) {
        // HeaderBinding looks up the same ID, also as a TextView, in its own tree.
        TextView label = ViewBindings.findChildViewById(rootView, 2131362789);
        if (label == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(2131362789)));
        }

        // The cast throws ClassCastException unless the root is a LinearLayout.
        return new TextOnlyBinding((LinearLayout) rootView, label);
    }
}
