/*
 * Turns vertical drags and pinch-outs on a gesture view into progress of its ViewPositionAnimator,
 * so the view can be dragged or pinched to exit. onScroll and onZoom start a gesture only past a
 * threshold: 30 dp of vertical scroll, or pinch factors whose product drops below 0.75. While
 * dragging or closing, bounds are lifted and the state is moved or zoomed at a damped rate.
 * Progress, kept between 0.01 and 1, is pushed to the animator through updateTransform.
 * finishGesture exits when progress is under 0.75 and otherwise settles back, and it always clears
 * the gesture fields.
 */
package gesture;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.GestureControllerForPager;
import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.State;
import com.alexvasilkov.gestures.StateController;
import com.alexvasilkov.gestures.animation.ViewPositionAnimator;
import com.alexvasilkov.gestures.internal.UnitsUtils;
import com.alexvasilkov.gestures.utils.GravityUtils;
import com.alexvasilkov.gestures.utils.MathUtils;
import com.alexvasilkov.gestures.views.interfaces.AnimatorView;

/**
 * Handles scroll and zoom gestures that drive the view's position animator.
 */
public class ScrollZoomHandler {
    private static final RectF tmpRect = new RectF();
    private static final Point tmpPoint = new Point();

    /**
     * 1 means fully in place, and lower values move toward exit; it never drops below 0.01 while a
     * gesture runs.
     */
    private float progress = 1f;
    /**
     * Product of the zoom-out factors seen before closing starts; finishGesture resets it to 1.
     */
    private float pinchScale = 1f;
    /**
     * Sign of the first non-zero vertical delta of a drag, and 0 until one arrives.
     */
    private float scrollDirection;
    private float scrollX;
    private float scrollY;
    /**
     * startX holds the state's Y translation when a drag starts, and startY holds the zoom when
     * closing starts.
     */
    private float startX;
    private float startY;
    private boolean gesturesDisabled;
    private boolean touching;
    /**
     * Set when horizontal scroll crosses the slop first. It blocks drag detection until
     * finishGesture.
     */
    private boolean scrollStarted;
    private boolean dragging;
    private boolean closing;
    /**
     * Set by onZoom when zooming is not allowed and cleared only by endTouch, so closing cannot
     * start partway through that touch.
     */
    private boolean zoomNotAllowed;
    private final float touchSlop;

    private final GestureController controller;
    private final AnimatorView animatedView;

    public ScrollZoomHandler(View view, GestureController controller) {
        this.controller = controller;
        // A view that isn't an AnimatorView gives null here.
        var animatedView = view instanceof AnimatorView ? (AnimatorView) view : null;
        this.animatedView = animatedView;
        this.touchSlop = UnitsUtils.toPixels(view.getContext(), 30f);
    }

    private boolean canHandleZoom() {
        Settings settings = controller.getSettings();
        var animatorOrNull = animatedView;
        // With a view that isn't an AnimatorView this is always false, so dragging and closing never
        // start.
        return settings.isExitEnabled() && animatorOrNull != null
                && !animatorOrNull.getPositionAnimator().isLeaving();
    }

    /**
     * Scroll-to-exit needs exit type ALL or SCROLL, touching false, gestures enabled and a zoom at
     * or below the minimum.
     */
    private boolean canScroll() {
        var scrollPane = controller.getSettings().getExitType();
        return (scrollPane == Settings.ExitType.ALL || scrollPane == Settings.ExitType.SCROLL)
                && !touching
                && !gesturesDisabled
                && isScaleWithinLimits();
    }

    private boolean canZoom() {
        var scrollPane = controller.getSettings().getExitType();
        return (scrollPane == Settings.ExitType.ALL || scrollPane == Settings.ExitType.ZOOM)
                && !gesturesDisabled
                && isScaleWithinLimits();
    }

