package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.Guideline;

import se.melroro.misc.ZoomableScrollView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Binding class for a product detail layout whose root is a zoomable scroll view.
 */
public final class ProductDetailBinding implements ViewBinding {
    /**
     * The root view of this layout file.
     */
    @NonNull
    private final ZoomableScrollView rootView;

    /**
     * View found with ID 2131361975, not present in every layout variant.
     */
    @Nullable
    public final Barrier topBarrier;

    /**
     * View found with ID 2131361976, not present in every layout variant.
     */
    @Nullable
    public final Barrier bottomBarrier;

    /**
     * View found with ID 2131362017, not present in every layout variant.
     */
    @Nullable
    public final CardView photoCard;

    /**
     * View found with ID 2131362054, not present in every layout variant.
     */
    @Nullable
    public final ImageView photoImage;

    /**
     * View found with ID 2131362055, not present in every layout variant.
     */
    @Nullable
    public final TextView nameText;

    /**
     * View found with ID 2131362101, not present in every layout variant.
     */
    @Nullable
    public final View divider;

    /**
     * View found with ID 2131362203.
     */
    @NonNull
    public final Guideline startGuideline;

    /**
     * View found with ID 2131362204.
     */
    @NonNull
    public final Guideline endGuideline;

    /**
     * View found with ID 2131362205, not present in every layout variant.
     */
    @Nullable
    public final Guideline centerGuideline;

    /**
     * View found with ID 2131362530, not present in every layout variant.
     */
    @Nullable
    public final ImageView iconImage;

    /**
     * View found with ID 2131362531, not present in every layout variant.
     */
    @Nullable
    public final TextView subtitleText;

    /**
     * View found with ID 2131362586.
     */
    @NonNull
    public final TextView priceText;

    /**
     * View found with ID 2131362587.
     */
    @NonNull
    public final TextView oldPriceText;

    /**
     * View found with ID 2131362589.
     */
    @NonNull
    public final TextView discountText;

    /**
     * View found with ID 2131362590, not present in every layout variant.
     */
    @Nullable
    public final TextView unitText;

    /**
     * View found with ID 2131362594.
     */
    @NonNull
    public final ImageView badgeImage;

    /**
     * View found with ID 2131362596.
     */
    @NonNull
    public final TextView ratingLabel;

    /**
     * View found with ID 2131362597.
     */
    @NonNull
    public final TextView stockText;

    /**
     * View found with ID 2131362598.
     */
    @NonNull
    public final TextView infoText1;

    /**
     * View found with ID 2131362599.
     */
    @NonNull
    public final TextView infoText2;

    /**
     * View found with ID 2131362600.
     */
    @NonNull
    public final TextView infoText3;

    /**
     * View found with ID 2131362601.
     */
    @NonNull
    public final TextView infoText4;

    /**
     * View found with ID 2131362602.
     */
    @NonNull
    public final RatingBar ratingBar;

    /**
     * View found with ID 2131362603.
     */
    @NonNull
    public final TextView reviewCountText;

    /**
     * View found with ID 2131362605.
     */
    @NonNull
    public final TextView reviewText;

    /**
     * View found with ID 2131362606, not present in every layout variant.
     */
    @Nullable
    public final TextView shippingText;

    /**
     * View found with ID 2131362616.
     */
    @NonNull
    public final TextView deliveryText;

    /**
     * The root view itself, exposed as a field.
     */
    @NonNull
    public final ZoomableScrollView scrollView;

