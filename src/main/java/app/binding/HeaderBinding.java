/*
 * Binds a tree with a LinearLayout root to two TextViews and to a nested IncludedViewBinding built
 * from an included child. bind finds the included child as a plain View and passes it to
 * IncludedViewBinding.bind before looking up the two text views. The outer holder therefore
 * exposes the nested binding rather than the raw view. All three lookups must succeed, or bind
 * throws for the first ID it cannot find.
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

public final class HeaderBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Holds a nested binding whose root and container are both the included view found by ID
     * 2131361985.
     */
    @NonNull
    public final IncludedViewBinding includedHeader;

    @NonNull
    public final TextView primaryText;

    @NonNull
    public final TextView secondaryText;

    private HeaderBinding(@NonNull LinearLayout rootView,
            @NonNull IncludedViewBinding includedHeader, @NonNull TextView primaryText,
            @NonNull TextView secondaryText) {
        this.rootView = rootView;
        this.includedHeader = includedHeader;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with parent for layout params but without attaching; the flag below decides.
        View root = inflater.inflate(2131558635, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HeaderBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = 2131361985;
            // Looked up as a plain View so that any root type of the included layout is accepted;
            // IncludedViewBinding.bind adds no type check.
            View includedHeader = ViewBindings.findChildViewById(rootView, id);
            if (includedHeader == null) {
                break missingId;
            }
            // Built as soon as the included view is found. If a later lookup fails, this nested
            // binding is discarded along with the rest.
            IncludedViewBinding binding_includedHeader = IncludedViewBinding.bind(includedHeader);

            // The same ID is bound as a TextView in ProgressItemBinding; lookups are confined to
            // each binding's own root.
            id = 2131362157;
            TextView primaryText = ViewBindings.findChildViewById(rootView, id);
            if (primaryText == null) {
                break missingId;
            }

            // The same ID is used by TextOnlyBinding for its single TextView.
            id = 2131362789;
            TextView secondaryText = ViewBindings.findChildViewById(rootView, id);
            if (secondaryText == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a LinearLayout.
            return new HeaderBinding((LinearLayout) rootView, binding_includedHeader, primaryText,
                    secondaryText);
        }
        // id still holds the last attempted ID here, so the message names the first missing view.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
