/*
 * Runs tick() once per animation frame on the view's thread until it returns false, with
 * frame-time logging when debug FPS was on at construction.
 */
package gesture;

import android.view.View;

import com.alexvasilkov.gestures.internal.GestureDebug;

/**
 * Utility class for running a loop at display's frame rate
 */
public abstract class FrameLoop implements Runnable {
    private final View view;
    private final FpsLogger fpsLogger;

    public FrameLoop(View view) {
        this.view = view;
        this.fpsLogger = GestureDebug.isDebugFps() ? new FpsLogger() : null;
    }

    private void scheduleNext() {
        // Removing first leaves at most one pending run, however often scheduleNext is called.
        view.removeCallbacks(this);
        view.postOnAnimationDelayed(this, 10L);
    }

    public abstract boolean tick();

    public void stop() {
        view.removeCallbacks(this);
    }

    @Override
    public final void run() {
        boolean next = tick();
        // The average is logged once, after the final tick.
        if (this.fpsLogger != null) {
            fpsLogger.logFrame();
            if (!next) {
                fpsLogger.logAverage();
            }
        }
        if (next) {
            scheduleNext();
        }
    }
}
