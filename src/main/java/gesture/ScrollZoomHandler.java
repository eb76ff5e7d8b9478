package gesture;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

/**
 * Handles scroll and zoom gestures that drive the view's position animator.
 */
public class ScrollZoomHandler {
    /**
     * These shared static temporaries assume all instances run on one thread.
     */
    private static final RectF tmpRect = new RectF();
    private static final Point tmpPoint = new Point();

    /**
     * progress 1 means at rest. Gestures lower it, and it is reset to 1 when they finish.
     */
    private float progress = 1f;
    private float pinchScale = 1f;
    private float scrollDirection;
    private float scrollX;
    private float scrollY;
    private float startX;
    private float startY;
    private boolean gesturesDisabled;
    private boolean touching;
    private boolean scrollStarted;
    private boolean dragging;
    private boolean closing;
    private boolean zoomNotAllowed;
    private final float touchSlop;

    private final q1.a_2 controller;
    private final w1.a_2 animatedView;

    public ScrollZoomHandler(View view, q1.a_2 controller) {
        this.controller = controller;
        var animatedView = view instanceof w1.a_2 ? (w1.a_2) view : null;
        this.animatedView = animatedView;
        // The slop is 30dp converted to pixels.
        this.touchSlop = UnitsUtils.toPixels(view.getContext(), 30f);
    }

    private boolean canHandleZoom() {
        q1.c_2 settings = controller.n();
        var animatorOrNull = animatedView;
        // With a view that isn't a w1.a_2 this is always false, so dragging and closing never
        // start.
        return settings.A() && animatorOrNull != null && !animatorOrNull.getPositionAnimator().B();
    }

    private boolean canScroll() {
        var scrollPane = controller.n().h();
        return (scrollPane == q1.c_2.b_2.ALL || scrollPane == q1.c_2.b_2.SCROLL)
                && !touching
                && !gesturesDisabled
                && isScaleWithinLimits();
    }

    private boolean canZoom() {
        var scrollPane = controller.n().h();
        return (scrollPane == q1.c_2.b_2.ALL || scrollPane == q1.c_2.b_2.ZOOM)
                && !gesturesDisabled
                && isScaleWithinLimits();
    }

    private boolean shouldIgnoreScroll(float distanceY) {
        if (!controller.n().F()) {
            return true;
        }

        q1.d_2 position = controller.o();
        q1.e_2 viewportBounds = controller.p();

        RectF finalRect = tmpRect;
        viewportBounds.f(position, finalRect);

        // && binds tighter than ||.
        return distanceY > 0 && q1.d_2.a(position.g(), finalRect.bottom) < 0 ||
               distanceY < 0 && q1.d_2.a(position.g(), finalRect.top) > 0;
    }

    private void finishGesture() {
        if (isGesturing()) {
            if (controller instanceof q1.b_2) {
                ((q1.b_2) controller).W(false);
            }
            controller.n().c();

            // animatedView is non-null here, because dragging or closing is set only after
            // canHandleZoom passed.
            r1.d_2 positionAnimator = this.animatedView.getPositionAnimator();
            if (!positionAnimator.A() && canHandleZoom()) {
                float animatorState = positionAnimator.z();

                if (animatorState < 0.75f) {
                    positionAnimator.w(true);
                } else {
                    float currentX = controller.o().g();
                    float currentY = controller.o().h();

                    boolean dragBackToStart = dragging && q1.d_2.c(currentX, startX);
                    boolean closeBackToStart = closing && q1.d_2.c(currentY, startY);

                    if (animatorState < 1) {
                        positionAnimator.H(animatorState, false, true);
                        if (!dragBackToStart && !closeBackToStart) {
                            controller.n().c();
                            controller.k();
                            controller.n().a();
                        }
                    }
                }
            }
        }
        // These fields reset on every call, even when no gesture was active.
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
        q1.d_2 position = controller.o();
        q1.e_2 scrollProgress = controller.p();

        float minScale = scrollProgress.e(position);
        return q1.d_2.a(position.h(), minScale) <= 0;
    }

