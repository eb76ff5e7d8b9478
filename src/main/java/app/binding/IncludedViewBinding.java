/*
 * Wraps a view tree that has no required children. Both getRoot and container return the same root
 * view, and bind performs no lookups. It is also used by HeaderBinding to wrap an included child
 * that it has already located.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

public final class IncludedViewBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    /**
     * Always the same object as rootView, because bind passes the root for both arguments.
     */
    @NonNull
    public final View container;

    private IncludedViewBinding(@NonNull View rootView, @NonNull View container) {
        this.rootView = rootView;
        this.container = container;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static IncludedViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout params here; attaching is decided by the flag.
        View root = inflater.inflate(2131558549, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static IncludedViewBinding bind(@NonNull View rootView) {
        // bind throws a NullPointerException with the message rootView for a null root instead of
        // building a holder around null.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new IncludedViewBinding(rootView, rootView);
    }
}
