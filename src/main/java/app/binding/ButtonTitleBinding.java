/*
 * Holds the views of the button_title layout as fields. inflate builds the view tree and hands it
 * to bind, which finds the title and the button by id and throws if either is absent, so a
 * constructed binding has all three views set.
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

import com.google.android.material.button.MaterialButton;

import se.melroro.R;

/**
 * A title with a button beside it, under a LinearLayout root.
 */
public final class ButtonTitleBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final MaterialButton actionButton;

    private ButtonTitleBinding(@NonNull LinearLayout rootView, @NonNull TextView titleText,
            @NonNull MaterialButton actionButton) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.actionButton = actionButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The layout is inflated with attach set to false, so the returned view is the layout's own
     * root rather than the parent; it is added to the parent afterwards only when asked.
     */
    @NonNull
    public static ButtonTitleBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.button_title, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ButtonTitleBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup, so the exception below names whichever view was
        // missing first; the title is checked before the button.
        int id = R.id.title_text;
        TextView titleText = ViewBindings.findChildViewById(rootView, id);
        if (titleText != null) {
            id = R.id.action_button;
            MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton != null) {
                // This cast throws ClassCastException if the layout's root is not a LinearLayout.
                return new ButtonTitleBinding((LinearLayout) rootView, titleText, actionButton);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
