/*
 * Builds the app's shared services once at process start and exposes them through AppHost.
 * onCreate wires up logging, crash reporting and a persisted device id, then the local database,
 * analytics, configuration, the server client and the Synchronizer, and finally creates the wifi
 * and step singletons. Configuration and Synchronizer share one single-thread executor, so their
 * queued tasks run one at a time. Subclasses supply setLoggedIn and call startServices when
 * background syncing should begin.
 */
package se.melroro.common.misc;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import androidx.arch.core.executor.ArchTaskExecutor;

import java.io.File;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.thread.AppExecutors;

import se.melroro.common.R;
import se.melroro.common.backend.BackgroundWorkService;
import se.melroro.common.backend.Configuration;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;

import io.reactivex.rxjava3.schedulers.Schedulers;

public abstract class MelroroAppBase extends Application implements AppHost {

    private static final Logging.Logger log = new Logging.Logger("Melroro.MelroroAppBase");

    protected Server server;
    protected ShoppingDatabase backendService;
    protected Synchronizer services;
    protected Configuration configuration;
    protected Executor executor;
    protected AppHelper appHelper;
    protected ElapsedClock clock = new ElapsedClock();
    protected boolean isAdmin;
    protected boolean newDevice;

    private Handler handler;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Called only in test mode. Logs a Base64 SHA digest of each signing certificate; any failure
     * is swallowed so startup continues.
     */
    private void logSigningKeyHashes() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);

            if (info != null) {
                for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    log.debug("MY KEY HASH: %s", Base64.encodeToString(md.digest(), Base64.DEFAULT));
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        log.debug("onCreate");

        // The app's executors run the background and main-thread work of the architecture
        // components (LiveData posts, and the screens' disk and network tasks).
        ArchTaskExecutor.getInstance().setDelegate(new AppExecutors());

        appHelper = new AppHelper(getApplicationContext());
        Logging.appHelper = appHelper;

        // The string resource is compared with the literal "true"; any other text leaves logcat
        // output off.
        if (getApplicationContext().getString(R.string.print_to_logcat).equals("true")) {
            appHelper.enableLogcat();
        }

        final SharedPreferences prefs = getSharedPreferences("Melroro.se", Context.MODE_PRIVATE);

        // A persisted admin flag also turns on logcat output, whatever the resource says.
        if (prefs.getBoolean("user_is_admin", false)) {
            isAdmin = true;
            appHelper.enableLogcat();
            log.debug("User is admin");
        }

        // Crash reporting is initialised in every mode. Outside test mode it is enabled only when
        // the acra.enable preference is true, which is its default.
        CrashReporter.init(this);

        if (!Server.isTestMode()) {
            boolean crashlyticsEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("acra.enable", true);

            if (crashlyticsEnabled) {
                CrashReporter.getInstance().enable();
                appHelper.setCrashlyticsEnabled(true);
            } else {
                log.debug("Crashlytics disabled by user");
            }
        } else {
            log.debug("Testing mode - crashlytics is not enabled");
            logSigningKeyHashes();

            // In test mode, an uncaught exception on any thread prints its stack trace and ends
            // the process with status 1.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                    paramThrowable.printStackTrace();
                    System.exit(1);
                }
            });
        }

        String deviceId;

        newDevice = false;

        // An existing string id wins. Otherwise an older integer id is converted, e.g. 42 becomes
        // "42". Otherwise ANDROID_ID is saved as the new string id and newDevice tells analytics
        // this is a first run.
        if (prefs.contains("device_id_string")) {
            deviceId = prefs.getString("device_id_string", null);
            log.info("Returning device with id %s", deviceId);
        } else if (prefs.contains("device_id")) {
            deviceId = Integer.toString(prefs.getInt("device_id", 0));
            log.info("Returning device with id %s", deviceId);
        } else {
            newDevice = true;
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            log.info("New device! Device id %s", deviceId);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("device_id_string", deviceId);
            editor.apply();
        }

        // Captures the current handler before replacing it, so the wrapper below can cancel this
        // app's notifications and still pass the crash on.
        defaultExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();

        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancelAll();

                if (defaultExceptionHandler != null) {
                    defaultExceptionHandler.uncaughtException(paramThread, paramThrowable);
                }
            }
        });

        handler = new Handler();

        // The database is opened here, before it is handed to the Synchronizer below and served by
        // getSession.
        backendService = new ShoppingDatabase(getApplicationContext());
        backendService.open();

        JsonSerializer.init();

        enableAnalytics(newDevice, deviceId);

        Initializer.init(this);

        // The same executor instance goes to both Configuration and Synchronizer, so their tasks
        // run in order on one background thread.
        executor = Executors.newSingleThreadExecutor();
        configuration = new Configuration(getRepoPath(), executor);
        server = new Server(getApplicationContext(), deviceId, this);

        services = new Synchronizer(this, backendService, server, clock, this.getApplicationContext(), executor, getRepoPath());

        // These calls only create the singletons; scanning and step counting begin when start or
        // startListening is called on them.
        WifiScanner.init(getApplicationContext());
        StepCounter.init(getApplicationContext());
    }

    private void enableAnalytics(boolean newDevice, String deviceId) {
        Analytics.initialize(getApplicationContext(), deviceId, newDevice);
    }

    public ElapsedClock getClock() {
        return clock;
    }

    public AppHelper getAppHelper() {
        return appHelper;
    }

    @Override
    public Server getServer() {
        return server;
    }

    /**
     * Returns the Synchronizer built in onCreate, not the executor field.
     */
    @Override
    public Synchronizer getExecutor() {
        return services;
    }

    /**
     * Changes only the in-memory flag and logging. The user_is_admin preference read in onCreate
     * is not written here.
     */
    @Override
    public void setAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;

        if (isAdmin) {
            ((AppHelper) Logging.appHelper).enableLogcat();
            log.debug("User is admin");
        }
    }

    /**
     * Creates files/repo on first use. mkdir returns false when the directory already exists, so
     * repeated calls return the same path.
     */
    protected String getRepoPath() {
        File repoDir = new File(getFilesDir(), "repo");
        repoDir.mkdir();
        return repoDir.getAbsolutePath();
    }

    public boolean isAdminUser() {
        return isAdmin;
    }

    protected abstract void setLoggedIn(boolean loggedIn);

    /**
     * Starts the Synchronizer on the calling thread. Server activation, an immediate sync request
     * and the periodic background sync schedule then run on RxJava's computation scheduler.
     */
    protected void startServices() {
        services.start();

        Schedulers.computation().scheduleDirect(() -> {
            startBackgroundWork();
        });
    }

    private void startBackgroundWork() {
        services.setServerActive();
        services.requestSync();

        BackgroundWorkService.scheduleSync(getApplicationContext());
    }


    @Override
    public void setUserProperties(Map config) {
        this.configuration.setConfig(config);
    }

    /**
     * Clears the server session first, then the stored recipe data, and only then tells the
     * subclass the user is logged out.
     */
    @Override
    public void onLogout() {
        getServer().clearSession();
        getSession().clearRecipeData();
        setLoggedIn(false);
    }

    /**
     * Passes the account id to logging, crash reporting and analytics. Any exception is logged and
     * recorded instead of reaching the caller.
     */
    @Override
    public void setUsername(String username) {
        try {
            log.debug("Account ID: %s", username);
            CrashReporter.getInstance().logMessage(username);
            Analytics.getInstance().accountIdChanged(username);
        } catch (Exception exception) {
            log.exception(exception, "setAccountID: Caught exception");
            CrashReporter.getInstance().recordException(exception);
        }
    }

    @Override
    public ShoppingDatabase getSession() {
        return backendService;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }
}
