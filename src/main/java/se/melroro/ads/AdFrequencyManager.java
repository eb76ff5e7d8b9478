/*
 * Limits full-screen ads per ad unit using a last-shown time and a show count for each unit,
 * persisted through AdFrequencyStorage. init builds the singleton and queues load on the executor.
 * Until load finishes, recordShown writes into the in-memory data, and load then merges those
 * records into the stored ones. canShow, recordShown and the merge all synchronize on the
 * instance.
 */
package se.melroro.ads;

import org.joda.time.DateTime;

import java.util.List;
import java.util.concurrent.Executor;

import se.melroro.common.backend.Configuration;
import se.melroro.common.misc.Logging;

/**
 * How often a full-screen ad may show: at most once per configured number of minutes per ad unit,
 * counted from the last time one was shown (kept in adfrequency.json).
 */
public class AdFrequencyManager {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.AdFrequencyManager");

    private static AdFrequencyManager instance;

    private final AdFrequencyStorage storage;
    private final Configuration configuration;
    /**
     * Starts empty so that canShow and recordShown work before load has run.
     */
    private AdFrequencyData data = new AdFrequencyData();

    private AdFrequencyManager(String folder, Executor executor, Configuration configuration) {
        this.storage = new AdFrequencyStorage(folder, executor);
        this.configuration = configuration;
        executor.execute(this::load);
    }

    public static void init(String folder, Executor executor, Configuration configuration) {
        instance = new AdFrequencyManager(folder, executor, configuration);
    }

    public static AdFrequencyManager getInstance() {
        return instance;
    }

    private void load() {
        try {
            AdFrequencyData stored = storage.getData();
            if (stored != null) {
                synchronized (this) {
                    List<AdUnitData> recorded = data.adUnitData;
                    // data must point at the stored list before find runs, because find searches
                    // data.
                    data = stored;
                    for (AdUnitData unit : recorded) {
                        AdUnitData match = find(unit.adUnitId);
                        if (match == null) {
                            stored.adUnitData.add(unit);
                        } else {
                            // A unit shown before load finished keeps that newer time and adds its
                            // count. For example, a stored count of 5 plus 1 recorded gives 6.
                            match.lastShownAt = unit.lastShownAt;
                            match.totalCount += unit.totalCount;
                        }
                    }
                    // The merged data is saved only when something was recorded before loading,
                    // since otherwise it matches what was just read.
                    if (!recorded.isEmpty()) {
                        storage.saveData(data);
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("No ad frequency data: %s", e.getMessage());
        }
    }

    private AdUnitData find(String adUnitId) {
        for (AdUnitData unit : data.adUnitData) {
            // adUnitId must not be null, because equals is called on it.
            if (adUnitId.equals(unit.adUnitId)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * A frequency of 0 minutes means no full-screen ads at all.
     */
    public synchronized boolean canShow(String adUnitId) {
        int minutes = configuration.getFullscreenAdFreqMins();
        if (minutes == 0) {
            return false;
        }
        AdUnitData unit = find(adUnitId);
        // With 30 minutes and a last show at 10:00, this is false until 10:30 and true from 10:30
        // on, because a time equal to now is not after it. A unit with no record may show.
        return unit == null || unit.lastShownAt == null || !unit.lastShownAt.plusMinutes(minutes).isAfterNow();
    }

    public synchronized void recordShown(String adUnitId) {
        AdUnitData unit = find(adUnitId);
        if (unit == null) {
            unit = new AdUnitData();
            unit.adUnitId = adUnitId;
            data.adUnitData.add(unit);
        }
        unit.lastShownAt = DateTime.now();
        unit.totalCount++;
        // Every show is written out at once, so the time and count survive a restart.
        storage.saveData(data);
    }
}
