/*
 * Binds a tree with a LinearLayout root to a RecyclerView and a ProgressBar. inflate builds the
 * tree from a layout resource and passes it to bind. bind looks up the RecyclerView first and then
 * the ProgressBar, and throws for the first one missing. The holder only exposes the two views; it
 * does not configure the list or the progress bar.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class RecyclerListBinding2 implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RecyclerView recyclerList;

    @NonNull
    public final ProgressBar progressBar;

    private RecyclerListBinding2(@NonNull LinearLayout rootView,
            @NonNull RecyclerView recyclerList, @NonNull ProgressBar progressBar) {
        this.rootView = rootView;
        this.recyclerList = recyclerList;
        this.progressBar = progressBar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RecyclerListBinding2 inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only provides layout params at this point; the flag below controls attaching.
        View root = inflater.inflate(2131558632, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RecyclerListBinding2 bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress, so the throw below names the view that was
        // absent.
        int id;
        missingId: {
            // If this lookup fails, id is 2131362321 at the break and the ProgressBar is never
            // looked up.
            id = 2131362321;
            RecyclerView recyclerList = ViewBindings.findChildViewById(rootView, id);
            if (recyclerList == null) {
                break missingId;
            }

            id = 2131362560;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            // The cast throws ClassCastException unless the root is a LinearLayout.
            return new RecyclerListBinding2((LinearLayout) rootView, recyclerList, progressBar);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
