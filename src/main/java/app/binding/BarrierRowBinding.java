/*
 * Wraps one inflated row layout with a ConstraintLayout root and exposes its barrier, image button
 * and two text views as typed final fields. inflate builds the view tree from a fixed layout
 * resource and hands it to bind. bind looks up each child by id and returns a binding only when
 * all four exist; otherwise it throws.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class BarrierRowBinding implements ViewBinding {
    public final ImageButton actionButton;
    public final Barrier barrier;
    private final ConstraintLayout root;
    public final TextView subtitleView;
    public final TextView titleView;

    private BarrierRowBinding(ConstraintLayout rootView, Barrier barrier, ImageButton actionButton, TextView titleView, TextView subtitleView) {
        this.root = rootView;
        this.barrier = barrier;
        this.actionButton = actionButton;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.root;
    }

    /**
     * The inflater gets attachToRoot false so that bind always receives the inflated root itself.
     * parent still supplies layout parameters, and the optional attach is done afterwards by
     * addView, which needs a non-null parent.
     */
    public static BarrierRowBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(2131558658, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static BarrierRowBinding bind(View rootView) {
        // i tracks the id currently being looked up. The first null result skips to the throw,
        // whose message names that id through getResourceName.
        int i = 2131361978;
        Barrier barrier = (Barrier) ViewBindings.findChildViewById(rootView, i);
        if (barrier != null) {
            i = 2131362726;
            ImageButton imageButton = (ImageButton) ViewBindings.findChildViewById(rootView, i);
            if (imageButton != null) {
                i = 2131362727;
                TextView textView = (TextView) ViewBindings.findChildViewById(rootView, i);
                if (textView != null) {
                    i = 2131362728;
                    TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, i);
                    if (textView2 != null) {
                        return new BarrierRowBinding((ConstraintLayout) rootView, barrier, imageButton, textView, textView2);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