    private void beginDrag() {
        controller.n().a();
        if (controller instanceof q1.b_2) {
            ((q1.b_2) controller).W(true);
        }
    }

    private void updateTransform() {
        if (canHandleZoom()) {
            animatedView.getPositionAnimator().I(controller.o(), progress);
            animatedView.getPositionAnimator().H(progress, false, false);
        }
    }

    public void onLayoutChanged() {
        // startY is remapped after layout changes so closing progress stays relative to the new
        // layout.
        startY = controller.p().b(startY);
    }

    public boolean isGesturing() {
        return dragging || closing;
    }

    public boolean isDragging() {
        return isGesturing();
    }

    public boolean isClosing() {
        return isGesturing();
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

        // A close starts only while shrinking. pinchScale accumulates, so 0.9 three times gives
        // 0.729, which starts closing on the third event.
        if (!zoomNotAllowed && !isGesturing() && canHandleZoom() && scaleFactor < 1f) {
            pinchScale *= scaleFactor;
            if (pinchScale < 0.75f) {
                closing = true;
                startY = controller.o().h();
                beginDrag();
            }
        }

        if (closing) {
            // For example, h() of 2, a factor of 0.8 and a startY of 4 give 0.4.
            progress = controller.o().h() * scaleFactor / startY;
            progress = v1.d_2.f(progress, 0.01f, 1f);

            q1.c_2 settings = controller.n();
            Point pivot = tmpPoint;
            v1.c_2.a(settings, pivot);
            if (progress == 1f) {
                controller.o().r(startY, pivot.x, pivot.y);
            } else {
                // Scale at a reduced rate.
                controller.o().q(1f + 0.75f * (scaleFactor - 1f), pivot.x, pivot.y);
            }

            updateTransform();

            // Reaching 1 ends the close as if released.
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
        // zoomNotAllowed holds until the touch ends, so one refused pinch blocks closing for the
        // rest of that touch.
        zoomNotAllowed = false;
        if (closing) {
            finishGesture();
        }
    }

    public boolean onScroll(float distanceX, float distanceY) {
        // Vertical motion past the slop starts a drag. Horizontal motion past it first sets
        // scrollStarted, which blocks dragging until finishGesture.
        if (!scrollStarted && !isGesturing() && canHandleZoom() && canScroll() && !shouldIgnoreScroll(distanceY)) {
            scrollX += distanceX;
            scrollY += distanceY;
            if (Math.abs(scrollY) > touchSlop) {
                dragging = true;
                startX = controller.o().g();
                beginDrag();
            } else if (Math.abs(scrollX) > touchSlop) {
                scrollStarted = true;
            }
        }

        if (dragging) {
            if (scrollDirection == 0) {
                // The direction is fixed by the sign of the first event in the drag.
                scrollDirection = Math.signum(distanceY);
            }

            // Scroll at a reduced rate in the starting direction while progress is below 0.75
            if (progress < 0.75f && Math.signum(distanceY) == scrollDirection) {
                // At a progress of 0.5, the distance is scaled by 2/3.
                distanceY *= progress / 0.75f;
            }

            // Compute progress
            float coefficient = 0.5f * Math.max(controller.n().p(), controller.n().o());
            float translate = controller.o().g() + distanceY - startX;
            // For example, a translate of 100, a direction of 1 and a coefficient of 400 give p =
            // 0.75.
            float p = 1f - translate / (scrollDirection * coefficient);

            p = v1.d_2.f(p, 0.01f, 1f);
            progress = p;

            if (progress == 1f) {
                controller.o().o(controller.o().f(), startX);
            } else {
                controller.o().n(0, distanceY);
            }

            updateTransform();

            if (progress == 1f) {
                finishGesture();
            }
            // While dragging, every scroll event is consumed.
            return true;
        }

        return isGesturing();
    }

    public void cancel() {
        finishGesture();
    }

    /**
     * Unlike cancel, this first pushes progress 1 through updateTransform.
     */
    public void reset() {
        if (isGesturing()) {
            progress = 1f;
            updateTransform();
            finishGesture();
        }
    }
}
