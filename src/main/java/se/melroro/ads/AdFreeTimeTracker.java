/*
 * Adds up seconds of ad-free time and keeps the total in shared preferences across launches.
 * startTracking records a monotonic start time. While tracking, getTotalSeconds adds the elapsed
 * seconds to the stored total, and stopTracking folds them in and writes the result on a single
 * background thread. init must run first, or getInstance returns null.
 */
package se.melroro.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.melroro.common.misc.Logging;

public class AdFreeTimeTracker {
    private static final Logging.Logger logger = new Logging.Logger("Melroro.AdFreeTimeTracker");

    private static AdFreeTimeTracker instance;

    private final Context context;
    private final ExecutorService executor;

    /**
     * Zero means not tracking; otherwise it holds elapsedRealtime, which counts from boot.
     */
    private long startTime;
    private int adFreeSeconds;

    private AdFreeTimeTracker(Context context) {
        this.context = context;

        SharedPreferences preferences = this.context.getSharedPreferences("Melroro.se", Context.MODE_PRIVATE);

        // Stored as a long but held here as an int.
        adFreeSeconds = (int) preferences.getLong("ad_free_time", 0);
        executor = Executors.newSingleThreadExecutor();

        logger.info("Loaded ad free time %d", adFreeSeconds);
    }

    public static void init(Context context) {
        // The application context keeps the singleton from holding an activity.
        instance = new AdFreeTimeTracker(context.getApplicationContext());
    }

    public static AdFreeTimeTracker getInstance() {
        return instance;
    }

    private void saveToPreferences() {
        SharedPreferences preferences = context.getSharedPreferences("Melroro.se", Context.MODE_PRIVATE);
        logger.info("Ad free time is now %d", adFreeSeconds);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("ad_free_time", adFreeSeconds);
        editor.apply();
    }

    private void saveAsync() {
        // The single-thread executor runs saves one at a time, in the order they were submitted.
        executor.execute(this::saveToPreferences);
    }

    public void stopTracking() {
        // With no running session there is nothing to add, so no save happens.
        if (startTime != 0) {
            adFreeSeconds = getTotalSeconds();
            startTime = 0;
            saveAsync();
        }
    }

    public void startTracking() {
        // Calling this again while tracking restarts the session and drops the seconds counted
        // since the previous start.
        startTime = SystemClock.elapsedRealtime();
    }

    public void reset() {
        adFreeSeconds = 0;
        startTime = 0;

        saveAsync();
    }

    public int getTotalSeconds() {
        int ret;
        if (startTime != 0) {
            // Integer division drops partial seconds: with 120 stored and 7,900 ms elapsed, the
            // result is 120 + 7 = 127.
            int secondsSinceStartTime = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
            ret = adFreeSeconds + secondsSinceStartTime;
        } else {
            ret = adFreeSeconds;
        }
        return ret;
    }
}
