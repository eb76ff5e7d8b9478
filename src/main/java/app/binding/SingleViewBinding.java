/*
 * Wraps a view tree that has no required children. The root is exposed both through getRoot and
 * through container, and bind only checks the root for null before building the holder.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

public final class SingleViewBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    /**
     * The same object as rootView, because bind passes the root for both constructor arguments.
     */
    @NonNull
    public final View container;

    private SingleViewBinding(@NonNull View rootView, @NonNull View container) {
        this.rootView = rootView;
        this.container = container;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static SingleViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is used only for layout params; the flag below decides whether to add the view.
        View root = inflater.inflate(2131558544, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SingleViewBinding bind(@NonNull View rootView) {
        // bind throws a NullPointerException with the message rootView for a null root instead of
        // building a holder around null.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new SingleViewBinding(rootView, rootView);
    }
}
