package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Binding class for layout file 2131558612.
 */
public final class CardDetailBinding implements ViewBinding {
    /**
     * The root view of this layout file.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * View found with ID 2131362016.
     */
    @NonNull
    public final MaterialCardView cardView;

    /**
     * View found with ID 2131362573.
     */
    @NonNull
    public final ImageButton menuButton;

    /**
     * View found with ID 2131362577.
     */
    @NonNull
    public final TextView titleText;

    /**
     * View found with ID 2131362581.
     */
    @NonNull
    public final ImageView thumbnailImage;

    /**
     * View found with ID 2131362582.
     */
    @NonNull
    public final TextView subtitleText;

    /**
     * View found with ID 2131362583.
     */
    @NonNull
    public final TextView priceText;

    /**
     * View found with ID 2131362584.
     */
    @NonNull
    public final TextView quantityText;

    /**
     * View found with ID 2131362585.
     */
    @NonNull
    public final TextView totalText;

    /**
     * The constructor is private, so a CardDetailBinding always holds all nine views, already
     * checked for null by bind.
     */
    private CardDetailBinding(
            @NonNull final LinearLayout rootView,
            @NonNull final MaterialCardView cardView,
            @NonNull final ImageButton menuButton,
            @NonNull final TextView titleText,
            @NonNull final ImageView thumbnailImage,
            @NonNull final TextView subtitleText,
            @NonNull final TextView priceText,
            @NonNull final TextView quantityText,
            @NonNull final TextView totalText
    ) {
        this.rootView = rootView;
        this.cardView = cardView;
        this.menuButton = menuButton;
        this.titleText = titleText;
        this.thumbnailImage = thumbnailImage;
        this.subtitleText = subtitleText;
        this.priceText = priceText;
        this.quantityText = quantityText;
        this.totalText = totalText;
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
     * Inflate method for 2131558612.
     *
     * @param inflater Inflater to use.
     *
     * @param root Parent view group used for layout parameters.
     *
     * @param attachToRoot Whether to add the inflated view to root.
     *
     * @return Newly inflated layout file 2131558612.
     */
    @NonNull
    public static CardDetailBinding inflate(
            @NonNull final LayoutInflater inflater,
            @NonNull final ViewGroup root,
            final boolean attachToRoot
    ) {
        // Passing false returns the inflated LinearLayout instead of root, so bind searches the
        // layout's own tree.
        final View view = inflater.inflate(2131558612, root, false);
        // Attaching after inflation gives the same result as inflating with true but keeps the
        // returned view the layout root.
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    /**
     * Bind method for 2131558612.
     *
     * @param rootView Root view of layout file, 2131558612.
     *
     * @return Newly bound binding class for 2131558612.
     */
    @NonNull
    public static CardDetailBinding bind(@NonNull final View rootView) {
        // The same ID value is bound as cardView in CardListBinding. Only the view's presence and
        // class in this tree matter.
        final int cardViewId = 2131362016;
        final MaterialCardView cardView = ViewBindings.findChildViewById(rootView, cardViewId);
        // The first missing view throws and stops binding, so only one missing ID is reported per
        // call.
        if (cardView == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(cardViewId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // A view of a different class at this ID makes the assignment throw ClassCastException
        // before the null check runs.
        final int menuButtonId = 2131362573;
        final ImageButton menuButton = ViewBindings.findChildViewById(rootView, menuButtonId);
        if (menuButton == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(menuButtonId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int titleTextId = 2131362577;
        final TextView titleText = ViewBindings.findChildViewById(rootView, titleTextId);
        if (titleText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(titleTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // The thumbnail is required here. Its absence fails binding instead of leaving the field
        // null.
        final int thumbnailImageId = 2131362581;
        final ImageView thumbnailImage = ViewBindings.findChildViewById(rootView, thumbnailImageId);
        if (thumbnailImage == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(thumbnailImageId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int subtitleTextId = 2131362582;
        final TextView subtitleText = ViewBindings.findChildViewById(rootView, subtitleTextId);
        if (subtitleText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(subtitleTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int priceTextId = 2131362583;
        final TextView priceText = ViewBindings.findChildViewById(rootView, priceTextId);
        if (priceText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(priceTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int quantityTextId = 2131362584;
        final TextView quantityText = ViewBindings.findChildViewById(rootView, quantityTextId);
        if (quantityText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(quantityTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int totalTextId = 2131362585;
        final TextView totalText = ViewBindings.findChildViewById(rootView, totalTextId);
        if (totalText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(totalTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // The cast runs last and throws ClassCastException if the root is not a LinearLayout.
        // Arguments must follow the constructor's parameter order, and several adjacent ones are
        // TextViews, so a swap would still compile.
        return new CardDetailBinding((LinearLayout) rootView, cardView, menuButton, titleText, thumbnailImage,
                subtitleText, priceText, quantityText, totalText);
    }
}
