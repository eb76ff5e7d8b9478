/*
 * Binds a form with a ScrollView root holding an EditText, a SwitchCompat and an ImageButton.
 * inflate builds it from a fixed layout and delegates to bind, which finds the three children in
 * that order and throws a NullPointerException naming the first one missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

import androidx.appcompat.widget.SwitchCompat;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class SettingsFormBinding implements ViewBinding {
    public final ImageButton clearButton;
    public final EditText inputText;
    private final ScrollView root;
    public final SwitchCompat toggleSwitch;

    private SettingsFormBinding(ScrollView rootView, EditText inputText, SwitchCompat toggleSwitch, ImageButton clearButton) {
        this.root = rootView;
        this.inputText = inputText;
        this.toggleSwitch = toggleSwitch;
        this.clearButton = clearButton;
    }

    @Override
    public ScrollView getRoot() {
        return this.root;
    }

    public static SettingsFormBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches the view; addView does so afterwards when attachToParent is
        // true, which needs a non-null parent.
        View view = inflater.inflate(2131558493, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static SettingsFormBinding bind(View rootView) {
        // i follows the lookup chain. For example, if the EditText is found but the switch is not,
        // i is 2131362554 and the message names that resource.
        int i = 2131362426;
        EditText editText = (EditText) ViewBindings.findChildViewById(rootView, i);
        if (editText != null) {
            i = 2131362554;
            SwitchCompat switchCompat = (SwitchCompat) ViewBindings.findChildViewById(rootView, i);
            if (switchCompat != null) {
                i = 2131362555;
                ImageButton imageButton = (ImageButton) ViewBindings.findChildViewById(rootView, i);
                if (imageButton != null) {
                    // The root cast fails with ClassCastException if the view is not a ScrollView.
                    return new SettingsFormBinding((ScrollView) rootView, editText, switchCompat, imageButton);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
