/*
 * Binds a LinearLayout root holding a card and an image. inflate creates the tree, and bind finds
 * both views by id, throwing a NullPointerException that names the first one absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.sdk.R;
import com.google.android.material.card.MaterialCardView;

public final class ImageCardBinding implements androidx.viewbinding.ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialCardView card;

    @NonNull
    public final ImageView image;

    private ImageCardBinding(@NonNull LinearLayout rootView, @NonNull MaterialCardView card,
            @NonNull ImageView image) {
        this.rootView = rootView;
        this.card = card;
        this.image = image;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ImageCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is left to addView below, so the returned view is the layout's root; parent
        // must be non-null when attachToParent is true.
        View root = inflater.inflate(2131558604, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ImageCardBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // The card is checked first, so if both views are missing, only the card's id is reported.
        missingId: {
            id = 2131362016;
            MaterialCardView card = (MaterialCardView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (card == null) {
                break missingId;
            }

            // This id comes from the imported R class rather than a literal, but it is looked up
            // in the same way.
            id = R.id.image;
            ImageView image = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            // A root that is not a LinearLayout throws ClassCastException at this cast.
            return new ImageCardBinding((LinearLayout) rootView, card, image);
        }
        // id holds the failed step's value here; getResourceName throws
        // Resources.NotFoundException if that id is not a known resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