    /**
     * The nullable parameters may be null when the current layout variant lacks that view. The
     * non-null ones have already been checked by bind.
     */
    private ProductDetailBinding(
            @NonNull final ZoomableScrollView rootView,
            @Nullable final Barrier topBarrier,
            @Nullable final Barrier bottomBarrier,
            @Nullable final CardView photoCard,
            @Nullable final ImageView photoImage,
            @Nullable final TextView nameText,
            @Nullable final View divider,
            @NonNull final Guideline startGuideline,
            @NonNull final Guideline endGuideline,
            @Nullable final Guideline centerGuideline,
            @Nullable final ImageView iconImage,
            @Nullable final TextView subtitleText,
            @NonNull final TextView priceText,
            @NonNull final TextView oldPriceText,
            @NonNull final TextView discountText,
            @Nullable final TextView unitText,
            @NonNull final ImageView badgeImage,
            @NonNull final TextView ratingLabel,
            @NonNull final TextView stockText,
            @NonNull final TextView infoText1,
            @NonNull final TextView infoText2,
            @NonNull final TextView infoText3,
            @NonNull final TextView infoText4,
            @NonNull final RatingBar ratingBar,
            @NonNull final TextView reviewCountText,
            @NonNull final TextView reviewText,
            @Nullable final TextView shippingText,
            @NonNull final TextView deliveryText,
            @NonNull final ZoomableScrollView scrollView
    ) {
        // rootView and scrollView always receive the same object from bind.
        this.rootView = rootView;
        this.topBarrier = topBarrier;
        this.bottomBarrier = bottomBarrier;
        this.photoCard = photoCard;
        this.photoImage = photoImage;
        this.nameText = nameText;
        this.divider = divider;
        this.startGuideline = startGuideline;
        this.endGuideline = endGuideline;
        this.centerGuideline = centerGuideline;
        this.iconImage = iconImage;
        this.subtitleText = subtitleText;
        this.priceText = priceText;
        this.oldPriceText = oldPriceText;
        this.discountText = discountText;
        this.unitText = unitText;
        this.badgeImage = badgeImage;
        this.ratingLabel = ratingLabel;
        this.stockText = stockText;
        this.infoText1 = infoText1;
        this.infoText2 = infoText2;
        this.infoText3 = infoText3;
        this.infoText4 = infoText4;
        this.ratingBar = ratingBar;
        this.reviewCountText = reviewCountText;
        this.reviewText = reviewText;
        this.shippingText = shippingText;
        this.deliveryText = deliveryText;
        // scrollView exposes the root under a field name. It is the same object that getRoot
        // returns.
        this.scrollView = scrollView;
    }

