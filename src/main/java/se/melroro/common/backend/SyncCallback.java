package se.melroro.common.backend;

/**
 * What the synchronizers ask of the Synchronizer: a sync run soon (requestSync), and a plugin to
 * run on every sync (addPlugin) or no longer (removePlugin).
 */
public interface SyncCallback {
    void requestSync();

    void addPlugin(Synchronizer.SyncPlugin plugin);

    void removePlugin(Synchronizer.SyncPlugin plugin);
}
