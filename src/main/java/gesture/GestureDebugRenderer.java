/*
 * Draws debug overlays for a gesture view: outlines of the viewport, the movement area and the
 * image, plus a label with either the controller's state source or the enter/exit animation
 * progress. All drawing shares one static Paint, RectF, Rect and Matrix, so calls must not
 * overlap. The controller's state source is read from a private field by reflection and cached
 * after the first successful lookup.
 */
package gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.State;
import com.alexvasilkov.gestures.animation.ViewPositionAnimator;
import com.alexvasilkov.gestures.internal.UnitsUtils;
import com.alexvasilkov.gestures.utils.GravityUtils;
import com.alexvasilkov.gestures.views.interfaces.AnimatorView;
import com.alexvasilkov.gestures.views.interfaces.GestureView;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Utility class that renders gesture state debug info onto a {@link Canvas}
 */
public abstract class GestureDebugRenderer {
    private static final Paint paint = new Paint();
    private static final RectF rect = new RectF();
    private static final Rect tmpRect = new Rect();
    private static final Matrix matrix = new Matrix();
    private static Field stateField;

    /**
     * Renders gesture state debug info onto the given view's canvas.
     */
    public static void draw(View view, Canvas canvas) {
        // The view must implement both GestureView and AnimatorView, or the cast throws ClassCastException.
        GestureController controller = ((GestureView) view).getController();
        ViewPositionAnimator animator = ((AnimatorView) view).getPositionAnimator();
        Settings settings = controller.getSettings();

        Context context = view.getContext();
        float strokeWidth = UnitsUtils.toPixels(context, 2f);
        float textSize = UnitsUtils.toPixels(context, 16f);

        canvas.save();

        // All later outlines are in content coordinates, inside the view's padding.
        canvas.translate(view.getPaddingLeft(), view.getPaddingTop());

        rect.set(0, 0, settings.getViewportW(), settings.getViewportH());
        drawOutline(canvas, rect, Color.GRAY, strokeWidth);

        // tmpRect receives the movement area, and copying it into rect converts it to floats.
        GravityUtils.getMovementAreaPosition(settings, tmpRect);
        rect.set(tmpRect);
        drawOutline(canvas, rect, Color.GREEN, strokeWidth);

        // Outline drawn in the position's coordinate space
        State position = controller.getState();
        // Drawing after concat puts the yellow outline in image coordinates. Dividing the stroke
        // by the zoom keeps it about as wide on screen as the others: at zoom 2, a 4 px stroke
        // becomes 2 and is scaled back to 4.
        position.get(matrix);
        canvas.save();
        canvas.concat(matrix);
        rect.set(0, 0, settings.getImageW(), settings.getImageH());
        // drawOutline insets rect in place, which is why rect is set again before each later use.
        drawOutline(canvas, rect, Color.YELLOW, strokeWidth / controller.getState().getZoom());
        canvas.restore();

        // Same rect mapped through the position matrix
        rect.set(0, 0, settings.getImageW(), settings.getImageH());
        controller.getState().get(matrix);
        matrix.mapRect(rect);
        drawOutline(canvas, rect, Color.RED, strokeWidth);

        // Draw text label
        float animatorState = animator.getPosition();
        // && binds tighter than ||, so the state label shows when the animator is at 1, or at 0
        // while isLeaving() is true.
        if (animatorState == 1f || animatorState == 0f && animator.isLeaving()) {
            // Example labels are a state name such as NONE, or ENTER 45% at position 0.45 while
            // entering.
            var state = getState(controller);
            drawLabel(canvas, settings, state.name(), Color.CYAN, textSize);
            if (state != GestureController.StateSource.NONE) {
                // Keep redrawing while the controller state is not NONE
                view.invalidate();
            }
        } else if (animatorState > 0f) {
            // Between 0 and 1 the label shows the direction and a percentage, such as EXIT 30% at
            // 0.3 while leaving. At exactly 0 when not leaving, no label is drawn.
            String action = animator.isLeaving() ? "EXIT" : "ENTER";
            drawLabel(canvas, settings, String.format(Locale.US, "%s %.0f%%", action, 100 * animatorState), Color.MAGENTA, textSize);
        }

        canvas.restore();
    }

    /**
     * Insets rect by half the stroke so the stroke's outer edge lies on the original bounds; this
     * changes the caller's rect.
     */
    private static void drawOutline(Canvas canvas, RectF rect, int color, float strokeWidth) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        rect.inset(strokeWidth * 0.5f, strokeWidth * 0.5f);
        paint.setColor(color);
        canvas.drawRect(rect, paint);
    }

    /**
     * Centers a rounded box holding the text on the movement area. The text bounds are measured,
     * shifted so their center is at the origin, moved to the area's center and padded by half the
     * text size on every side.
     */
    private static void drawLabel(Canvas canvas, Settings settings, String text, int textColor, float textSize) {
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextAlign(Paint.Align.CENTER);
        float cornerRadius = textSize * 0.5f;

        // Measure text bounds, centered on canvas (0,0)
        paint.getTextBounds(text, 0, text.length(), tmpRect);
        rect.set(tmpRect);
        rect.offset(-rect.centerX(), -rect.centerY());

        // Move to the center of the bounds computed from the settings
        GravityUtils.getMovementAreaPosition(settings, tmpRect);
        rect.offset(tmpRect.centerX(), tmpRect.centerY());

        rect.inset(-cornerRadius, -cornerRadius);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        // The gray border uses the stroke width left on paint by the last drawOutline call.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        // Draw text label
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        // With center alignment, x is the box's center. The baseline sits cornerRadius above the
        // box bottom, which is the bottom of the centered text bounds.
        canvas.drawText(text, rect.centerX(), rect.bottom - cornerRadius, paint);
    }

    /**
     * Falls back to NONE whenever the field lookup or read fails. A failed lookup is tried again
     * on the next call, because stateField stays null.
     */
    private static GestureController.StateSource getState(GestureController controller) {
        if (stateField == null) {
            try {
                stateField = GestureController.class.getDeclaredField("stateSource");
                stateField.setAccessible(true);
            } catch (Exception ignore) {
            }
        }

        if (stateField != null) {
            try {
                return (GestureController.StateSource) stateField.get(controller);
            } catch (Exception ignore) {
            }
        }

        return GestureController.StateSource.NONE;
    }
}
