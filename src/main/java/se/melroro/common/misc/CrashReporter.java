/*
 * Wraps Firebase Crashlytics behind a static instance that init must create before getInstance
 * returns anything but null. Until enable runs, the Crashlytics handle stays null and every
 * reporting method does nothing.
 */
package se.melroro.common.misc;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReporter {
    private static CrashReporter instance;

    private FirebaseCrashlytics crashlytics;

    private CrashReporter(Context context) {
        com.google.firebase.FirebaseApp.initializeApp(context);
    }

    public static void init(Context context) {
        instance = new CrashReporter(context);
    }

    public static CrashReporter getInstance() {
        return instance;
    }

    public void enable() {
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("crash", true);
    }

    public void log(String msg) {
        if (crashlytics != null)
            crashlytics.log(msg);
    }

    /**
     * The crash key reads false only while a non-fatal exception is recorded, then returns to true
     * for later reports.
     */
    public void recordException(Throwable throwable) {
        if (crashlytics != null) {
            crashlytics.setCustomKey("crash", false);
            crashlytics.recordException(throwable);
            crashlytics.setCustomKey("crash", true);
        }
    }

    /**
     * Records the text as the Crashlytics user id.
     */
    public void logMessage(String message) {
        if (crashlytics != null) {
            crashlytics.setUserId(message);
        }
    }
}
