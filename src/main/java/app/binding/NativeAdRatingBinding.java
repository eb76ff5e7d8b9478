/*
 * Binds a LinearLayout-rooted native ad layout with a rating bar. It gives typed fields for the
 * headline, body, price and store texts, an icon image, a call-to-action button, a card view, two
 * barriers and the enclosing native ad view. inflate builds the tree and calls bind, which
 * resolves the eleven children in a fixed order and creates the binding only once all of them
 * exist. The first missing child ends the search, and its resource name goes into a
 * NullPointerException. The private constructor is reached only from bind, so every public field
 * is non-null on any instance.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.applovin.mediation.R;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class NativeAdRatingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bodyText;

  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final MaterialButton ctaButton;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final TextView headlineText;

  @NonNull
  public final NativeAdView nativeAdView;

  @NonNull
  public final TextView priceText;

  @NonNull
  public final Barrier priceBarrier;

  @NonNull
  public final RatingBar ratingBar;

  @NonNull
  public final Barrier ratingBarrier;

  @NonNull
  public final TextView storeText;

  private NativeAdRatingBinding(@NonNull LinearLayout rootView, @NonNull TextView bodyText,
      @NonNull MaterialCardView cardView, @NonNull MaterialButton ctaButton,
      @NonNull ImageView iconImage, @NonNull TextView headlineText,
      @NonNull NativeAdView nativeAdView, @NonNull TextView priceText,
      @NonNull Barrier priceBarrier, @NonNull RatingBar ratingBar, @NonNull Barrier ratingBarrier,
      @NonNull TextView storeText) {
    this.rootView = rootView;
    this.bodyText = bodyText;
    this.cardView = cardView;
    this.ctaButton = ctaButton;
    this.iconImage = iconImage;
    this.headlineText = headlineText;
    this.nativeAdView = nativeAdView;
    this.priceText = priceText;
    this.priceBarrier = priceBarrier;
    this.ratingBar = ratingBar;
    this.ratingBarrier = ratingBarrier;
    this.storeText = storeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NativeAdRatingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. When attachToParent is true it must be
    // non-null, since addView is then called on it.
    View root = inflater.inflate(2131558618, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NativeAdRatingBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = 2131361872;
      // NativeAdCardBinding looks up this same numeric id as its advertiser text. Each binding
      // searches only its own root, so the two layouts can both use it.
      TextView storeText = ViewBindings.findChildViewById(rootView, id);
      if (storeText == null) {
        break missingId;
      }

      id = 2131361869;
      NativeAdView nativeAdView = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdView == null) {
        break missingId;
      }

      id = 2131362016;
      MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      // The id is a constant from an imported library's R class. The layout must use that same id,
      // or this lookup breaks out and the exception names it.
      id = R.id.continue_button;
      MaterialButton ctaButton = ViewBindings.findChildViewById(rootView, id);
      if (ctaButton == null) {
        break missingId;
      }

      id = 2131362262;
      // Typed as Barrier, so a different view type under this id throws ClassCastException here
      // rather than the missing-view error.
      Barrier priceBarrier = ViewBindings.findChildViewById(rootView, id);
      if (priceBarrier == null) {
        break missingId;
      }

      id = 2131362618;
      TextView bodyText = ViewBindings.findChildViewById(rootView, id);
      if (bodyText == null) {
        break missingId;
      }

      id = 2131362621;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = 2131362624;
      // Example: if every view before this one is found but the rating bar is not, id holds this
      // value. The price, rating barrier and headline lookups are skipped, and the exception names
      // this id.
      RatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
        break missingId;
      }

      id = 2131362625;
      TextView priceText = ViewBindings.findChildViewById(rootView, id);
      if (priceText == null) {
        break missingId;
      }

      id = 2131362626;
      Barrier ratingBarrier = ViewBindings.findChildViewById(rootView, id);
      if (ratingBarrier == null) {
        break missingId;
      }

      id = 2131362627;
      TextView headlineText = ViewBindings.findChildViewById(rootView, id);
      if (headlineText == null) {
        break missingId;
      }

      // The argument order follows the constructor, not the lookup order. Check each argument
      // against the parameter names when editing either list.
      return new NativeAdRatingBinding((LinearLayout) rootView, bodyText, cardView, ctaButton,
          iconImage, headlineText, nativeAdView, priceText, priceBarrier, ratingBar, ratingBarrier,
          storeText);
    }
    // getResourceName turns the failing numeric id into its full resource name. An id unknown to
    // these resources would raise Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
