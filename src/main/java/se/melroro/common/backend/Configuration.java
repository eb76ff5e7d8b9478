package se.melroro.common.backend;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The server-given app configuration (the limits of the free version and the ad settings), kept
 * in configuration.json so that it holds before the first sync. A missing limit is 0: no limit.
 */
public class Configuration {
    private final FileStorage<Map<String, String>> storage;
    private volatile Map<String, String> config = new HashMap<>();
    private boolean configSet;

    public Configuration(String repoPath, Executor executor) {
        storage = new FileStorage<>(repoPath + "/configuration.json", 1,
                new TypeToken<StorageFileData<Map<String, String>>>() {}.getType(), executor);
        executor.execute(() -> {
            try {
                Map<String, String> stored = storage.readData().data;
                synchronized (this) {
                    if (!configSet) config = stored;
                }
            } catch (IOException e) {
                // None stored yet: the defaults hold until the server sends one.
            }
        });
    }

    /**
     * A null configuration (at logout) clears the stored one.
     */
    public void setConfig(Map<String, String> config) {
        synchronized (this) {
            configSet = true;
            if (config == null) {
                this.config = new HashMap<>();
                storage.clearData();
            } else {
                this.config = new HashMap<>(config);
                storage.saveData(this.config);
            }
        }
    }

    private int getInt(String key) {
        try {
            return Integer.parseInt(config.getOrDefault(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getMaxItems() {
        return getInt("maxItems");
    }

    public int getMaxItemlists() {
        return getInt("maxItemlists");
    }

    public int getMaxActiveRecipes() {
        return getInt("maxActiveRecipes");
    }

    public int getFullscreenAdFreqMins() {
        return getInt("fullscreenAdFreqMins");
    }

    public int getCollapsibleBannerAdFreqMins() {
        return getInt("collapsibleBannerAdFreqMins");
    }

    public boolean isAdFree() {
        return Boolean.parseBoolean(config.get("adFree"));
    }

    public boolean isLocationFeatureEnabled() {
        return Boolean.parseBoolean(config.get("locationFeatureEnabled"));
    }
}
