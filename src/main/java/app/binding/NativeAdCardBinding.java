/*
 * Binds a LinearLayout-rooted native ad layout, giving typed access to its advertiser, body and
 * headline texts, a call-to-action button, a media view, a card view and the enclosing native ad
 * view. inflate builds the tree and calls bind. bind resolves the seven children in a fixed order
 * and constructs the binding only when all of them exist; otherwise it throws naming the first
 * missing id. Lookup order and constructor argument order differ, so each value is matched to its
 * field by name at the constructor call.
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

import com.applovin.mediation.R;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class NativeAdCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView advertiserText;

  @NonNull
  public final TextView bodyText;

  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final MaterialButton ctaButton;

  @NonNull
  public final TextView headlineText;

  @NonNull
  public final MediaView mediaView;

  @NonNull
  public final NativeAdView nativeAdView;

  private NativeAdCardBinding(@NonNull LinearLayout rootView, @NonNull TextView advertiserText,
      @NonNull TextView bodyText, @NonNull MaterialCardView cardView,
      @NonNull MaterialButton ctaButton, @NonNull TextView headlineText,
      @NonNull MediaView mediaView, @NonNull NativeAdView nativeAdView) {
    this.rootView = rootView;
    this.advertiserText = advertiserText;
    this.bodyText = bodyText;
    this.cardView = cardView;
    this.ctaButton = ctaButton;
    this.headlineText = headlineText;
    this.mediaView = mediaView;
    this.nativeAdView = nativeAdView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NativeAdCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent without attaching lets it supply layout params. If attachToParent is
    // true, the parent must be non-null for addView.
    View root = inflater.inflate(2131558617, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NativeAdCardBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = 2131361872;
      TextView advertiserText = ViewBindings.findChildViewById(rootView, id);
      if (advertiserText == null) {
        break missingId;
      }

      id = 2131361869;
      // The native ad view is found as a descendant of the root, not as the root itself. The later
      // ids are still searched from the root, not from inside this view.
      NativeAdView nativeAdView = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdView == null) {
        break missingId;
      }

      id = 2131362016;
      MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      // This id is a constant from an imported library's R class rather than a numeric literal. It
      // must equal the id used in the layout, or this lookup fails and the exception names it.
      id = R.id.continue_button;
      MaterialButton ctaButton = ViewBindings.findChildViewById(rootView, id);
      if (ctaButton == null) {
        break missingId;
      }

      id = 2131362618;
      TextView bodyText = ViewBindings.findChildViewById(rootView, id);
      if (bodyText == null) {
        break missingId;
      }

      id = 2131362623;
      // Typed as MediaView; a view of another type under this id fails with ClassCastException at
      // this assignment.
      MediaView mediaView = ViewBindings.findChildViewById(rootView, id);
      if (mediaView == null) {
        break missingId;
      }

      id = 2131362627;
      TextView headlineText = ViewBindings.findChildViewById(rootView, id);
      if (headlineText == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed. The cast requires the root to be a
      // LinearLayout.
      return new NativeAdCardBinding((LinearLayout) rootView, advertiserText, bodyText, cardView,
          ctaButton, headlineText, mediaView, nativeAdView);
    }
    // The exception names the id that ended the block; any ids after it were never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
