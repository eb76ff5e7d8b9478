/*
 * Binds a ScrollView-rooted screen holding a continue button, an icon and two labels. inflate
 * creates the tree and bind finds the four views by id. bind returns a binding only when all four
 * are present, and otherwise throws a NullPointerException naming the first one missing.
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

import com.applovin.mediation.R;
import com.google.android.material.button.MaterialButton;

public final class ContinueScreenBinding implements androidx.viewbinding.ViewBinding {
    /**
     * Exposed through getRoot; bind's cast ensures it is a ScrollView.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton continueButton;

    @NonNull
    public final TextView messageLabel;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final TextView footerLabel;

    /**
     * Only bind calls this, so each field is non-null for the binding's whole lifetime.
     */
    private ContinueScreenBinding(@NonNull ScrollView rootView,
            @NonNull MaterialButton continueButton, @NonNull TextView messageLabel,
            @NonNull ImageView icon, @NonNull TextView footerLabel) {
        this.rootView = rootView;
        this.continueButton = continueButton;
        this.messageLabel = messageLabel;
        this.icon = icon;
        this.footerLabel = footerLabel;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ContinueScreenBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is left to addView below, so the returned view is the layout's root; parent
        // must be non-null when attachToParent is true.
        View root = inflater.inflate(2131558429, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ContinueScreenBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        missingId: {
            // The button's id comes from the imported R class and is tried first, so if it and
            // later views are all absent, only the button's id reaches the message.
            id = R.id.continue_button;
            MaterialButton continueButton = (MaterialButton) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (continueButton == null) {
                break missingId;
            }

            id = 2131362331;
            TextView messageLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (messageLabel == null) {
                break missingId;
            }

            // An ImageView cast: a view of another class at this id throws ClassCastException
            // instead of being reported as missing.
            id = 2131362332;
            ImageView icon = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = 2131362827;
            TextView footerLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (footerLabel == null) {
                break missingId;
            }

            // Reached only after all four lookups; a root that is not a ScrollView throws
            // ClassCastException.
            return new ContinueScreenBinding((ScrollView) rootView, continueButton, messageLabel,
                    icon, footerLabel);
        }
        // id still holds the value from the failed step, and getResourceName converts it into the
        // resource's name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
