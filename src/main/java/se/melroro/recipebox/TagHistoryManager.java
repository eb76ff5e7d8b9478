/*
 * Holds one shared history set up by init; getInstance returns null before that. Loading from
 * storage runs once on the executor, while addTag and clear may come first. The pendingChange and
 * clearedBeforeLoad flags tell loadTags whether to keep, merge or drop the stored list and whether
 * to write it back.
 */
package se.melroro.recipebox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import se.melroro.common.misc.Logging;

/**
 * Most-recently-used tag list, kept in memory and written to storage on every change once loaded.
 */
public class TagHistoryManager {

    private static final Logging.Logger LOG = new Logging.Logger("Melroro.TagHistoryManager");

    private static TagHistoryManager instance;

    private final TagHistoryStorage storage;
    /**
     * Every change swaps in a new list, and no list is edited after being stored, so a list
     * returned by getTags stays as it was.
     */
    private List tags;
    private boolean loaded;
    private boolean pendingChange;
    private boolean clearedBeforeLoad;

    public TagHistoryManager(String path, Executor executor) {
        this.storage = new TagHistoryStorage(path, executor);
        this.tags = new ArrayList<>();

        // Loading runs on the executor. Until it finishes, getTags returns only tags added since, and on a
        // read error those stay.
        executor.execute(() -> loadTags());
    }

    public static void init(String path, Executor executor) {
        instance = new TagHistoryManager(path, executor);
    }

    public static TagHistoryManager getInstance() {
        return instance;
    }

    private void loadTags() {
        List stored;
        try {
            stored = storage.getTags();
        } catch (IOException e) {
            LOG.warning(e, "Failed to load tag history");
            stored = null;
        }
        synchronized (this) {
            loaded = true;
            // With no earlier change, the stored list simply replaces the in-memory one, which is
            // kept on a read error, and nothing is written.
            if (!pendingChange) {
                if (stored != null) {
                    tags = stored;
                }
                return;
            }
            // Tags added before the load stay first and stored ones follow without repeats: added
            // [b, a] and stored [a, c] give [b, a, c]. After a clear, the stored tags are dropped.
            if (stored != null && !clearedBeforeLoad) {
                List merged = new ArrayList<>(tags);
                for (Object t : stored) {
                    if (!merged.contains(t)) {
                        merged.add(t);
                    }
                }
                tags = merged;
            }
            // Saved even when the read failed, since a change is pending.
            storage.saveData(tags);
        }
    }

    /**
     * True when the history entry s2 differs from the tag s1; s1 may be null.
     */
    private static boolean notEqual(String s1, String s2) {
        return !s2.equals(s1);
    }

    public synchronized void clear() {
        tags = new ArrayList<>();
        if (loaded) {
            storage.saveData(tags);
        } else {
            pendingChange = true;
            clearedBeforeLoad = true;
        }
    }

    public synchronized List getTags() {
        return tags;
    }

    // Moves the tag to the front of the history, dropping any earlier occurrence
    public synchronized void addTag(String tag) {
        List newTags = new ArrayList<>(tags.size() + 1);
        newTags.add(tag);
        newTags.addAll((Collection) tags.stream().filter(t -> notEqual(tag, (String) t)).collect(Collectors.toList()));
        tags = newTags;
        if (loaded) {
            storage.saveData(tags);
        } else {
            pendingChange = true;
        }
    }
}
