/*
 * A bottom sheet behavior that can be frozen. While locked is true, each touch and nested scroll
 * override returns false or skips the superclass, so the sheet ignores drags, scrolls and flings
 * from its content. While locked is false, every call passes straight to BottomSheetBehavior.
 */
package se.melroro.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private boolean locked = false;

    /**
     * The no-argument form creates the behavior in code. The Context and AttributeSet form lets a
     * layout attach the behavior by class name.
     */
    public LockableBottomSheetBehavior() {
    }

    public LockableBottomSheetBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final V child, final View directTargetChild, final View target, final int axes) {
        // Returning false refuses the nested scroll, so CoordinatorLayout does not route that
        // gesture's later nested scroll calls to this behavior.
        return !locked && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes);
    }

    @Override
    public boolean onInterceptTouchEvent(final CoordinatorLayout parent, final V child, final MotionEvent event) {
        return !locked && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(final CoordinatorLayout parent, final V child, final MotionEvent event) {
        return !locked && super.onTouchEvent(parent, child, event);
    }

    @Override
    public void onNestedPreScroll(final CoordinatorLayout coordinatorLayout, final V child, final View target, final int dx, final int dy, final int[] consumed) {
        // Leaving consumed untouched reports zero consumption, so the scrolling child keeps the
        // full dx and dy.
        if (!locked) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        }
    }

    @Override
    public boolean onNestedPreFling(final CoordinatorLayout coordinatorLayout, final V child, final View target, final float velocityX, final float velocityY) {
        return !locked && super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }

    @Override
    public void onStopNestedScroll(final CoordinatorLayout coordinatorLayout, final V child, final View target) {
        if (!locked) {
            super.onStopNestedScroll(coordinatorLayout, child, target);
        }
    }
}
