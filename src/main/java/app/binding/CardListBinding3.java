/*
 * Binds a layout whose root is a RelativeLayout and exposes a MaterialCardView and a ListView.
 * inflate creates the tree from a fixed layout and delegates to bind, which fails fast with a
 * NullPointerException naming the first missing child id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CardListBinding3 implements ViewBinding {
    public final MaterialCardView cardView;
    public final ListView listView;
    private final RelativeLayout root;

    private CardListBinding3(RelativeLayout rootView, MaterialCardView cardView, ListView listView) {
        this.root = rootView;
        this.cardView = cardView;
        this.listView = listView;
    }

    @Override
    public RelativeLayout getRoot() {
        return this.root;
    }

    public static CardListBinding3 inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(2131558494, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static CardListBinding3 bind(View rootView) {
        int i = 2131362316;
        MaterialCardView materialCardView = (MaterialCardView) ViewBindings.findChildViewById(rootView, i);
        if (materialCardView != null) {
            // The list is found under the platform id android.R.id.list rather than an app-defined
            // number, so the layout must declare that id for the lookup to succeed.
            i = android.R.id.list;
            ListView listView = (ListView) ViewBindings.findChildViewById(rootView, i);
            if (listView != null) {
                // Casting the root fails with ClassCastException if the bound view is not a
                // RelativeLayout.
                return new CardListBinding3((RelativeLayout) rootView, materialCardView, listView);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
