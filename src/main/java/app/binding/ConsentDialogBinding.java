package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Guideline;

import com.applovin.mediation.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Binding class for layout file 2131558434.
 */
public final class ConsentDialogBinding implements ViewBinding {
    /**
     * The root view of this layout file.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * View found with ID 2131361810.
     */
    @NonNull
    public final MaterialCheckBox firstCheckBox;

    /**
     * View found with ID 2131361811.
     */
    @NonNull
    public final MaterialCheckBox secondCheckBox;

    /**
     * View found with ID 2131362037.
     */
    @NonNull
    public final ImageButton closeButton;

    /**
     * View found with ID com.applovin.mediation.R.id.continue_button.
     */
    @NonNull
    public final MaterialButton continueButton;

    /**
     * View found with ID 2131362200.
     */
    @NonNull
    public final Guideline topGuideline;

    /**
     * View found with ID 2131362201.
     */
    @NonNull
    public final Guideline bottomGuideline;

    /**
     * View found with ID 2131362763.
     */
    @NonNull
    public final TextView messageText;

    /**
     * View found with ID com.applovin.sdk.R.id.title.
     */
    @NonNull
    public final TextView titleText;

    /**
     * The constructor is private, so instances come only from bind, after all eight views have
     * been found and none is null.
     */
    private ConsentDialogBinding(
            @NonNull final ScrollView rootView,
            @NonNull final MaterialCheckBox firstCheckBox,
            @NonNull final MaterialCheckBox secondCheckBox,
            @NonNull final ImageButton closeButton,
            @NonNull final MaterialButton continueButton,
            @NonNull final Guideline topGuideline,
            @NonNull final Guideline bottomGuideline,
            @NonNull final TextView messageText,
            @NonNull final TextView titleText
    ) {
        this.rootView = rootView;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
        this.closeButton = closeButton;
        this.continueButton = continueButton;
        this.topGuideline = topGuideline;
        this.bottomGuideline = bottomGuideline;
        this.messageText = messageText;
        this.titleText = titleText;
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
     * Inflate method for 2131558434.
     *
     * @param inflater Inflater to use.
     *
     * @param root Parent view group used for layout parameters.
     *
     * @param attachToRoot Whether to add the inflated view to root.
     *
     * @return Newly inflated layout file 2131558434.
     */
    @NonNull
    public static ConsentDialogBinding inflate(
            @NonNull final LayoutInflater inflater,
            @NonNull final ViewGroup root,
            final boolean attachToRoot
    ) {
        // Passing false here returns the inflated ScrollView rather than root, which bind needs.
        // Root still supplies the layout parameters.
        final View view = inflater.inflate(2131558434, root, false);
        // The view is attached by hand after inflation, so the returned binding wraps the layout's
        // root in both cases.
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    /**
     * Bind method for 2131558434.
     *
     * @param rootView Root view of layout file, 2131558434.
     *
     * @return Newly bound binding class for 2131558434.
     */
    @NonNull
    public static ConsentDialogBinding bind(@NonNull final View rootView) {
        // Each view is searched for among the descendants of rootView, and rootView itself is
        // never matched. The checks run top to bottom and stop at the first view that is missing.
        final int firstCheckBoxId = 2131361810;
        final MaterialCheckBox firstCheckBox = ViewBindings.findChildViewById(rootView, firstCheckBoxId);
        // getResourceName throws Resources.NotFoundException if the root's resources do not know
        // the ID, so that exception replaces the NullPointerException in that case.
        if (firstCheckBox == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(firstCheckBoxId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int secondCheckBoxId = 2131361811;
        final MaterialCheckBox secondCheckBox = ViewBindings.findChildViewById(rootView, secondCheckBoxId);
        if (secondCheckBox == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(secondCheckBoxId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // The same ID value is looked up as actionButton in ButtonTextRowBinding. IDs only need to
        // be unique within one view tree, so the two do not clash.
        final int closeButtonId = 2131362037;
        final ImageButton closeButton = ViewBindings.findChildViewById(rootView, closeButtonId);
        if (closeButton == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(closeButtonId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // This ID comes from the mediation library's R class rather than a literal. The layout
        // must give the button that library's continue_button ID, or the lookup returns null and
        // binding fails.
        final int continueButtonId = R.id.continue_button;
        final MaterialButton continueButton = ViewBindings.findChildViewById(rootView, continueButtonId);
        if (continueButton == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(continueButtonId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // Both guidelines are required, so a layout variant without either of them fails to bind
        // at this point.
        final int topGuidelineId = 2131362200;
        final Guideline topGuideline = ViewBindings.findChildViewById(rootView, topGuidelineId);
        if (topGuideline == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(topGuidelineId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int bottomGuidelineId = 2131362201;
        final Guideline bottomGuideline = ViewBindings.findChildViewById(rootView, bottomGuidelineId);
        if (bottomGuideline == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(bottomGuidelineId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int messageTextId = 2131362763;
        final TextView messageText = ViewBindings.findChildViewById(rootView, messageTextId);
        if (messageText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(messageTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // The title ID is taken from the SDK's R class, so the same rule applies as for the
        // continue button: the layout must use that ID.
        final int titleTextId = com.applovin.sdk.R.id.title;
        final TextView titleText = ViewBindings.findChildViewById(rootView, titleTextId);
        if (titleText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(titleTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // The cast runs only after all eight lookups succeed. It throws ClassCastException if the
        // root is not a ScrollView.
        return new ConsentDialogBinding(
                (ScrollView) rootView,
                firstCheckBox,
                secondCheckBox,
                closeButton,
                continueButton,
                topGuideline,
                bottomGuideline,
                messageText,
                titleText
        );
    }
}
