/*
 * Logs frame durations and an average frame rate for a gesture animation, and does nothing unless
 * GestureDebug.isDebugFps() returns true.
 */
package gesture;

import android.os.SystemClock;
import android.util.Log;

import com.alexvasilkov.gestures.internal.GestureDebug;

class FpsLogger {
    private long startMillis;
    private long frameStartMillis;
    private int frameCount;

    FpsLogger() {
    }

    void start() {
        if (GestureDebug.isDebugFps()) {
            startMillis = frameStartMillis = SystemClock.uptimeMillis();
            frameCount = 0;
        }
    }

    void logFrame() {
        if (GestureDebug.isDebugFps()) {
            long frameTime = SystemClock.uptimeMillis() - frameStartMillis;
            // Frames over 40 ms are logged as errors and frames over 20 ms as warnings; shorter
            // frames are only counted.
            if (frameTime > 40) {
                Log.e("GestureFps", "Frame time: " + frameTime);
            } else if (frameTime > 20) {
                Log.w("GestureFps", "Frame time: " + frameTime);
            }
            frameCount++;
            // Reading the clock again after logging leaves the log call's own time out of the next
            // frame's measurement.
            frameStartMillis = SystemClock.uptimeMillis();
        }
    }

    void logAverage() {
        if (GestureDebug.isDebugFps() && frameCount > 0) {
            int totalTime = (int) (SystemClock.uptimeMillis() - startMillis);
            // For example, 30 frames over 600 ms gives 50.
            Log.d("GestureFps", "Average FPS: " + Math.round(1000f * frameCount / totalTime));
        }
    }
}
