/*
 * Owns wifi scanning for the whole process. start registers a WifiScanReceiver for scan-result
 * broadcasts and holds a scan-only wifi lock, scan delegates to that receiver, and stop undoes
 * both. start sets these up only when wifi is already enabled. Otherwise it still marks itself
 * started, so scan keeps returning an empty list until stop and a later start.
 */
package se.melroro.common.misc;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.ArrayList;

public class WifiScanner {

    private static final Logging.Logger log = new Logging.Logger("Melroro.WifiScanner");
    private static WifiScanner instance;

    private final Context appContext;
    private final Handler handler;

    private boolean started;
    private WifiManager wifiManager;
    private WifiManager.WifiLock wifiLock;
    private WifiScanReceiver receiver;
    private boolean wifiEnabledByUs;

    private WifiScanner(Context context) {
        this.appContext = context.getApplicationContext();
        // The Handler binds to the looper of the thread that calls init, so init must run on a
        // thread that has a Looper, as Application.onCreate does.
        this.handler = new Handler();
    }

    public static void init(Context context) {
        instance = new WifiScanner(context);
    }

    public static WifiScanner getInstance() {
        return instance;
    }

    /**
     * Without a registered receiver, returns a Single of an empty list and does not scan.
     */
    public io.reactivex.rxjava3.core.Single scan() {
        if (this.receiver != null) {
            return this.receiver.fetchResults();
        } else {
           return io.reactivex.rxjava3.core.Single.just(new ArrayList());
        }
    }

    public void start() {
        // Repeated start calls do nothing until stop resets the flag.
        if (!this.started) {
            this.started = true;

            wifiManager = (WifiManager)appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if ((this.wifiManager != null) && this.wifiManager.isWifiEnabled()) {
                log.debug("Creating lock");

                this.wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, this.appContext.getPackageName());
                this.wifiLock.acquire();

                log.debug("Registering");

                // register receiver for incoming scan results
                receiver = new WifiScanReceiver(this.wifiManager, this.handler, this.appContext);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                this.appContext.registerReceiver(this.receiver, intentFilter);
            }
        }
    }

    public void stop() {
        if (this.started) {
            log.info("Stopping");

            if (this.wifiManager != null) {
                if (this.receiver != null) {
                    log.info("Releasing");

                    this.appContext.unregisterReceiver(this.receiver);
                    this.receiver = null;

                    // The lock is created together with the receiver in start, so it is present
                    // whenever the receiver is.
                    this.wifiLock.release();
                    this.wifiLock = null;
                }

                if (this.wifiEnabledByUs) {
                    log.info("Disabling WIFI");

                    this.wifiManager.setWifiEnabled(false);
                    this.wifiEnabledByUs = false;
                }

                this.wifiManager = null;
            }

            this.started = false;
        }
    }
}
