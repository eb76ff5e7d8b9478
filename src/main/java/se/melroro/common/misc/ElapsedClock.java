/*
 * Gives milliseconds since boot, counting deep sleep, from Android's SystemClock.
 */
package se.melroro.common.misc;

import android.os.SystemClock;

public class ElapsedClock {
    public long elapsedMillis() {
        return SystemClock.elapsedRealtime();
    }
}
