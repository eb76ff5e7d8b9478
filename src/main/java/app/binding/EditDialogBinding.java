/*
 * Binds a tree whose root is a ScrollView to an EditText, a TextInputLayout and three CheckBoxes.
 * inflate builds the tree from a layout resource and then calls bind. bind resolves the five
 * children by ID in order and throws for the first missing one. getRoot returns the narrower
 * ScrollView type, so callers can use scroll methods without a cast.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

public final class EditDialogBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final EditText input;

    @NonNull
    public final TextInputLayout inputLayout;

    @NonNull
    public final CheckBox checkFirst;

    @NonNull
    public final CheckBox checkSecond;

    @NonNull
    public final CheckBox checkThird;

    /**
     * The three CheckBox parameters share a type, so their order here and in the call from bind
     * must match or the fields would silently point at the wrong boxes.
     */
    private EditDialogBinding(@NonNull ScrollView rootView, @NonNull EditText input,
            @NonNull TextInputLayout inputLayout, @NonNull CheckBox checkFirst,
            @NonNull CheckBox checkSecond, @NonNull CheckBox checkThird) {
        this.rootView = rootView;
        this.input = input;
        this.inputLayout = inputLayout;
        this.checkFirst = checkFirst;
        this.checkSecond = checkSecond;
        this.checkThird = checkThird;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static EditDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the inflater only borrows parent for layout params; the flag
        // below decides whether to add the view.
        View root = inflater.inflate(2131558545, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static EditDialogBinding bind(@NonNull View rootView) {
        // Holds the ID being looked up at each step, so the throw after the block reports the one
        // that failed.
        int id;
        // The five IDs are checked in increasing order from 2131362074 to 2131362078. If, say, the
        // second CheckBox is absent, id is 2131362077 at the break.
        missingId: {
            id = 2131362074;
            EditText input = ViewBindings.findChildViewById(rootView, id);
            if (input == null) {
                break missingId;
            }

            id = 2131362075;
            TextInputLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
            if (inputLayout == null) {
                break missingId;
            }

            id = 2131362076;
            CheckBox checkFirst = ViewBindings.findChildViewById(rootView, id);
            if (checkFirst == null) {
                break missingId;
            }

            id = 2131362077;
            CheckBox checkSecond = ViewBindings.findChildViewById(rootView, id);
            if (checkSecond == null) {
                break missingId;
            }

            id = 2131362078;
            CheckBox checkThird = ViewBindings.findChildViewById(rootView, id);
            if (checkThird == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a ScrollView, even when all
            // five children were found.
            return new EditDialogBinding((ScrollView) rootView, input, inputLayout, checkFirst,
                    checkSecond, checkThird);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
