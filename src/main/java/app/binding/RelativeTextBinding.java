/*
 * Binds a tree with a RelativeLayout root to one required TextView. inflate creates the tree from
 * a layout resource and calls bind. bind finds the TextView by ID and throws with that ID's
 * resource name if it is absent; otherwise it returns a holder with the root and the label.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class RelativeTextBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView label;

    private RelativeTextBinding(@NonNull RelativeLayout rootView, @NonNull TextView label) {
        this.rootView = rootView;
        this.label = label;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RelativeTextBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent supplies layout params only; attaching depends on attachToParent.
        View root = inflater.inflate(2131558548, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RelativeTextBinding bind(@NonNull View rootView) {
        // With only one child there is no labeled block; the ID literal is repeated in the message
        // below.
        TextView label = ViewBindings.findChildViewById(rootView, 2131362324);
        if (label == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(2131362324)));
        }

        // The cast throws ClassCastException if the root is not a RelativeLayout.
        return new RelativeTextBinding((RelativeLayout) rootView, label);
    }
}
