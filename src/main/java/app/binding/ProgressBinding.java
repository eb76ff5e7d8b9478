/*
 * Wraps the progress_row layout. With no child views to look up there is no bind method, and
 * inflate builds the binding straight from the inflated root.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import se.melroro.R;

/**
 * A loading row: a progress bar under a FrameLayout root, with nothing to bind.
 */
public final class ProgressBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    private ProgressBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ProgressBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached, so root is the layout's own top view; attaching is done by hand
        // below.
        View root = inflater.inflate(R.layout.progress_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The layout's root must be a FrameLayout, or this cast throws ClassCastException.
        return new ProgressBinding((FrameLayout) root);
    }
}
