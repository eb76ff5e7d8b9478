/*
 * Wraps a view tree rooted at a ScrollView and gives callers typed references to six required
 * child views, so they need no lookups of their own. inflate builds the tree from a layout
 * resource, adds it to a parent if asked, and hands it to bind. bind resolves each child by id in
 * a fixed sequence and either returns a binding or throws with the name of the first view it could
 * not find. All fields are final and set once by the private constructor, which only bind calls.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

import com.applovin.mediation.R;
import com.google.android.material.button.MaterialButton;

public final class BackHeaderBinding implements androidx.viewbinding.ViewBinding {
    /**
     * Returned by getRoot as a ScrollView; bind's cast guarantees that type, so callers may rely
     * on it.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final AppCompatImageButton backButton;

    @NonNull
    public final MaterialButton primaryButton;

    @NonNull
    public final MaterialButton secondaryButton;

    @NonNull
    public final TextView labelOne;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final TextView titleText;

    /**
     * Private, so every instance has passed bind's checks and each argument is known to be
     * non-null.
     */
    private BackHeaderBinding(@NonNull ScrollView rootView,
            @NonNull AppCompatImageButton backButton, @NonNull MaterialButton primaryButton,
            @NonNull MaterialButton secondaryButton, @NonNull TextView labelOne,
            @NonNull ImageView icon, @NonNull TextView titleText) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.labelOne = labelOne;
        this.icon = icon;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static BackHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflate call is told not to attach, so it returns the layout's own root rather than
        // the parent, while a non-null parent still supplies layout parameters; attaching happens
        // just below.
        View root = inflater.inflate(2131558430, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BackHeaderBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        missingId: {
            // The first id comes from the imported R class and the rest are literals; all are
            // matched against the inflated tree the same way.
            id = R.id.back_button;
            AppCompatImageButton backButton = (AppCompatImageButton) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = 2131362135;
            MaterialButton primaryButton = (MaterialButton) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (primaryButton == null) {
                break missingId;
            }

            id = 2131362193;
            MaterialButton secondaryButton = (MaterialButton) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (secondaryButton == null) {
                break missingId;
            }

            id = 2131362309;
            TextView labelOne = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (labelOne == null) {
                break missingId;
            }

            id = 2131362332;
            ImageView icon = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = 2131362827;
            TextView titleText = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            // Reached only when all six lookups succeeded; if rootView is not a ScrollView this
            // cast throws ClassCastException.
            return new BackHeaderBinding((ScrollView) rootView, backButton, primaryButton,
                    secondaryButton, labelOne, icon, titleText);
        }
        // id still holds the value of the failed lookup; getResourceName turns it into a readable
        // name, and throws Resources.NotFoundException if the id is unknown.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
