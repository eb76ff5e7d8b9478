/*
 * Binds a NestedScrollView-rooted screen that holds a back button, a divider, two guidelines, a
 * RecyclerView list and a title. inflate creates the tree and passes it to bind. bind resolves all
 * six views by id in a fixed order and, if any is absent, throws with the name of the first
 * missing one. Fields are final and set only by the private constructor that bind calls.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.sdk.R;

public final class NestedListBinding implements androidx.viewbinding.ViewBinding {
    /**
     * Returned by getRoot; bind's cast guarantees it is a NestedScrollView.
     */
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final ImageButton backButton;

    /**
     * Kept as a plain View because bind does not cast it, so any view class at this id is
     * accepted.
     */
    @NonNull
    public final View divider;

    /**
     * Both guidelines draw nothing but are required; removing either makes bind throw.
     */
    @NonNull
    public final Guideline guidelineStart;

    @NonNull
    public final Guideline guidelineEnd;

    @NonNull
    public final RecyclerView list;

    @NonNull
    public final TextView title;

    /**
     * Private, so every instance comes from bind with all six views non-null.
     */
    private NestedListBinding(@NonNull NestedScrollView rootView, @NonNull ImageButton backButton,
            @NonNull View divider, @NonNull Guideline guidelineStart, @NonNull Guideline guidelineEnd,
            @NonNull RecyclerView list, @NonNull TextView title) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.divider = divider;
        this.guidelineStart = guidelineStart;
        this.guidelineEnd = guidelineEnd;
        this.list = list;
        this.title = title;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static NestedListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is left to addView below, so the returned view is the layout's root rather
        // than the parent; parent must be non-null when attachToParent is true.
        View root = inflater.inflate(2131558603, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static NestedListBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        missingId: {
            id = 2131362037;
            ImageButton backButton = (ImageButton) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = 2131362100;
            // Here only presence is checked, unlike the typed lookups around it, which can also
            // fail with ClassCastException.
            View divider = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            id = 2131362207;
            Guideline guidelineStart = (Guideline) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (guidelineStart == null) {
                break missingId;
            }

            id = 2131362208;
            Guideline guidelineEnd = (Guideline) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (guidelineEnd == null) {
                break missingId;
            }

            // The list is cast to RecyclerView, so the view at this id must be one or a subclass.
            id = 2131362321;
            RecyclerView list = (RecyclerView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            // The title id is the only one here taken from the imported R class instead of a
            // literal.
            id = R.id.title;
            TextView title = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Reached only after all six lookups; a root that is not a NestedScrollView throws
            // ClassCastException.
            return new NestedListBinding((NestedScrollView) rootView, backButton, divider,
                    guidelineStart, guidelineEnd, list, title);
        }
        // id still names the failed lookup; getResourceName turns it into the readable name used
        // in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
