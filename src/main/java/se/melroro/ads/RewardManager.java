/*
 * Remembers when the user last earned a reward for each ad unit and answers whether that reward
 * still counts. Rewards load from rewards.json on the executor after construction, and until then
 * the in-memory set is empty. recordReward keeps one entry per unit, replacing the earlier one,
 * and saves the whole set. A reward counts for the rest of the local calendar day, or for one
 * minute in test mode.
 */
package se.melroro.ads;

import androidx.annotation.Keep;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

import se.melroro.common.backend.FileStorage;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.StorageFileData;
import se.melroro.common.misc.Logging;

public class RewardManager {
    private static final Logging.Logger logger = new Logging.Logger("Melroro.RewardManager");

    private static RewardManager instance;

    private final FileStorage storage;
    private Rewards rewards;

    private RewardManager(String folder, Executor executor) {
        storage = new FileStorage(
                folder + "/rewards.json",
                1,
                new TypeToken<StorageFileData<Rewards>>() {}.getType(),
                executor
        );

        rewards = new Rewards();
        // The load runs asynchronously, so hasActiveReward may report no reward until it finishes;
        // a failed read keeps the empty set.
        executor.execute(this::loadRewards);
    }

    public static void init(String folder, Executor executor) {
        instance = new RewardManager(folder, executor);
    }

    public static RewardManager getInstance() {
        return instance;
    }

    /**
     * Outside test mode, a reward received at 23:50 goes stale at midnight, ten minutes later,
     * because the local dates then differ.
     */
    private boolean isStale(DateTime receivedAt) {
        if (Server.isTestMode()) {
            Interval interval = new Interval(receivedAt, DateTime.now());
            // Test mode uses elapsed time instead: anything older than one minute is stale.
            return interval.toDuration().isLongerThan(Duration.standardMinutes(1));
        } else {
            return !DateTime.now().toLocalDate().equals(receivedAt.toLocalDate());
        }
    }

    private boolean isActiveReward(String adUnitId, Reward reward) {
        return reward.adUnitId.equals(adUnitId) && !isStale(reward.receivedAt);
    }

    private static boolean isOtherAdUnit(String adUnitId, Reward reward) {
        return !reward.adUnitId.equals(adUnitId);
    }

    private void loadRewards() {
        try {
            rewards = (Rewards) storage.readData().data;
        } catch (Exception e) {
            logger.error(e, "Failed to load rewards file");
        }
    }

    public boolean hasActiveReward(String adUnitId) {
        return rewards.rewards.stream().anyMatch(it -> isActiveReward(adUnitId, it));
    }

    public void recordReward(String adUnitId) {
        Rewards updatedRewards = new Rewards();
        Reward reward = new Reward();
        reward.adUnitId = adUnitId;
        reward.receivedAt = DateTime.now();
        // The new reward comes first, followed by every reward for other units, so the unit's
        // earlier entry is dropped.
        updatedRewards.rewards = Stream
                .concat(
                        Stream.of(reward),
                        rewards.rewards.stream().filter(it -> isOtherAdUnit(adUnitId, it))
                )
                .collect(Collectors.toList());

        // A new object is assigned instead of changing the list in place, so hasActiveReward
        // streams over either the old set or the new one.
        rewards = updatedRewards;
        storage.saveData(updatedRewards);
    }

    @Keep
    public static class Rewards {
        // CHECKSTYLE:OFF
        public List<Reward> rewards = new ArrayList<>();
        // CHECKSTYLE:ON
    }

    @Keep
    public static class Reward {
        // CHECKSTYLE:OFF
        public String adUnitId;
        public DateTime receivedAt;
        // CHECKSTYLE:ON
    }
}
