/*
 * Binds a LinearLayout item that holds a card, a menu button, an icon, a rating bar and four text
 * views. inflate creates the tree from a fixed layout resource and delegates to bind. bind looks
 * up the eight children one at a time in a fixed order and builds the binding only after all are
 * found. The first missing child stops the search and produces a NullPointerException naming its
 * id, so later children are not checked in that case.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemRatingBinding implements ViewBinding {
    public final ImageView iconView;
    public final MaterialCardView cardView;
    public final TextView bodyView;
    public final ImageButton menuButton;
    public final RatingBar ratingBar;
    private final LinearLayout root;
    public final TextView dateView;
    public final TextView priceView;
    public final TextView titleView;

    /**
     * The constructor takes the views in lookup order, not in field declaration order. A new field
     * must be added to both this list and the call in bind at the same position.
     */
    private ItemRatingBinding(LinearLayout rootView, MaterialCardView cardView, ImageButton menuButton, TextView titleView, ImageView iconView, TextView bodyView, RatingBar ratingBar, TextView dateView, TextView priceView) {
        this.root = rootView;
        this.cardView = cardView;
        this.menuButton = menuButton;
        this.titleView = titleView;
        this.iconView = iconView;
        this.bodyView = bodyView;
        this.ratingBar = ratingBar;
        this.dateView = dateView;
        this.priceView = priceView;
    }

    @Override
    public LinearLayout getRoot() {
        return this.root;
    }

    public static ItemRatingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false here so that bind receives the inflated root. Attaching, when
        // asked, is done afterwards by addView and needs a non-null parent.
        View view = inflater.inflate(2131558621, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ItemRatingBinding bind(View rootView) {
        // i is overwritten before each lookup. For example, if the card and menu button are found
        // but the title is null, i holds 2131362619 when the throw runs.
        int i = 2131362016;
        MaterialCardView cardView = (MaterialCardView) ViewBindings.findChildViewById(rootView, i);
        if (cardView != null) {
            i = 2131362617;
            ImageButton menuButton = (ImageButton) ViewBindings.findChildViewById(rootView, i);
            if (menuButton != null) {
                i = 2131362619;
                TextView titleView = (TextView) ViewBindings.findChildViewById(rootView, i);
                if (titleView != null) {
                    i = 2131362621;
                    ImageView iconView = (ImageView) ViewBindings.findChildViewById(rootView, i);
                    if (iconView != null) {
                        i = 2131362622;
                        TextView bodyView = (TextView) ViewBindings.findChildViewById(rootView, i);
                        if (bodyView != null) {
                            i = 2131362624;
                            RatingBar ratingBar = (RatingBar) ViewBindings.findChildViewById(rootView, i);
                            if (ratingBar != null) {
                                i = 2131362625;
                                TextView dateView = (TextView) ViewBindings.findChildViewById(rootView, i);
                                if (dateView != null) {
                                    i = 2131362627;
                                    TextView priceView = (TextView) ViewBindings.findChildViewById(rootView, i);
                                    if (priceView != null) {
                                        // The root cast requires the bound view to be a
                                        // LinearLayout; otherwise a ClassCastException escapes
                                        // instead of the missing-view error.
                                        return new ItemRatingBinding((LinearLayout) rootView, cardView, menuButton, titleView, iconView, bodyView, ratingBar, dateView, priceView);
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
