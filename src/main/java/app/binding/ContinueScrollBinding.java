package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.applovin.mediation.R;
import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Binding class for layout file 2131558435.
 */
public final class ContinueScrollBinding implements ViewBinding {
    /**
     * The root view of this layout file.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * View found with ID com.applovin.mediation.R.id.continue_button.
     */
    @NonNull
    public final MaterialButton continueButton;

    /**
     * View found with ID 2131362331.
     */
    @NonNull
    public final TextView headerText;

    /**
     * View found with ID 2131362332.
     */
    @NonNull
    public final ImageView iconImage;

    /**
     * View found with ID 2131362553.
     */
    @NonNull
    public final TextView bodyText;

    /**
     * View found with ID 2131362753.
     */
    @NonNull
    public final TextView footerText;

    /**
     * View found with ID 2131362827.
     */
    @NonNull
    public final TextView captionText;

    /**
     * The constructor is private and only bind calls it, so every field is non-null.
     */
    private ContinueScrollBinding(
            @NonNull final ScrollView rootView,
            @NonNull final MaterialButton continueButton,
            @NonNull final TextView headerText,
            @NonNull final ImageView iconImage,
            @NonNull final TextView bodyText,
            @NonNull final TextView footerText,
            @NonNull final TextView captionText
    ) {
        this.rootView = rootView;
        this.continueButton = continueButton;
        this.headerText = headerText;
        this.iconImage = iconImage;
        this.bodyText = bodyText;
        this.footerText = footerText;
        this.captionText = captionText;
    }

    /**
     * Get method for the root view.
     *
     * @return rootView.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflate method for 2131558435.
     *
     * @param inflater Inflater to use.
     *
     * @param root Parent view group used for layout parameters.
     *
     * @param attachToRoot Whether to add the inflated view to root.
     *
     * @return Newly inflated layout file 2131558435.
     */
    @NonNull
    public static ContinueScrollBinding inflate(
            @NonNull final LayoutInflater inflater,
            @NonNull final ViewGroup root,
            final boolean attachToRoot
    ) {
        // With false, inflate returns the ScrollView itself, and root only supplies layout
        // parameters. The view is then attached manually if requested.
        final View view = inflater.inflate(2131558435, root, false);
        // The view is attached after inflation so that bind always receives the layout's root, not
        // the parent.
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    /**
     * Bind method for 2131558435.
     *
     * @param rootView Root view of layout file, 2131558435.
     *
     * @return Newly bound binding class for 2131558435.
     */
    @NonNull
    public static ContinueScrollBinding bind(@NonNull final View rootView) {
        // The continue button uses the mediation library's continue_button ID, as in
        // ConsentDialogBinding. The layout must declare the button with that ID.
        final int continueButtonId = R.id.continue_button;
        final MaterialButton continueButton = ViewBindings.findChildViewById(rootView, continueButtonId);
        // Checks run in order, and the first missing view ends binding with a NullPointerException
        // that names the resource.
        if (continueButton == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(continueButtonId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int headerTextId = 2131362331;
        final TextView headerText = ViewBindings.findChildViewById(rootView, headerTextId);
        if (headerText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(headerTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // If the view at this ID is not an ImageView, assigning the lookup result throws
        // ClassCastException rather than the NullPointerException below.
        final int iconImageId = 2131362332;
        final ImageView iconImage = ViewBindings.findChildViewById(rootView, iconImageId);
        if (iconImage == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(iconImageId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int bodyTextId = 2131362553;
        final TextView bodyText = ViewBindings.findChildViewById(rootView, bodyTextId);
        if (bodyText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(bodyTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int footerTextId = 2131362753;
        final TextView footerText = ViewBindings.findChildViewById(rootView, footerTextId);
        if (footerText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(footerTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int captionTextId = 2131362827;
        final TextView captionText = ViewBindings.findChildViewById(rootView, captionTextId);
        if (captionText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(captionTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // The root is cast only after all six views are found. It throws ClassCastException if the
        // root is not a ScrollView.
        return new ContinueScrollBinding((ScrollView) rootView, continueButton, headerText, iconImage, bodyText,
                footerText, captionText);
    }
}
