package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Binding class for layout file 2131558652.
 */
public final class ImageTextRowBinding implements ViewBinding {
    /**
     * The root view of this layout file.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * View found with ID 2131362453.
     */
    @NonNull
    public final ImageView iconImage;

    /**
     * View found with ID 2131362728.
     */
    @NonNull
    public final TextView labelText;

    /**
     * Only bind calls this constructor, after both views have been found.
     */
    private ImageTextRowBinding(
            @NonNull final ConstraintLayout rootView,
            @NonNull final ImageView iconImage,
            @NonNull final TextView labelText
    ) {
        this.rootView = rootView;
        this.iconImage = iconImage;
        this.labelText = labelText;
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
     * Inflate method for 2131558652.
     *
     * @param inflater Inflater to use.
     *
     * @param root Parent view group used for layout parameters.
     *
     * @param attachToRoot Whether to add the inflated view to root.
     *
     * @return Newly inflated layout file 2131558652.
     */
    @NonNull
    public static ImageTextRowBinding inflate(
            @NonNull final LayoutInflater inflater,
            @NonNull final ViewGroup root,
            final boolean attachToRoot
    ) {
        // Inflating with false keeps the inflated ConstraintLayout as the return value, while root
        // still supplies layout parameters.
        final View view = inflater.inflate(2131558652, root, false);
        // The view is added to root only on request, and always after inflation, so bind never
        // receives the parent.
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    /**
     * Bind method for 2131558652.
     *
     * @param rootView Root view of layout file, 2131558652.
     *
     * @return Newly bound binding class for 2131558652.
     */
    @NonNull
    public static ImageTextRowBinding bind(@NonNull final View rootView) {
        // If the view at this ID is not an ImageView, the assignment throws ClassCastException
        // instead of the NullPointerException below.
        final int iconImageId = 2131362453;
        final ImageView iconImage = ViewBindings.findChildViewById(rootView, iconImageId);
        // A missing view throws with the resource name. getResourceName itself throws
        // Resources.NotFoundException if the ID cannot be resolved.
        if (iconImage == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(iconImageId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int labelTextId = 2131362728;
        final TextView labelText = ViewBindings.findChildViewById(rootView, labelTextId);
        if (labelText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(labelTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // Throws ClassCastException if the root is not a ConstraintLayout.
        return new ImageTextRowBinding((ConstraintLayout) rootView, iconImage, labelText);
    }
}