    /**
     * Scroll is always ignored when bounds aren't restricted. Otherwise a positive distanceY is
     * ignored while Y is below the movement area's bottom, and a negative one while Y is above its
     * top, as judged by State.compare.
     */
    private boolean shouldIgnoreScroll(float distanceY) {
        if (!controller.getSettings().isRestrictBounds()) {
            return true;
        }

        State position = controller.getState();
        StateController viewportBounds = controller.getStateController();

        RectF finalRect = tmpRect;
        viewportBounds.getMovementArea(position, finalRect);

        return distanceY > 0 && State.compare(position.getY(), finalRect.bottom) < 0 ||
               distanceY < 0 && State.compare(position.getY(), finalRect.top) > 0;
    }

    private void finishGesture() {
        // The gesture cleanup runs only while a drag or close is in progress. Both begin only
        // after canHandleZoom held, so animatedView is not null here.
        if (isGesturing()) {
            if (controller instanceof GestureControllerForPager) {
                ((GestureControllerForPager) controller).disableViewPager(false);
            }
            controller.getSettings().enableBounds();

            ViewPositionAnimator positionAnimator = this.animatedView.getPositionAnimator();
            if (!positionAnimator.isAnimating() && canHandleZoom()) {
                float animatorState = positionAnimator.getPosition();

                // Below 0.75 the view exits with animation; otherwise it stays and is settled.
                if (animatorState < 0.75f) {
                    positionAnimator.exit(true);
                } else {
                    float currentX = controller.getState().getY();
                    float currentY = controller.getState().getZoom();

                    // currentX and currentY hold the Y translation and the zoom, compared with the
                    // values saved at the start. If the view is back where it began, the
                    // keep-in-bounds animation is skipped.
                    boolean dragBackToStart = dragging && State.equals(currentX, startX);
                    boolean closeBackToStart = closing && State.equals(currentY, startY);

                    if (animatorState < 1) {
                        positionAnimator.setState(animatorState, false, true);
                        if (!dragBackToStart && !closeBackToStart) {
                            controller.getSettings().enableBounds();
                            controller.animateKeepInBounds();
                            controller.getSettings().disableBounds();
                        }
                    }
                }
            }
        }
        // These fields are reset on every call, even when no gesture ran, so cancel also drops
        // scroll that had not yet crossed the slop.
        dragging = false;
        closing = false;
        scrollStarted = false;
        progress = 1f;
        scrollDirection = 0f;
        scrollX = 0;
        scrollY = 0;
        pinchScale = 1f;
    }

    private boolean isScaleWithinLimits() {
        State position = controller.getState();
        StateController scrollProgress = controller.getStateController();

        // True when the zoom is at or below the minimum for the current state, as judged by
        // State.compare.
        float minScale = scrollProgress.getMinZoom(position);
        return State.compare(position.getZoom(), minScale) <= 0;
    }

    private void beginDrag() {
        // Lifting bounds lets the state move past its limits. finishGesture enables them again
        // and, for a pager controller, calls disableViewPager(false).
        controller.getSettings().disableBounds();
        if (controller instanceof GestureControllerForPager) {
            ((GestureControllerForPager) controller).disableViewPager(true);
        }
    }

    private void updateTransform() {
        if (canHandleZoom()) {
            // Makes the animator's target the current state at this progress, then moves the
            // animator to that progress.
            animatedView.getPositionAnimator().setToState(controller.getState(), progress);
            animatedView.getPositionAnimator().setState(progress, false, false);
        }
    }

    public void onLayoutChanged() {
        // Passes startY through the state controller's applyZoomPatch after a layout change.
        startY = controller.getStateController().applyZoomPatch(startY);
    }

