package se.melroro.ads;

import android.app.Activity;

/**
 * The app's own messages that take the banner's place (a web page shown in the ad slot). The
 * banner is shown whenever there is no message for the screen; no message source is configured
 * in this build, so every screen gets the banner.
 */
public class AdMessageProvider {
    private static final AdMessageProvider instance = new AdMessageProvider();

    public static AdMessageProvider getInstance() {
        return instance;
    }

    /**
     * The message for this screen, or null to show a banner.
     */
    public AdMessage getMessage(Activity activity) {
        return null;
    }

    public static class AdMessage {
        public String url;
        public String id;
        public Runnable onClick;
    }
}
