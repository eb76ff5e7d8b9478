package se.melroro.common.backend.items;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import se.melroro.common.backend.ResultHolder;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.SyncCallback;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Logging;

//
// Implementation notes:
//
// Manual sorts are posted to the server by this synchronizer and cleared once they have been
// accepted or rejected by the server.
//
// The manualSorting field is PRIVATE, so all access must be locked using @lock
//

public class StoreSortSynchronizer implements Synchronizer.SyncPlugin {

    private static final Logging.Logger log = new Logging.Logger("Melroro.ItemsSortedByStoreSynchronizer");

    private final Server server;
    private final SyncCallback callback;
    private final int listId;
    private final int storeId;
    private final BehaviorSubject updates;

    private final Object lock = new Object();
    private ServerModels.ItemsSortedByStore sortedByStore;
    /**
     * Pending manual sort, held as collections of item ids, or null when nothing awaits posting.
     * It is read and written only under lock.
     */
    private List manualSorting;
    private String etag;

    public class SortUpdate {
        ServerModels.ItemsSortedByStore sortedByStore;
        boolean changed; // Indicates if the sort data was updated
    }

    public StoreSortSynchronizer(int listId, int storeId, Server server, SyncCallback callback) {
        this.listId = listId;
        this.storeId = storeId;
        this.server = server;
        this.callback = callback;
        this.updates = BehaviorSubject.create();
    }

    @Override
    public Synchronizer.PluginResult synchronize() {
        log.debug("Synchronizing");

        List manualSorting;

        synchronized (lock) {
            // Take a snapshot under the lock so the network call runs without holding it.
            manualSorting = this.manualSorting;
        }

        //
        // Post the changes to server
        //
        if (manualSorting != null) {
            try {
                server.updateItemListSortedByStore(listId, storeId, manualSorting);

                synchronized (lock) {
                    // Clear only if no newer sort was set while posting, so that a replacement
                    // still gets posted on the next run.
                    if (this.manualSorting == manualSorting) {
                        // Will be acknowledged below along with the retrieval of the latest order
                        this.manualSorting = null;
                    }
                }
            } catch (Server.ServerException e) {
                // Only client errors discard the sort. Other failures leave manualSorting set, so
                // a later synchronize call posts it again.
                if (!e.isClientError()) {
                    log.warn("Server exception when trying to add item to server, rethrowing");
                    throw e;
                }

                log.error(e, "Maunal sorting was not accepted on server - deleting it");

                // The server rejected this particular sort data, so delete it.
                synchronized (lock) {
                    this.manualSorting = null;
                }
            }
        }

        //
        // Retrieve the latest sort for the item list from server
        //
        ResultHolder<String, ServerModels.ItemsSortedByStore> result = server.getItemsSortedByStore(listId, storeId, etag);

        // The stored etag goes with the request, and a null result means nothing new since then.
        if (result != null) {
            synchronized (lock) {
                // The etag and the cached sort are updated even while a manual sort is pending, so
                // later requests stay conditional on the latest data.
                etag = result.key;
                sortedByStore = result.value;

                if (this.manualSorting == null) {
                    SortUpdate update = new SortUpdate();
                    update.changed = true;
                    update.sortedByStore = result.value;
                    updates.onNext(update);
                } else {
                    // A pending manual sort takes precedence, so don't notify anyone of the update
                    log.debug("Ignoring server update due to manual sorting data");
                }
            }
        } else {
            // No new data, so just re-update listener with the previous result (if any)
            SortUpdate update = new SortUpdate();
            // changed=false lets listeners keep their current order. sortedByStore is the last
            // fetched value.
            update.changed = false;
            update.sortedByStore = sortedByStore;

            updates.onNext(update);
        }

        return Synchronizer.PluginResult.Ok;
    }

    public int getListId() {
        return listId;
    }

    public Observable getUpdates() {
        return updates;
    }

    public int getStoreId() {
        return storeId;
    }

    /**
     * Each collection in sorting is one group of item ids, and the local sort flattens them in
     * order. For example, [[3,5],[2]] gives sortedItems [3,5,2] with no unknown items. It is
     * recorded here and posted by synchronize.
     */
    public void setManualSorting(List sorting) {
        log.info("Items in list %d sorted manually by store %d", listId, storeId);

        synchronized (lock) {
            manualSorting = sorting;

            ServerModels.ItemsSortedByStore newSort = new ServerModels.ItemsSortedByStore();
            newSort.sortedItems = (List)((List<Collection<Integer>>) sorting).stream().flatMap(Collection::stream).collect(Collectors.toList());

            SortUpdate update = new SortUpdate();
            update.changed = true;
            update.sortedByStore = newSort;

            updates.onNext(update);
        }

        // Called after leaving the lock, so the callback never runs while the lock is held.
        callback.requestSync();
    }

    @Override
    public String getName() {
        // The list and store ids make the name distinct for each pair.
        return getClass().getSimpleName() + "_" + listId + "_" + storeId;
    }
}
