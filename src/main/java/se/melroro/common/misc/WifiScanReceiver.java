/*
 * Turns wifi scan broadcasts into a short ranked list of nearby access points. performScan reads
 * each completed scan and stores percent signal readings per BSSID. aggregateResults averages the
 * readings from the last 15 seconds and keeps the eight strongest in a snapshot. fetchResults
 * starts a scan at most once per 31 seconds and returns a shared SingleSubject, which onReceive
 * completes with that list or with an error when it is empty.
 */
package se.melroro.common.misc;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WifiScanReceiver extends BroadcastReceiver {

    private static final Logging.Logger log = new Logging.Logger("Melroro.WifiScanResultReceiver");

    private Context context;
    private io.reactivex.rxjava3.subjects.SingleSubject pendingResult;
    private WifiManager wifiManager;
    private Hashtable measurementsByBssid;
    private ScanSnapshot snapshot;
    private long lastScanTime;

    /**
     * Maps an RSSI in dBm linearly onto a percent, clamped to 0 at -100 or below and to 99 at -40
     * or above; e.g. -70 gives 30 / 60 * 100 = 50.
     */
    private static int toPercent(int level) {
        if (level <= -100) {
            return 0;
        } else if (level >= -40) {
            return 99;
        } else {
            return (int) (1.0f * (level - -100) / (-40 - -100) * 100);
        }
    }

    /**
     * Gives the key for measurementsByBssid, e.g. aa:bb:cc:dd:ee:ff becomes aabbccddeeff.
     */
    private static String normalizeBssid(ScanResult result) {
        return result.BSSID.replace(":", "");
    }

    public WifiScanReceiver(WifiManager wifiManager, Handler handler, Context context) {
        this.context = context;
        this.measurementsByBssid = new Hashtable<String, List<Measurement>>();
        this.wifiManager = wifiManager;
    }

    private void aggregateResults() {
        final int BUFFER_SIZE = 8;

        List resultList = new ArrayList();
        long now = SystemClock.elapsedRealtime();
        // Readings received 15000 ms or more before now are removed from their list and take no
        // part in the average.
        long deadline = now - 15000;
        int measurementCount = 0;

        Iterator it = measurementsByBssid.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            List measurements = (List)pair.getValue();
            Iterator it2 = measurements.iterator();
            int count = 0;
            int sum = 0;

            while(it2.hasNext()) {
                Measurement m = (Measurement)it2.next();

                if (m.receivedAt < deadline) {
                    it2.remove();
                } else {
                    sum += m.level;
                    count++;
                    measurementCount++;
                }
            }

            if (count != 0) {
                // mean value rounded towards plus infinity
                int average = (sum + (count-1))/count;
                // For example, sum 101 over 2 readings gives (101 + 1) / 2 = 51, and since levels
                // are never negative the division rounds up. The ssid field receives the
                // normalized BSSID key, not a network name.
                NetworkLevel measurement = new NetworkLevel(average, (String)pair.getKey());

                // insert into sorted list
                int j = 0;
                // Finds the first entry whose level is not above the new one, keeping the list in
                // descending order; on a tie the new entry goes first.
                while (j != resultList.size()) {
                    if (measurement.level >= ((NetworkLevel)resultList.get(j)).level) {
                        break;
                    }
                    j++;
                }

                // no lower entry found
                if (j == resultList.size()) {
                    j = -1;
                }

                // An insert can grow the list to nine entries, and the weakest, at index 8, is
                // dropped. A reading weaker than all eight kept entries is discarded.
                if (j != -1) {
                    resultList.add(j, measurement);

                    if (resultList.size() > BUFFER_SIZE) {
                        resultList.remove(BUFFER_SIZE);
                    }
                } else {
                    if (resultList.size() < BUFFER_SIZE) {
                        resultList.add(measurement);
                    }
                }
            }
        }

        log.debug("Calculated %d networks using %d measurements", resultList.size(), measurementCount);

        // With no fresh readings the snapshot is cleared, so getCachedResults reports an empty
        // list.
        if (resultList.size() == 0) {
            snapshot = null;
        } else {
            snapshot = new ScanSnapshot(resultList, now);
        }
    }

    private void performScan() {
        if (wifiManager != null) {
            // Either fine or coarse location permission is enough. With neither, results are not
            // read and the existing snapshot stays as it was.
            if ((androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                    && (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                log.warn("No permissions to fetch the scan results");
            } else {
                long now = SystemClock.elapsedRealtime();
                List<ScanResult> results = wifiManager.getScanResults();

                if (results != null) {
                    for (ScanResult result : results) {
                        String bssId = normalizeBssid(result);
                        List<Measurement> measurements = (List<Measurement>) MapUtils.getOrDefault(measurementsByBssid, bssId, null);

                        if (measurements == null) {
                            measurements = new ArrayList<Measurement>();
                            measurementsByBssid.put(bssId, measurements);
                        }

                        // if a new measurement exists
                        if (measurements.isEmpty() || measurements.get(measurements.size()-1).timestamp < result.timestamp) {
                            // getScanResults can return an already seen scan, so a reading is
                            // stored only when its scan timestamp is newer than the last one kept
                            // for that BSSID. receivedAt uses elapsedRealtime, the clock used for
                            // expiry.
                            Measurement measurement = new Measurement(toPercent(result.level), result.timestamp, now);
                            measurements.add(measurement);
                        }
                    }
                }

                aggregateResults();
            }
        }
    }

    public List getCachedResults() {
        // A snapshot 15 seconds old or older counts as stale and yields a new empty list.
        if ((snapshot == null) || (snapshot.timestamp <= SystemClock.elapsedRealtime() - 15000))
            return new ArrayList();

        return snapshot.networks;
    }

    public io.reactivex.rxjava3.core.Single fetchResults() {
        // While a scan is pending, every caller gets the same subject, so one broadcast answers
        // them all.
        if (pendingResult == null) {
            // check minimum time between scans
            if (SystemClock.elapsedRealtime() <= lastScanTime + 31000) {
                log.info("Cannot scan yet");

                List results = getCachedResults();

                if (results.isEmpty()) {
                    return io.reactivex.rxjava3.core.Single.error(new Error("Cannot scan yet"));
                } else {
                    return io.reactivex.rxjava3.core.Single.just(results);
                }
            }

            // The time is recorded before startScan, so a start that fails still blocks another
            // attempt for 31 seconds.
            lastScanTime = SystemClock.elapsedRealtime();

            log.debug("Scanning again");

            if (!wifiManager.startScan()) {
                log.error("Scanning failed");
                return io.reactivex.rxjava3.core.Single.error(new Error("Scanning failed"));
            }

            pendingResult = io.reactivex.rxjava3.subjects.SingleSubject.create();
        }

        return pendingResult;
    }

    // Called for each notification about a completed scan
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any scan-results broadcast, including scans this class did not start, adds readings
        // before the pending caller is answered.
        performScan();

        if (pendingResult != null) {
            List results = getCachedResults();

            if (results.isEmpty()) {
                pendingResult.onError(new Error("Cannot scan yet"));
            } else {
                pendingResult.onSuccess(results);
            }

            // Clearing the subject lets the next fetchResults start a fresh scan.
            pendingResult = null;
        }
    }

    /**
     * level is a 0..99 percent; timestamp is the scan result's own time, used for duplicate
     * checks; receivedAt is elapsedRealtime in ms, used for expiry.
     */
    private static class Measurement {
        public int level;
        public long timestamp;
        public long receivedAt;

        public Measurement(int level, long timestamp, long receivedAt) {
            this.level = level;
            this.timestamp = timestamp;
            this.receivedAt = receivedAt;
        }
    }

    public static class NetworkLevel {
        public int level;
        public String ssid;

        public NetworkLevel(int level, String ssid) {
            this.level = level;
            this.ssid = ssid;
        }
    }

    /**
     * timestamp is the elapsedRealtime at aggregation and is checked against the 15-second cache
     * window.
     */
    private static class ScanSnapshot {
        public List networks;
        public long timestamp;

        public ScanSnapshot(List networks, long timestamp) {
            this.networks = networks;
            this.timestamp = timestamp;
        }
    }
}
