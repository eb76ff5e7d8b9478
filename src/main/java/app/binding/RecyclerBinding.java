/*
 * Binds a layout whose root is itself a RecyclerView, so getRoot and the recyclerView field refer
 * to the same object, and bind performs no child lookups.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerBinding implements androidx.viewbinding.ViewBinding {
    @NonNull
    private final RecyclerView rootView;

    @NonNull
    public final RecyclerView recyclerView;

    private RecyclerBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView recyclerView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }

    @Override
    @NonNull
    public RecyclerView getRoot() {
        return rootView;
    }

    @NonNull
    public static RecyclerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is left to addView below so the list itself is returned; parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(2131558645, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RecyclerBinding bind(@NonNull View rootView) {
        // Casting null would succeed and yield a binding that holds null, so the null is stopped
        // here.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The root view is itself the list.
        RecyclerView recyclerView = (RecyclerView) rootView;
        // The same object is passed twice; a root of any other class has already failed with
        // ClassCastException at the cast above.
        return new RecyclerBinding((RecyclerView) rootView, recyclerView);
    }
}
