package se.melroro.common.misc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Whether the app is in the foreground: true while at least one of its activities is started.
 * init registers it with the application; until then it reports the background.
 */
public class AppState implements Application.ActivityLifecycleCallbacks {
    private static final AppState instance = new AppState();

    private Application application;
    private int startedActivities;

    public static AppState getInstance() {
        return instance;
    }

    public static void init(Application application) {
        if (instance.application == null) {
            instance.application = application;
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public boolean isInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
