/*
 * Binds a LinearLayout card for a native ad that holds a NativeAdView, a MaterialCardView, a
 * MaterialButton, an icon, a rating bar and three text views. inflate builds the tree from a fixed
 * layout resource and hands it to bind. bind looks up the eight children in a fixed order and
 * throws a NullPointerException naming the first missing id. The views reach the fields through
 * the constructor's parameter order, which differs from the lookup order.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.applovin.mediation.R;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class NativeAdCardBinding2 implements ViewBinding {
    public final TextView advertiserView;
    public final MaterialButton callToActionButton;
    public final MaterialCardView cardView;
    public final TextView headlineView;
    public final ImageView iconView;
    public final NativeAdView nativeAdView;
    public final TextView bodyView;
    public final RatingBar ratingBar;
    private final LinearLayout root;

    private NativeAdCardBinding2(LinearLayout rootView, TextView headlineView, NativeAdView nativeAdView, MaterialCardView cardView, MaterialButton callToActionButton, ImageView iconView, RatingBar ratingBar, TextView bodyView, TextView advertiserView) {
        this.root = rootView;
        this.headlineView = headlineView;
        this.nativeAdView = nativeAdView;
        this.cardView = cardView;
        this.callToActionButton = callToActionButton;
        this.iconView = iconView;
        this.ratingBar = ratingBar;
        this.bodyView = bodyView;
        this.advertiserView = advertiserView;
    }

    @Override
    public LinearLayout getRoot() {
        return this.root;
    }

    public static NativeAdCardBinding2 inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(2131558619, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static NativeAdCardBinding2 bind(View rootView) {
        // i tracks the id of the current lookup so the exception names the missing child. The text
        // view found here ends up in advertiserView.
        int i = 2131361872;
        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, i);
        if (textView != null) {
            i = 2131361869;
            NativeAdView nativeAdView = (NativeAdView) ViewBindings.findChildViewById(rootView, i);
            if (nativeAdView != null) {
                i = 2131362016;
                MaterialCardView materialCardView = (MaterialCardView) ViewBindings.findChildViewById(rootView, i);
                if (materialCardView != null) {
                    // This id comes from the imported R class rather than a literal number, so it
                    // resolves to whatever value that class defines in the build.
                    i = R.id.continue_button;
                    MaterialButton materialButton = (MaterialButton) ViewBindings.findChildViewById(rootView, i);
                    if (materialButton != null) {
                        // This id and the three after it are the same numbers ItemRatingBinding
                        // looks up for its icon, rating bar, date and price views, and the card id
                        // above matches its card.
                        i = 2131362621;
                        ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, i);
                        if (imageView != null) {
                            i = 2131362624;
                            RatingBar ratingBar = (RatingBar) ViewBindings.findChildViewById(rootView, i);
                            if (ratingBar != null) {
                                i = 2131362625;
                                TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, i);
                                if (textView2 != null) {
                                    i = 2131362627;
                                    TextView textView3 = (TextView) ViewBindings.findChildViewById(rootView, i);
                                    if (textView3 != null) {
                                        // The constructor takes the headline first, so the view
                                        // found last (textView3) fills headlineView, textView2
                                        // fills bodyView, and the first lookup's textView fills
                                        // advertiserView.
                                        return new NativeAdCardBinding2((LinearLayout) rootView, textView3, nativeAdView, materialCardView, materialButton, imageView, ratingBar, textView2, textView);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
