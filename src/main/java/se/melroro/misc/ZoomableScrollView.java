/*
 * A scroll view with pinch zoom. The ScaleGestureDetector, fed from onTouchEvent, reports gestures
 * to ScaleListener. When zoom is enabled, ScaleListener multiplies the scale factor and calls
 * setScaleFactor, which clamps it and walks every child tree. Each TextView found has its text
 * size and top padding scaled by the ratio of the new factor to the old. The view also tracks
 * flings, and a ZoomListener hears when a fling ends, when the scale changes and when a pinch is
 * blocked.
 */
package se.melroro.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

public class ZoomableScrollView extends ScrollView {
    private ScaleGestureDetector scaleDetector;
    /**
     * The current total zoom, which setScaleFactor keeps between 0.5 and 2.
     */
    private float scaleFactor = 1.f;
    private boolean zoomEnabled;
    private ZoomListener listener;
    /**
     * Keyed by view id, this holds the scaled top padding as a float so rounding does not build
     * up. Padding 10 at scale 1.25 stores 12.5 and applies 12. A further 1.2 then gives 15, not
     * 14.4. Views sharing an id share one entry. Views without an id are kept per view in
     * unidentifiedPaddings.
     */
    private SparseArray originalPaddings = new SparseArray();
    /**
     * Weak keys let a view without an id drop out of this map once nothing else references it.
     */
    private Map<TextView, Float> unidentifiedPaddings = new WeakHashMap<TextView, Float>();
    private boolean flinging;

    public ZoomableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initScaleDetector();
    }

    private void initScaleDetector() {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    private void scaleViewTree(View item, float scale) {
        if (item instanceof TextView) {
            TextView t = (TextView) item;
            // A stored float padding takes precedence over the view's int padding. The view's own
            // value is read only the first time that view or id is scaled.
            Float paddingTop = t.getId() == View.NO_ID ? unidentifiedPaddings.get(t) : (Float) originalPaddings.get(t.getId());
            if (paddingTop == null) {
                paddingTop = (float) t.getPaddingTop();
            }

            paddingTop *= scale;

            if (t.getId() == View.NO_ID) {
                unidentifiedPaddings.put(t, paddingTop);
            } else {
                originalPaddings.put(t.getId(), paddingTop);
            }

            t.setPadding(t.getPaddingLeft(), paddingTop.intValue(), t.getPaddingRight(), t.getPaddingBottom());
            // Text size is multiplied from its current pixel value, so successive ratios compound.
            // For example, 1.5 followed by 4/3 gives twice the starting size.
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * scale);
        } else if (item instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) item;
            for (int i = 0; i != vg.getChildCount(); i++) {
                scaleViewTree(vg.getChildAt(i), scale);
            }
        }
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
        // The flag is set after super starts the fling, and onScrollChanged clears it once the
        // fling counts as finished.
        flinging = true;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // A fling counts as finished when a step moves under 2 px, reaches the top, or reaches the
        // maximum scroll offset. The listener hears of it once, then the flag resets.
        int maxScroll = getChildCount() > 0 ? Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom())) : 0;
        // For a 1500 px child in an 800 px view with no padding, maxScroll is 700, so a fling ends
        // on reaching offset 700 even if the last step was large.
        if (flinging && (Math.abs(t - oldt) < 2 || t >= maxScroll || t == 0)) {
            if (listener != null) {
                listener.onFlingFinished();
            }
            flinging = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        super.onTouchEvent(ev);
        // Returning true regardless of super keeps this view receiving the whole gesture, so the
        // scale detector sees every pointer event of a pinch.
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the zoom flag is stored. onScale reads it to choose between changing the scale and
        // reporting onScaleBlocked.
        zoomEnabled = enabled;
    }

    public void setListener(ZoomListener listener) {
        this.listener = listener;
    }

    public void setScaleFactor(float newScaleFactor) {
        if (newScaleFactor < 0.5f || newScaleFactor > 2.f) {
            // Out-of-range values are clamped, so 3 becomes 2 and 0.2 becomes 0.5.
            newScaleFactor = Math.max(0.5f, Math.min(newScaleFactor, 2.f));
        }

        if (newScaleFactor != scaleFactor) {
            // Children are scaled by the ratio of new to old factor, not by the factor itself,
            // because their sizes already include the old factor. Going from 1.5 to 2 applies 2 /
            // 1.5, about 1.33.
            float oldScaleFactor = newScaleFactor / scaleFactor;
            scaleFactor = newScaleFactor;

            for (int i = 0; i != getChildCount(); i++) {
                scaleViewTree(getChildAt(i), oldScaleFactor);
            }
        }
    }

    public interface ZoomListener {
        void onScaleBlocked();
        void onScaleChanged(float newScaleFactor);

        void onFlingFinished();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (zoomEnabled) {
                // detector.getScaleFactor is the change since the previous event, so multiplying
                // accumulates the pinch. The listener then receives the clamped scaleFactor.
                float scaledFactor = scaleFactor * detector.getScaleFactor();
                setScaleFactor(scaledFactor);

                if (listener != null) {
                    listener.onScaleChanged(scaleFactor);
                }
            } else {
                if (listener != null) {
                    listener.onScaleBlocked();
                }
            }

            // Returning true tells the detector that the change was consumed, so the next
            // getScaleFactor is measured from this event.
            return true;
        }
    }
}
