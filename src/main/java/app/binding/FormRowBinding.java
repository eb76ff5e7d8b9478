package app.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import se.melroro.items.CustomAutoCompleteView;
import se.melroro.misc.DynamicWidthSpinner;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Binding class for a form row layout with spinners, an auto-complete input and a progress bar.
 */
public final class FormRowBinding implements ViewBinding {
    /**
     * The root view of this layout file.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * View found with ID 2131362101.
     */
    @NonNull
    public final View leftDivider;

    /**
     * View found with ID 2131362102.
     */
    @NonNull
    public final View rightDivider;

    /**
     * View found with ID 2131362125.
     */
    @NonNull
    public final CheckBox selectCheckBox;

    /**
     * View found with ID 2131362126.
     */
    @NonNull
    public final DynamicWidthSpinner firstSpinner;

    /**
     * View found with ID 2131362127.
     */
    @NonNull
    public final TextView firstLabel;

    /**
     * View found with ID 2131362128.
     */
    @NonNull
    public final DynamicWidthSpinner secondSpinner;

    /**
     * View found with ID 2131362129.
     */
    @NonNull
    public final TextView secondLabel;

    /**
     * View found with ID 2131362130.
     */
    @NonNull
    public final CustomAutoCompleteView nameInput;

    /**
     * View found with ID 2131362131.
     */
    @NonNull
    public final TextView errorText;

    /**
     * View found with ID 2131362668.
     */
    @NonNull
    public final ProgressBar loadingBar;

    /**
     * The constructor is private, so a FormRowBinding exists only after all ten views have been
     * found.
     */
    private FormRowBinding(
            @NonNull final ConstraintLayout rootView,
            @NonNull final View leftDivider,
            @NonNull final View rightDivider,
            @NonNull final CheckBox selectCheckBox,
            @NonNull final DynamicWidthSpinner firstSpinner,
            @NonNull final TextView firstLabel,
            @NonNull final DynamicWidthSpinner secondSpinner,
            @NonNull final TextView secondLabel,
            @NonNull final CustomAutoCompleteView nameInput,
            @NonNull final TextView errorText,
            @NonNull final ProgressBar loadingBar
    ) {
        this.rootView = rootView;
        this.leftDivider = leftDivider;
        this.rightDivider = rightDivider;
        this.selectCheckBox = selectCheckBox;
        this.firstSpinner = firstSpinner;
        this.firstLabel = firstLabel;
        this.secondSpinner = secondSpinner;
        this.secondLabel = secondLabel;
        this.nameInput = nameInput;
        this.errorText = errorText;
        this.loadingBar = loadingBar;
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
     * Bind method for this layout.
     *
     * @param rootView Root view of the layout.
     *
     * @return Newly bound binding class.
     */
    @NonNull
    public static FormRowBinding bind(@NonNull final View rootView) {
        // This class has no inflate method, so callers inflate the row themselves and pass its
        // root here. The divider is typed as plain View, so any view class at this ID is accepted.
        // The same ID value is optional in ProductDetailBinding but required here.
        final int leftDividerId = 2131362101;
        final View leftDivider = ViewBindings.findChildViewById(rootView, leftDividerId);
        // The first missing view throws, and the remaining nine lookups are skipped.
        if (leftDivider == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(leftDividerId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int rightDividerId = 2131362102;
        final View rightDivider = ViewBindings.findChildViewById(rootView, rightDividerId);
        if (rightDivider == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(rightDividerId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // If the view at this ID is not a CheckBox, the assignment throws ClassCastException
        // instead of the NullPointerException below.
        final int selectCheckBoxId = 2131362125;
        final CheckBox selectCheckBox = ViewBindings.findChildViewById(rootView, selectCheckBoxId);
        if (selectCheckBox == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(selectCheckBoxId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int firstSpinnerId = 2131362126;
        // DynamicWidthSpinner is a project class. The view at this ID must be that exact class or
        // a subclass, or the assignment throws ClassCastException.
        final DynamicWidthSpinner firstSpinner = ViewBindings.findChildViewById(rootView, firstSpinnerId);
        if (firstSpinner == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(firstSpinnerId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int firstLabelId = 2131362127;
        final TextView firstLabel = ViewBindings.findChildViewById(rootView, firstLabelId);
        if (firstLabel == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(firstLabelId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // The second spinner has the same type requirement as the first.
        final int secondSpinnerId = 2131362128;
        final DynamicWidthSpinner secondSpinner = ViewBindings.findChildViewById(rootView, secondSpinnerId);
        if (secondSpinner == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(secondSpinnerId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int secondLabelId = 2131362129;
        final TextView secondLabel = ViewBindings.findChildViewById(rootView, secondLabelId);
        if (secondLabel == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(secondLabelId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int nameInputId = 2131362130;
        // The input must be a CustomAutoCompleteView. A plain auto-complete view at this ID fails
        // with ClassCastException.
        final CustomAutoCompleteView nameInput = ViewBindings.findChildViewById(rootView, nameInputId);
        if (nameInput == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(nameInputId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int errorTextId = 2131362131;
        final TextView errorText = ViewBindings.findChildViewById(rootView, errorTextId);
        if (errorText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(errorTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // The progress bar is required like the others. A layout without it fails binding here.
        final int loadingBarId = 2131362668;
        final ProgressBar loadingBar = ViewBindings.findChildViewById(rootView, loadingBarId);
        if (loadingBar == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(loadingBarId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // The root is cast only after all ten lookups succeed, and it throws ClassCastException if
        // the root is not a ConstraintLayout. Arguments must match the constructor's parameter
        // order, and adjacent spinners and labels share types, so a swap would still compile.
        return new FormRowBinding((ConstraintLayout) rootView, leftDivider, rightDivider, selectCheckBox, firstSpinner,
                firstLabel, secondSpinner, secondLabel, nameInput, errorText, loadingBar);
    }
}
