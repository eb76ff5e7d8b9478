/*
 * Binds an AppBarLayout that wraps a single Toolbar. inflate builds it from a fixed layout and
 * calls bind, which throws a NullPointerException naming the toolbar id if that child is missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ToolbarBinding implements ViewBinding {
    private final AppBarLayout root;
    public final Toolbar toolbar;

    private ToolbarBinding(AppBarLayout rootView, Toolbar toolbar) {
        this.root = rootView;
        this.toolbar = toolbar;
    }

    @Override
    public AppBarLayout getRoot() {
        return this.root;
    }

    public static ToolbarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so bind gets the AppBarLayout itself; addView attaches it
        // afterwards only when asked.
        View view = inflater.inflate(2131558629, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ToolbarBinding bind(View rootView) {
        int i = 2131362792;
        Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, i);
        if (toolbar != null) {
            // The root cast requires an AppBarLayout; another root type throws ClassCastException.
            return new ToolbarBinding((AppBarLayout) rootView, toolbar);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
