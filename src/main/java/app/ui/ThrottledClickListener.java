/*
 * Click listener that drops clicks arriving within 500 ms of the last accepted one, timed with
 * elapsedRealtime so wall-clock changes have no effect.
 */
package app.ui;

import android.os.SystemClock;
import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {

    private long lastClickTime;

    public abstract void onThrottledClick(View view);

    @Override
    public final void onClick(View view) {
        long clickTime = SystemClock.elapsedRealtime();

        // ignore click in rapid succession
        if (clickTime - lastClickTime <= 500) {
            return;
        }

        // Only accepted clicks move the mark, so taps at 0, 300 and 600 ms fire at 0 and 600.
        lastClickTime = clickTime;
        onThrottledClick(view);
    }

    public static ThrottledClickListener fromRunnable(Runnable listener) {
        // A null runnable gives a null listener, which clears a view's click listener when set.
        if (listener == null) {
            return null;
        }

        return new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                listener.run();
            }
        };
    }
}