    /**
     * Get method for the root view.
     *
     * @return rootView.
     */
    @Override
    @NonNull
    public ZoomableScrollView getRoot() {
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
    public static ProductDetailBinding bind(@NonNull final View rootView) {
        // Optional views are looked up without a null check.
        final int topBarrierId = 2131361975;
        // This class has no inflate method, so callers inflate the layout themselves and pass its
        // root. A null result for an optional view means the inflated variant lacks it, and
        // callers must check before use.
        final Barrier topBarrier = ViewBindings.findChildViewById(rootView, topBarrierId);

        final int bottomBarrierId = 2131361976;
        final Barrier bottomBarrier = ViewBindings.findChildViewById(rootView, bottomBarrierId);

        final int photoCardId = 2131362017;
        final CardView photoCard = ViewBindings.findChildViewById(rootView, photoCardId);

        final int photoImageId = 2131362054;
        final ImageView photoImage = ViewBindings.findChildViewById(rootView, photoImageId);

        final int nameTextId = 2131362055;
        final TextView nameText = ViewBindings.findChildViewById(rootView, nameTextId);

        final int dividerId = 2131362101;
        // The same ID value is a required divider in FormRowBinding but optional here.
        final View divider = ViewBindings.findChildViewById(rootView, dividerId);

        // Both the start and end guidelines are required in every variant. A root without either
        // fails binding here, before any later view is checked.
        final int startGuidelineId = 2131362203;
        final Guideline startGuideline = ViewBindings.findChildViewById(rootView, startGuidelineId);
        if (startGuideline == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(startGuidelineId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int endGuidelineId = 2131362204;
        final Guideline endGuideline = ViewBindings.findChildViewById(rootView, endGuidelineId);
        if (endGuideline == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(endGuidelineId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // Unlike the start and end guidelines, the center guideline may be absent and is left
        // null.
        final int centerGuidelineId = 2131362205;
        final Guideline centerGuideline = ViewBindings.findChildViewById(rootView, centerGuidelineId);

        final int iconImageId = 2131362530;
        final ImageView iconImage = ViewBindings.findChildViewById(rootView, iconImageId);

        final int subtitleTextId = 2131362531;
        final TextView subtitleText = ViewBindings.findChildViewById(rootView, subtitleTextId);

        // The price, old price and discount views are required even though the photo and name
        // views around them are optional.
        final int priceTextId = 2131362586;
        final TextView priceText = ViewBindings.findChildViewById(rootView, priceTextId);
        if (priceText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(priceTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int oldPriceTextId = 2131362587;
        final TextView oldPriceText = ViewBindings.findChildViewById(rootView, oldPriceTextId);
        if (oldPriceText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(oldPriceTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int discountTextId = 2131362589;
        final TextView discountText = ViewBindings.findChildViewById(rootView, discountTextId);
        if (discountText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(discountTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // unitText is optional even though it sits among required views. Lookups follow ID order
        // rather than grouping required and optional views.
        final int unitTextId = 2131362590;
        final TextView unitText = ViewBindings.findChildViewById(rootView, unitTextId);

        final int badgeImageId = 2131362594;
        final ImageView badgeImage = ViewBindings.findChildViewById(rootView, badgeImageId);
        // The badge image is required, while iconImage and photoImage may be null.
        if (badgeImage == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(badgeImageId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int ratingLabelId = 2131362596;
        final TextView ratingLabel = ViewBindings.findChildViewById(rootView, ratingLabelId);
        if (ratingLabel == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(ratingLabelId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int stockTextId = 2131362597;
        final TextView stockText = ViewBindings.findChildViewById(rootView, stockTextId);
        if (stockText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(stockTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int infoText1Id = 2131362598;
        final TextView infoText1 = ViewBindings.findChildViewById(rootView, infoText1Id);
        if (infoText1 == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(infoText1Id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int infoText2Id = 2131362599;
        final TextView infoText2 = ViewBindings.findChildViewById(rootView, infoText2Id);
        if (infoText2 == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(infoText2Id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int infoText3Id = 2131362600;
        final TextView infoText3 = ViewBindings.findChildViewById(rootView, infoText3Id);
        if (infoText3 == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(infoText3Id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int infoText4Id = 2131362601;
        final TextView infoText4 = ViewBindings.findChildViewById(rootView, infoText4Id);
        if (infoText4 == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(infoText4Id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int ratingBarId = 2131362602;
        // If the view at this ID is not a RatingBar, the assignment throws ClassCastException
        // before the null check.
        final RatingBar ratingBar = ViewBindings.findChildViewById(rootView, ratingBarId);
        if (ratingBar == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(ratingBarId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int reviewCountTextId = 2131362603;
        final TextView reviewCountText = ViewBindings.findChildViewById(rootView, reviewCountTextId);
        if (reviewCountText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(reviewCountTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        final int reviewTextId = 2131362605;
        final TextView reviewText = ViewBindings.findChildViewById(rootView, reviewTextId);
        if (reviewText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(reviewTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // shippingText is optional, so a missing view leaves it null, while deliveryText below
        // must be present.
        final int shippingTextId = 2131362606;
        final TextView shippingText = ViewBindings.findChildViewById(rootView, shippingTextId);

        final int deliveryTextId = 2131362616;
        final TextView deliveryText = ViewBindings.findChildViewById(rootView, deliveryTextId);
        if (deliveryText == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(deliveryTextId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // The root is cast once and passed as both rootView and scrollView, so the two always
        // refer to the same object. The cast throws ClassCastException if the root is not a
        // ZoomableScrollView, and it runs only after every required view has been found.
        final ZoomableScrollView scrollView = (ZoomableScrollView) rootView;
        // Arguments must follow the constructor's parameter order exactly. Many neighbouring
        // parameters are TextViews or ImageViews, so a misplaced argument would compile but bind
        // the wrong view.
        return new ProductDetailBinding(scrollView, topBarrier, bottomBarrier, photoCard,
                photoImage, nameText, divider, startGuideline, endGuideline, centerGuideline, iconImage, subtitleText,
                priceText, oldPriceText, discountText, unitText, badgeImage, ratingLabel, stockText, infoText1,
                infoText2, infoText3, infoText4, ratingBar, reviewCountText, reviewText, shippingText, deliveryText,
                scrollView);
    }
}
