/*
 * Binds a tree with a ConstraintLayout root to fourteen required children: seven TextViews, five
 * MaterialButtons, one ImageView and one plain View. inflate builds the tree from a layout
 * resource, optionally adds it to parent and hands it to bind. bind then resolves each child by ID
 * in ascending ID order, stopping at the first one that is absent. The resulting holder exposes
 * every child as a final public field and the root through getRoot, so code using the dialog reads
 * these fields instead of calling findViewById itself.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

public final class DialogLayoutBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final MaterialButton button;

    /**
     * Typed only as View, so any widget with this ID satisfies the lookup and no cast can fail for
     * it.
     */
    @NonNull
    public final View divider;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final MaterialButton primaryButton;

    @NonNull
    public final MaterialButton secondaryButton;

    @NonNull
    public final TextView detailText;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final TextView caption;

    @NonNull
    public final TextView amountText;

    @NonNull
    public final MaterialButton editButton;

    @NonNull
    public final TextView noteText;

    @NonNull
    public final MaterialButton deleteButton;

    /**
     * Many parameters share the types TextView and MaterialButton, so the compiler cannot catch a
     * swapped argument in bind; the call there must keep this order.
     */
    private DialogLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull TextView titleText,
            @NonNull MaterialButton button, @NonNull View divider, @NonNull TextView subtitle,
            @NonNull MaterialButton primaryButton, @NonNull MaterialButton secondaryButton,
            @NonNull TextView detailText, @NonNull TextView statusText, @NonNull ImageView icon,
            @NonNull TextView caption, @NonNull TextView amountText,
            @NonNull MaterialButton editButton, @NonNull TextView noteText,
            @NonNull MaterialButton deleteButton) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.button = button;
        this.divider = divider;
        this.subtitle = subtitle;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.detailText = detailText;
        this.statusText = statusText;
        this.icon = icon;
        this.caption = caption;
        this.amountText = amountText;
        this.editButton = editButton;
        this.noteText = noteText;
        this.deleteButton = deleteButton;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Using parent only for layout params (attachToRoot false) keeps attaching under the
        // control of the flag below.
        View root = inflater.inflate(2131558631, parent, false);
        if (attachToParent) {
            // This throws if attachToParent is true while parent is null; the tree is attached
            // before bind, so it remains attached if bind fails.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogLayoutBinding bind(@NonNull View rootView) {
        // Reassigned before every lookup, so after any break it names the first child that was not
        // found.
        int id;
        // Each failed lookup breaks to the single throw after this block. For example, if every
        // view through detailText is found but statusText is not, id is 2131362556 when control
        // leaves, and that name is reported.
        missingId: {
            id = 2131362040;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = 2131362058;
            MaterialButton button = ViewBindings.findChildViewById(rootView, id);
            if (button == null) {
                break missingId;
            }

            id = 2131362097;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            // The same numeric ID is bound as a CustomAutoCompleteView in AutoCompleteBinding and
            // as a TextView in ImageTextBinding2. The lookup only searches this root's tree, so
            // those layouts do not interfere.
            id = 2131362298;
            TextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            id = 2131362389;
            MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
            if (primaryButton == null) {
                break missingId;
            }

            id = 2131362526;
            MaterialButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
            if (secondaryButton == null) {
                break missingId;
            }

            id = 2131362549;
            TextView detailText = ViewBindings.findChildViewById(rootView, id);
            if (detailText == null) {
                break missingId;
            }

            id = 2131362556;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = 2131362557;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = 2131362558;
            TextView caption = ViewBindings.findChildViewById(rootView, id);
            if (caption == null) {
                break missingId;
            }

            id = 2131362559;
            TextView amountText = ViewBindings.findChildViewById(rootView, id);
            if (amountText == null) {
                break missingId;
            }

            id = 2131362571;
            MaterialButton editButton = ViewBindings.findChildViewById(rootView, id);
            if (editButton == null) {
                break missingId;
            }

            id = 2131362572;
            TextView noteText = ViewBindings.findChildViewById(rootView, id);
            if (noteText == null) {
                break missingId;
            }

            id = 2131362631;
            MaterialButton deleteButton = ViewBindings.findChildViewById(rootView, id);
            if (deleteButton == null) {
                break missingId;
            }

            // Reached only when all fourteen lookups succeed. The cast throws ClassCastException
            // if the root is not a ConstraintLayout.
            return new DialogLayoutBinding((ConstraintLayout) rootView, titleText, button, divider,
                    subtitle, primaryButton, secondaryButton, detailText, statusText, icon, caption,
                    amountText, editButton, noteText, deleteButton);
        }
        // The message carries the resource name of the missing ID, resolved through the root's
        // Resources.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
