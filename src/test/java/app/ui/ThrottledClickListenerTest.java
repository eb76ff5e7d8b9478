/*
 * Checks that a listener made by ThrottledClickListener.fromRunnable runs once for two immediate
 * clicks and again once 501 ms have passed. The test runs on Robolectric's controllable system
 * clock.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;


import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ThrottledClickListenerTest {

    @Test
    public void clicksInRapidSuccessionRunOnce() {
        int[] runs = {0};
        View button = new View(RuntimeEnvironment.getApplication());
        button.setOnClickListener(ThrottledClickListener.fromRunnable(() -> runs[0]++));
        // Moves the clock well past time zero, so the first click is not throttled.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));

        button.performClick();
        button.performClick();
        assertEquals(1, runs[0]);

        // Just past the half-second window that follows the first click.
        ShadowSystemClock.advanceBy(Duration.ofMillis(501));
        button.performClick();
        assertEquals(2, runs[0]);
    }
}
