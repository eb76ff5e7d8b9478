/*
 * Binds a layout whose root is a HorizontalScrollView holding a ChipGroup. inflate builds it from
 * a fixed layout and calls bind, which looks up only the chip group and throws if it is missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.google.android.material.chip.ChipGroup;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ChipScrollBinding implements ViewBinding {
    public final ChipGroup chipGroup;
    private final HorizontalScrollView root;
    public final HorizontalScrollView scrollView;

    private ChipScrollBinding(HorizontalScrollView rootView, ChipGroup chipGroup, HorizontalScrollView scrollView) {
        this.root = rootView;
        this.chipGroup = chipGroup;
        this.scrollView = scrollView;
    }

    @Override
    public HorizontalScrollView getRoot() {
        return this.root;
    }

    public static ChipScrollBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(2131558630, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ChipScrollBinding bind(View rootView) {
        // Only one child is looked up, so the error message can only ever name this id.
        int i = 2131362161;
        ChipGroup chipGroup = (ChipGroup) ViewBindings.findChildViewById(rootView, i);
        if (chipGroup != null) {
            // The root view is also exposed as the scroll view
            HorizontalScrollView horizontalScrollView = (HorizontalScrollView) rootView;
            // Passing the same cast object twice makes root and scrollView the same instance, so
            // getRoot() and scrollView are interchangeable. A root of any other type fails at the
            // cast with ClassCastException before construction.
            return new ChipScrollBinding(horizontalScrollView, chipGroup, horizontalScrollView);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
