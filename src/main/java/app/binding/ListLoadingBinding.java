/*
 * Binds a LinearLayout holding a RecyclerView and a ProgressBar. inflate builds it from a fixed
 * layout and passes it to bind, which checks the list first and the progress bar second.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ListLoadingBinding implements ViewBinding {
    public final ProgressBar progressBar;
    public final RecyclerView recyclerView;
    private final LinearLayout root;

    private ListLoadingBinding(LinearLayout rootView, RecyclerView recyclerView, ProgressBar progressBar) {
        this.root = rootView;
        this.recyclerView = recyclerView;
        this.progressBar = progressBar;
    }

    @Override
    public LinearLayout getRoot() {
        return this.root;
    }

    /**
     * Inflation never attaches by itself; addView does it only when asked, and with a null parent
     * that call throws.
     */
    public static ListLoadingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(2131558669, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ListLoadingBinding bind(View rootView) {
        // The first null lookup ends the chain, and i then still holds the id that failed, which
        // the exception message resolves to its resource name.
        int i = 2131362321;
        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, i);
        if (recyclerView != null) {
            i = 2131362560;
            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, i);
            if (progressBar != null) {
                return new ListLoadingBinding((LinearLayout) rootView, recyclerView, progressBar);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
