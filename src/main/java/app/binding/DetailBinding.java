/*
 * Binds a tree with a ConstraintLayout root to seven required children: an ImageButton, an
 * ImageView, a MaterialButton, a ScrollView and three TextViews. inflate creates the tree from a
 * layout resource, optionally attaches it to parent, then calls bind. bind looks up each child by
 * ID in a fixed order and either returns a holder with all seven or throws for the first one it
 * cannot find. Every field is final and set once in the private constructor, so the holder keeps
 * the views found at bind time.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.applovin.sdk.R;
import com.google.android.material.button.MaterialButton;

public final class DetailBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageButton closeButton;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final MaterialButton actionButton;

    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final TextView detailText;

    /**
     * Three parameters are TextViews, so swapping their order in the call from bind would still
     * compile; the argument order there must match this list.
     */
    private DetailBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton closeButton,
            @NonNull ImageView icon, @NonNull MaterialButton actionButton,
            @NonNull ScrollView scrollView, @NonNull TextView titleText,
            @NonNull TextView subtitle, @NonNull TextView detailText) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.icon = icon;
        this.actionButton = actionButton;
        this.scrollView = scrollView;
        this.titleText = titleText;
        this.subtitle = subtitle;
        this.detailText = detailText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with parent but attachToRoot false gives the root layout params suited to
        // parent without adding it yet.
        View root = inflater.inflate(2131558546, parent, false);
        // When attachToParent is true, parent must be non-null. The view is added before bind
        // runs, so it stays attached even if bind then throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DetailBinding bind(@NonNull View rootView) {
        // id always holds the ID of the lookup in progress, so whichever break leaves the block,
        // the throw below names exactly the view that was missing.
        int id;
        // A break out of this labeled block skips the return and reaches the throw. For example,
        // if the ImageView lookup returns null, id is 2131362487 and only that ID is reported; the
        // views already found are dropped.
        missingId: {
            id = 2131362037;
            ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = 2131362487;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = 2131362550;
            MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = 2131362652;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = 2131362669;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = 2131362755;
            TextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            // This ID is taken from the imported R class instead of a literal but is checked the
            // same way.
            id = R.id.text2;
            TextView detailText = ViewBindings.findChildViewById(rootView, id);
            if (detailText == null) {
                break missingId;
            }

            // This line is reached only after all seven lookups succeed. The cast throws
            // ClassCastException if the root is not a ConstraintLayout.
            return new DetailBinding((ConstraintLayout) rootView, closeButton, icon, actionButton,
                    scrollView, titleText, subtitle, detailText);
        }
        // getResourceName turns the numeric ID into its package:type/entry name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