    public boolean isGesturing() {
        return dragging || closing;
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isClosing() {
        return closing;
    }

    public void disableGestures() {
        gesturesDisabled = true;
    }

    public void enableGestures() {
        gesturesDisabled = false;
    }

    public boolean onZoom(float scaleFactor) {
        if (!canZoom()) {
            zoomNotAllowed = true;
        }

        // Only factors below 1 count: 0.9 and then 0.8 give 0.72, which starts closing, while a
        // factor above 1 leaves pinchScale unchanged.
        if (!zoomNotAllowed && !isGesturing() && canHandleZoom() && scaleFactor < 1f) {
            pinchScale *= scaleFactor;
            if (pinchScale < 0.75f) {
                closing = true;
                startY = controller.getState().getZoom();
                beginDrag();
            }
        }

        if (closing) {
            // For example, a zoom of 2, a factor of 0.8 and a startY of 4 give 0.4.
            progress = controller.getState().getZoom() * scaleFactor / startY;
            progress = MathUtils.restrict(progress, 0.01f, 1f);

            Settings settings = controller.getSettings();
            Point pivot = tmpPoint;
            GravityUtils.getDefaultPivot(settings, pivot);
            // At progress 1 the zoom snaps back to startY and the gesture ends. Otherwise a factor
            // of 0.8 zooms by 0.85.
            if (progress == 1f) {
                controller.getState().zoomTo(startY, pivot.x, pivot.y);
            } else {
                // Scale at a reduced rate.
                controller.getState().zoomBy(1f + 0.75f * (scaleFactor - 1f), pivot.x, pivot.y);
            }

            updateTransform();

            if (progress == 1f) {
                finishGesture();
                return true;
            }
        }

        return isGesturing();
    }

    public void beginTouch() {
        touching = true;
    }

    public void endTouch() {
        touching = false;
        zoomNotAllowed = false;
        // Only a close ends on touch end. A drag ends when onScroll reaches progress 1, or through
        // cancel or reset.
        if (closing) {
            finishGesture();
        }
    }

    public boolean onScroll(float distanceX, float distanceY) {
        if (!scrollStarted && !isGesturing() && canHandleZoom() && canScroll() && !shouldIgnoreScroll(distanceY)) {
            scrollX += distanceX;
            scrollY += distanceY;
            // Vertical movement is checked first, so if both axes pass the slop in one call, a
            // drag starts.
            if (Math.abs(scrollY) > touchSlop) {
                dragging = true;
                startX = controller.getState().getY();
                beginDrag();
            } else if (Math.abs(scrollX) > touchSlop) {
                scrollStarted = true;
            }
        }

        if (dragging) {
            if (scrollDirection == 0) {
                scrollDirection = Math.signum(distanceY);
            }

            // Scroll at a reduced rate in the starting direction while progress is below 0.75
            if (progress < 0.75f && Math.signum(distanceY) == scrollDirection) {
                distanceY *= progress / 0.75f;
            }

            // Compute progress
            float coefficient = 0.5f * Math.max(controller.getSettings().getMovementAreaW(),
                    controller.getSettings().getMovementAreaH());
            // Progress falls linearly with distance from startX. With a 1000 by 2000 area the
            // coefficient is 1000, so moving 500 in the starting direction gives 0.5, and moving
            // 500 against it gives 1.5, which is clamped to 1.
            float translate = controller.getState().getY() + distanceY - startX;
            float p = 1f - translate / (scrollDirection * coefficient);

            p = MathUtils.restrict(p, 0.01f, 1f);
            progress = p;

            // At 1 the Y translation snaps back to startX, and the drag finishes below.
            if (progress == 1f) {
                controller.getState().translateTo(controller.getState().getX(), startX);
            } else {
                controller.getState().translateBy(0, distanceY);
            }

            updateTransform();

            if (progress == 1f) {
                finishGesture();
            }
            return true;
        }

        return isGesturing();
    }

    public void cancel() {
        finishGesture();
    }

    /**
     * Forces progress to 1 and pushes it to the animator before finishing, which puts an active
     * gesture back in place.
     */
    public void reset() {
        if (isGesturing()) {
            progress = 1f;
            updateTransform();
            finishGesture();
        }
    }
}
