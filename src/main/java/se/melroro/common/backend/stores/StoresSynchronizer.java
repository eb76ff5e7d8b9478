/*
 * Holds the current list of stores, keeps it in step with the server and a local file, and
 * publishes the stores not marked as deleted. The constructor queues load on the executor, and
 * every later change swaps in a new list under lock, writes it to the file and emits it. Deletion
 * takes two steps: deleteStore marks a store and asks for a sync, and flushDeletions later deletes
 * each marked store on the server and drops it locally. Server calls run outside the lock.
 */
package se.melroro.common.backend.stores;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.SyncCallback;
import se.melroro.common.misc.Logging;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

public class StoresSynchronizer {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.StoresSynchronizer");

    private final SyncCallback changeListener;
    private final Server server;
    private final ShoppingDatabase shoppingDatabase;
    private final StoresStorage storage;
    /**
     * A BehaviorSubject, so each new subscriber at once gets the last emitted list.
     */
    private final Subject<List<ServerModels.Store>> publisher;
    private final Object lock = new Object();
    /**
     * Hash of the last fetched server list; refresh skips the fetch when it is handed the same
     * value, and reset sets it to -1.
     */
    private int serverHash;
    private List<Store> stores = new ArrayList<>();
    /**
     * Set by load, refresh and reset, so whichever runs first decides the list and a late load
     * leaves it alone.
     */
    private boolean loaded;

    public StoresSynchronizer(Server server, ShoppingDatabase shoppingDatabase, SyncCallback changeListener, String path, Executor executor) {
        this.server = server;
        this.shoppingDatabase = shoppingDatabase;
        this.changeListener = changeListener;
        this.storage = new StoresStorage(path, executor);
        this.publisher = BehaviorSubject.create();
        executor.execute(this::load);
    }

    private void load() {
        synchronized (lock) {
            // A refresh or reset that ran first has already replaced the list.
            if (!loaded) {
                loaded = true;
                try {
                    stores = storage.getStores();
                } catch (IOException e) {
                    // A read failure starts the list empty rather than failing the load.
                    stores = new ArrayList<>();
                }
            }
            emitStores();
        }
    }

    private void emitStores() {
        LOG.debug("Emitting");
        publisher.onNext(stores.stream().filter(StoresSynchronizer::isActive).map(StoresSynchronizer::toModel).collect(Collectors.toList()));
    }

    private void save() {
        storage.saveData(stores);
        emitStores();
    }

    /**
     * Marks the list as loaded so a queued load cannot bring back the old file contents after the
     * clear.
     */
    public void reset() {
        synchronized (lock) {
            serverHash = -1;
            stores = new ArrayList<>();
            loaded = true;
            emitStores();
            storage.clearData();
        }
    }

    /**
     * Builds a new list from the current one, dropping each store for which f returns null, so the
     * previous list is never changed in place.
     */
    private List<Store> mapStores(Function<Store, Store> f) {
        List<Store> nextStores = new ArrayList<>(stores.size());
        for (Store store : stores) {
            Store newStore = f.apply(store);
            if (newStore != null) {
                nextStores.add(newStore);
            }
        }
        return nextStores;
    }

    public void refresh(int otherServerHash) {
        // For example, with serverHash 42, refresh(42) does nothing, refresh(43) fetches, and
        // refresh(-1) always fetches.
        if (otherServerHash == -1 || otherServerHash != serverHash) {
            ServerModels.Stores fetchedStores = this.server.getStores();
            this.serverHash = fetchedStores.hash;
            synchronized (lock) {
                stores = fetchedStores.list.stream()
                        .map(Store::new)
                        .collect(Collectors.toList());
                loaded = true;
                save();
            }
        }
    }

    public void addStore(String name) {
        ServerModels.Store newStore = this.server.addStore(name);
        synchronized (lock) {
            // Copies into an ArrayList first, since the current list may come from storage or
            // Collectors.toList, which does not promise a list that accepts add.
            this.stores = mapStores(Function.identity());
            stores.add(new Store(newStore));
            save();
        }
    }

    public void deleteStore(int id) {
        synchronized (lock) {
            // The store stays in the list, hidden from subscribers by isActive, until
            // flushDeletions removes it.
            this.stores = mapStores((store) -> markDeleted(id, store));
            save();
        }
        changeListener.requestSync();
    }

    /**
     * The flag goes on the object storage.saveStore returns, and that object replaces the listed
     * one, so drainDeletions later finds and removes this one.
     */
    private Store markDeleted(int id, Store store) {
        if (store.store.id == id) {
            Store retVal = storage.saveStore(store);
            retVal.isDeleted = true;
            return retVal;
        } else {
            return store;
        }
    }

    public void flushDeletions() {
        drainDeletions();
    }

    /**
     * Takes one marked store at a time under the lock and removes it outside the lock; an
     * exception from removeStore ends the loop and leaves the rest marked.
     */
    private void drainDeletions() {
        while (true) {
            final Optional<Store> storeOpt;
            synchronized (lock) {
                storeOpt = stores.stream().filter(StoresSynchronizer::isDeleted).findFirst();
            }
            storeOpt.ifPresent(this::removeStore);
            // Repeat until no store marked as deleted remains.
            if (!storeOpt.isPresent())
                return;
        }
    }

    private void removeStore(Store store) {
        // The server is called before the local removal, so if this call throws, the store stays
        // marked and a later flush retries it. A client error means the server has no such store,
        // as for items and active recipes: it is gone.
        try {
            this.server.deleteStore(store.store.id);
        } catch (Server.ServerException e) {
            if (!e.isClientError()) {
                throw e;
            }
        }
        synchronized (lock) {
            this.stores = mapStores((newStore) -> excludeStore(store, newStore));
            save();
        }
    }

    /**
     * Compares by reference, so if a refresh has swapped in new Store objects in the meantime,
     * nothing is dropped.
     */
    private static Store excludeStore(Store store, Store newStore) {
        return store == newStore ? null : newStore;
    }

    private static boolean isActive(Store store) {
        return !store.isDeleted;
    }

    private static boolean isDeleted(Store store) {
        return store.isDeleted;
    }

    public Observable<List<ServerModels.Store>> getPublisher() {
        return publisher;
    }

    private static ServerModels.Store toModel(Store store) {
        return store.store;
    }
}
