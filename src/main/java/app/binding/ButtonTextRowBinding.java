package app.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Binding class for a layout with an image button and two text views.
 */
public final class ButtonTextRowBinding implements ViewBinding {
    /**
     * The root view of this layout file.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * View found with ID 2131362037.
     */
    @NonNull
    public final ImageButton actionButton;

    /**
     * View found with ID 2131362579.
     */
    @NonNull
    public final TextView primaryText;

    /**
     * View found with ID 2131362580.
     */
    @NonNull
    public final TextView secondaryText;

    /**
     * The constructor is private and only bind calls it, so all three views are non-null.
     */
    private ButtonTextRowBinding(
            @NonNull final LinearLayout rootView,
            @NonNull final ImageButton actionButton,
            @NonNull final TextView primaryText,
            @NonNull final TextView secondaryText
    ) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    /**
     * Get method for the root view.
     *
     * @return rootView.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Bind method for this layout.
     *
     * @param rootView Root view of the layout.
     *
     * @return Newly bound binding class.
     */
    @NonNull
    public static ButtonTextRowBinding bind(@NonNull final View rootView) {
        // This class has no inflate method, so callers inflate the layout themselves and pass its
        // root here. This ID value is also used for closeButton in ConsentDialogBinding.
        final int actionButtonId = 2131362037;
        final ImageButton actionButton = ViewBindings.findChildViewById(rootView, actionButtonId);
        // The first missing view throws with its resource name, and the lookups after it are
        // skipped.
        if (actionButton == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(actionButtonId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int primaryTextId = 2131362579;
        final TextView primaryText = ViewBindings.findChildViewById(rootView, primaryTextId);
        if (primaryText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(primaryTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int secondaryTextId = 2131362580;
        final TextView secondaryText = ViewBindings.findChildViewById(rootView, secondaryTextId);
        if (secondaryText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(secondaryTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // Throws ClassCastException if the root is not a LinearLayout. The three lookups above do
        // not check the root's class.
        return new ButtonTextRowBinding((LinearLayout) rootView, actionButton, primaryText, secondaryText);
    }
}
