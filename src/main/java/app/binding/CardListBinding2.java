package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Binding class for layout file 2131558649.
 */
public final class CardListBinding2 implements ViewBinding {
    /**
     * The root view of this layout file.
     */
    @NonNull
    private final NestedScrollView rootView;

    /**
     * View found with ID 2131362016.
     */
    @NonNull
    public final MaterialCardView cardView;

    /**
     * View found with ID 2131362019.
     */
    @NonNull
    public final RecyclerView listView;

    /**
     * Only bind calls this constructor, after both views have been found.
     */
    private CardListBinding2(
            @NonNull final NestedScrollView rootView,
            @NonNull final MaterialCardView cardView,
            @NonNull final RecyclerView listView
    ) {
        this.rootView = rootView;
        this.cardView = cardView;
        this.listView = listView;
    }

    /**
     * Get method for the root view.
     *
     * @return rootView.
     */
    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflate method for 2131558649.
     *
     * @param inflater Inflater to use.
     *
     * @param root Parent view group used for layout parameters.
     *
     * @param attachToRoot Whether to add the inflated view to root.
     *
     * @return Newly inflated layout file 2131558649.
     */
    @NonNull
    public static CardListBinding2 inflate(
            @NonNull final LayoutInflater inflater,
            @NonNull final ViewGroup root,
            final boolean attachToRoot
    ) {
        // Inflating with false returns the NestedScrollView itself, which bind casts. With true,
        // root would be returned and the cast or the lookups could fail.
        final View view = inflater.inflate(2131558649, root, false);
        // Attaching here instead of in inflate keeps the returned view the layout's root.
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    /**
     * Bind method for 2131558649.
     *
     * @param rootView Root view of layout file, 2131558649.
     *
     * @return Newly bound binding class for 2131558649.
     */
    @NonNull
    public static CardListBinding2 bind(@NonNull final View rootView) {
        // The same ID value is bound as cardView in CardDetailBinding.
        final int cardViewId = 2131362016;
        final MaterialCardView cardView = ViewBindings.findChildViewById(rootView, cardViewId);
        if (cardView == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(cardViewId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // The search covers all descendants, so the list is found even when it is nested inside
        // the card.
        final int listViewId = 2131362019;
        final RecyclerView listView = ViewBindings.findChildViewById(rootView, listViewId);
        if (listView == null) {
            // Create error string to throw as part of NullPointerException.
            final String resourceName = rootView.getResources().getResourceName(listViewId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // Throws ClassCastException if the root is not a NestedScrollView.
        return new CardListBinding2((NestedScrollView) rootView, cardView, listView);
    }
}
