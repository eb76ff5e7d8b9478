package se.melroro.ads;

import android.content.Context;

/**
 * Follows whether a screen of the app is in front: the ad-free time counts only while one is.
 */
public class AdsManager {
    private static AdsManager instance;

    private AdsManager(Context context) {
        AdFreeTimeTracker.init(context);
    }

    public static void init(Context context) {
        instance = new AdsManager(context.getApplicationContext());
    }

    public static AdsManager getInstance() {
        return instance;
    }

    public void pause() {
        AdFreeTimeTracker.getInstance().stopTracking();
    }

    public void resume() {
        AdFreeTimeTracker.getInstance().startTracking();
    }
}
