package se.melroro.common.backend;

/**
 * What the synchronizers ask of the Synchronizer: a sync run soon (onCancelled), and a plugin to
 * run on every sync (onResult) or no longer (onUpdate).
 */
public interface SyncCallback {
    void onCancelled();

    void onResult(Synchronizer.SyncPlugin plugin);

    void onUpdate(Synchronizer.SyncPlugin plugin);
}
