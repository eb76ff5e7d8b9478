/*
 * Binds a LinearLayout row holding an ImageView and a TextView. Both inflate overloads end in
 * bind, which returns the binding only when both children are found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ImageTextBinding implements ViewBinding {
    public final ImageView iconView;
    private final LinearLayout root;
    public final TextView titleView;

    private ImageTextBinding(LinearLayout rootView, ImageView iconView, TextView titleView) {
        this.root = rootView;
        this.iconView = iconView;
        this.titleView = titleView;
    }

    @Override
    public LinearLayout getRoot() {
        return this.root;
    }

    /**
     * Convenience overload with no parent: the inflated root gets no parent-derived layout
     * parameters and is never attached.
     */
    public static ImageTextBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    /**
     * With attachToParent true and a null parent, the addView call below throws a
     * NullPointerException.
     */
    public static ImageTextBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View inflate = inflater.inflate(2131558496, parent, false);
        if (attachToParent) {
            parent.addView(inflate);
        }
        return bind(inflate);
    }

    public static ImageTextBinding bind(View rootView) {
        // The lookups below pass the literal ids, but i is set to the same value before each one,
        // so the thrown message still names whichever child was missing.
        int i = 2131361806;
        ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, 2131361806);
        if (imageView != null) {
            i = 2131361807;
            TextView textView = (TextView) ViewBindings.findChildViewById(rootView, 2131361807);
            if (textView != null) {
                return new ImageTextBinding((LinearLayout) rootView, imageView, textView);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
