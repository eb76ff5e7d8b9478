/*
 * Turns the Items snapshots published by ItemsSynchronizer into sorted ItemsEmission lists for one
 * list, filtered to that list and optionally to untaken items. Subscribing to the observable
 * listens to the items publisher and, in Store order, to the updates of a ref-counted
 * StoreSortSynchronizer. Both callbacks end in emit. Store order needs both an items snapshot and
 * a built order map, so whichever arrives first waits for the other. changeList and release drop
 * the store-sort hold and its order map, so the next sort update rebuilds them.
 */
package se.melroro.common.backend.items;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.items.datamodels.Item;
import se.melroro.common.backend.items.datamodels.Items;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.RefCounted;

public class ItemsStream {
    private static final Logging.Logger log = new Logging.Logger("Melroro.ItemsStream");

    private final ItemsSynchronizer repository;
    private final Observable observable;
    private final boolean hideTaken;

    private int listId;
    private ServerModels.ItemListSortOrder sortOrder;

    /**
     * Set when a subscriber arrives; emit pushes into it, so it needs a subscriber to have set it
     * first.
     */
    private ObservableEmitter emitter;
    /**
     * Latest snapshot from the publisher; null until the first publish, and store-sort updates are
     * ignored until then.
     */
    private Items items;
    private RefCounted<StoreSortSynchronizer> storeSorting; // Only used when sorting by store
    /**
     * True when items arrived in Store order before any order map existed; the next sort update
     * clears it and emits.
     */
    private boolean awaitingSortData;

    /**
     * Maps id_local to a store position; null means no sort data yet. It is rebuilt on changed
     * updates and extended by emit for items the store sort omits.
     */
    private HashMap<Long, OrderEntry> orderByItemId; // Only used when sorting by store
    private Disposable subscription;

    /**
     * manuallySorted is true only in Store order, for items taken from the sortedItems list.
     */
    public static class SortedEntry {
        public Item item;
        public boolean manuallySorted;
    }

    public static class ItemsEmission {
        public List items;
        public ServerModels.ItemListSortOrder sortOrder;
    }

    private static class OrderEntry {
        public long itemId;
        public int sortIndex;
        public boolean manuallySorted;

        public OrderEntry(long itemId, int sortIndex, boolean manuallySorted) {
            this.itemId = itemId;
            this.sortIndex = sortIndex;
            this.manuallySorted = manuallySorted;
        }
    }

    public ItemsStream(int listId, boolean hideTaken, ServerModels.ItemListSortOrder sortOrder, int storeId, ItemsSynchronizer repository) {
        this.listId = listId;
        this.hideTaken = hideTaken;
        this.sortOrder = sortOrder;
        this.repository = repository;

        if (sortOrder == ServerModels.ItemListSortOrder.Store) {
            storeSorting = repository.getOrCreateVisit(listId, storeId);
        }

        // Each new subscription runs onSubscribe and replaces the emitter field, so emissions go
        // to the latest subscriber.
        observable = Observable.create(emitter -> onSubscribe(emitter));
    }

    private void disposeAndRelease(Disposable disposable) {
        disposable.dispose();
        release();
    }

    private void onSubscribe(ObservableEmitter emitter) {
        this.emitter = emitter;

        Disposable subscription = repository.getItemsPublisher().subscribe(i -> onItemsUpdated((Items) i));
        if (storeSorting != null)
            this.subscription = storeSorting.getValue().getUpdates().subscribe(u -> onStoreSortChanged((StoreSortSynchronizer.SortUpdate) u));

        // Cancelling disposes the items subscription and releases the store-sort hold, along with
        // its update subscription.
        emitter.setCancellable(() -> disposeAndRelease(subscription));
    }

    private void onStoreSortChanged(StoreSortSynchronizer.SortUpdate update) {
        if (items == null)
            return; // Postpone processing until we also have items

        // Changed data, or the first update, rebuilds the map. An unchanged update only emits if
        // items were held back waiting for it.
        if (update.changed || orderByItemId == null) {
            awaitingSortData = false;
            orderByItemId = new HashMap<>();

            // Unknown and sorted items share one running sort index
            AtomicInteger sortIndex = new AtomicInteger(0);

            // Unknown items are numbered before sorted ones from one counter: unknownItems [7] and
            // sortedItems [3,5] get 1, 2 and 3. Ids are matched on the server id, but entries are
            // keyed by id_local. Ids missing from the snapshot are skipped, and a repeated id
            // keeps its later, higher index.
            if (update.sortedByStore.unknownItems != null) {
                update.sortedByStore.unknownItems.stream().forEach(itemId -> items.items.stream()
                        .filter(i2 -> i2.id == itemId)
                        .findFirst()
                        .ifPresent(item -> addUnknownItem(itemId, sortIndex, item)));
            }

            if (update.sortedByStore.sortedItems != null) {
                update.sortedByStore.sortedItems.stream().forEach(itemId -> items.items.stream()
                        .filter(i2 -> i2.id == itemId)
                        .findFirst()
                        .ifPresent(item -> addSortedItem(itemId, sortIndex, item)));
            }

            emit();
        } else if (awaitingSortData) {
            awaitingSortData = false;
            emit();
        }
    }

    private void addUnknownItem(Integer itemId, AtomicInteger unknownSortIndex, Item item) {
        orderByItemId.put(item.id_local, new OrderEntry(itemId, unknownSortIndex.incrementAndGet(), false));
    }

    private void addSortedItem(Integer itemId, AtomicInteger sortIndex, Item item) {
        orderByItemId.put(item.id_local, new OrderEntry(itemId, sortIndex.incrementAndGet(), true));
    }

    private void onItemsUpdated(Items items) {
        this.items = items;

        // Store order with no map yet: hold the emission until onStoreSortChanged builds the map.
        if (sortOrder == ServerModels.ItemListSortOrder.Store && orderByItemId == null) {
            // List is sorted by store, but items by store sorting hasn't arrived - don't emit yet,
            // emitting is done once the sort data arrives
            log.debug("Items updated before items sorted by store update");
            awaitingSortData = true;
        } else {
            emit();
        }
    }

    /**
     * Keeps only items in the current list with local text, then drops taken items if hideTaken is
     * set.
     */
    private void emit() {
        Stream<Item> stream = items.items.stream().filter(i -> isInList(i));

        if (hideTaken) {
            stream = stream.filter(i -> isVisible(i));
        }

        ItemsEmission emission = new ItemsEmission();

        if (sortOrder == ServerModels.ItemListSortOrder.Store) {
            // Items without a store position get indices -1, -2, … in snapshot order, so they sort
            // before every store-ordered item, the last one first. Unsorted A and B get -1 and -2
            // and come out B, A, 1, 2. This branch expects orderByItemId to exist, which the
            // guards in onItemsUpdated and changeList ensure.
            AtomicInteger unsortedSortIndex = new AtomicInteger(0);
            List<Item> allItems = stream.collect(Collectors.toList());
            allItems.forEach(i -> addUnsortedItem(unsortedSortIndex, i));

            emission.items = allItems.stream()
                    .sorted((i1, i2) -> compareByStoreIndex(i1, i2))
                    .map(i -> toSortedEntry(i))
                    .collect(Collectors.toList());
        } else {
            switch (sortOrder) {
                case Manual:
                    stream = stream.sorted((i1, i2) -> compareManualIndex(i1, i2));
                    break;
                case Date:
                    // Newest first, because the comparator compares i2 with i1.
                    stream = stream.sorted((i1, i2) -> compareByAddedDate(i1, i2));
                    break;
                case Grouped:
                    stream = stream.sorted((i1, i2) -> compareByGroupedIndex(i1, i2));
                    break;
                case Default:
                case Unknown:
                    stream = stream.sorted((i1, i2) -> compareByDefaultIndex(i1, i2));
                    break;
            }

            // Entries outside Store order are never flagged manually sorted.
            emission.items = stream.map(i -> toEntry(i)).collect(Collectors.toList());
        }

        emission.sortOrder = sortOrder;
        log.debug("Emitting %d items", emission.items.size());
        emitter.onNext(emission);
    }

    private void addUnsortedItem(AtomicInteger unsortedSortIndex, Item item) {
        // containsKey keeps a position once it is assigned, so a store or earlier unsorted index
        // is never overwritten here.
        if (!orderByItemId.containsKey(item.id_local)) {
            orderByItemId.put(item.id_local, new OrderEntry(item.id_local, -unsortedSortIndex.incrementAndGet(), false));
        }
    }

    private static int compareByAddedDate(Item i1, Item i2) {
        return i2.addedAt.compareTo(i1.addedAt);
    }

    private int compareByStoreIndex(Item i1, Item i2) {
        return Integer.compare(orderByItemId.get(i1.id_local).sortIndex, orderByItemId.get(i2.id_local).sortIndex);
    }

    private static int compareByDefaultIndex(Item i1, Item i2) {
        return Long.compare(i1.defaultSortIndex, i2.defaultSortIndex);
    }

    private static int compareByGroupedIndex(Item i1, Item i2) {
        return Long.compare(i1.groupedSortIndex, i2.groupedSortIndex);
    }

    private static int compareManualIndex(Item i1, Item i2) {
        return Long.compare(i1.manualSortIndex_local, i2.manualSortIndex_local);
    }

    /**
     * A taken item stays visible only if it is permanent.
     */
    private static boolean isVisible(Item item) {
        return !item.isTaken_local || item.isPermanent_local;
    }

    private static SortedEntry toEntry(Item item) {
        SortedEntry entry = new SortedEntry();
        entry.item = item;
        entry.manuallySorted = false;
        return entry;
    }

    private SortedEntry toSortedEntry(Item item) {
        SortedEntry entry = new SortedEntry();
        entry.item = item;
        entry.manuallySorted = orderByItemId.get(item.id_local).manuallySorted;
        return entry;
    }

    private boolean isInList(Item item) {
        return item.listId_local == listId && item.text_local != null;
    }

    /**
     * The old store-sort hold is released first. In Store order, the emission waits for the new
     * visit's first update. Otherwise it emits at once from the current snapshot, which emit
     * reads, so items should already have arrived.
     */
    public void changeList(int listId, ServerModels.ItemListSortOrder sortOrder, int storeId) {
        release();

        this.listId = listId;
        this.sortOrder = sortOrder;

        if (sortOrder == ServerModels.ItemListSortOrder.Store) {
            storeSorting = repository.getOrCreateVisit(listId, storeId);
            subscription = storeSorting.getValue().getUpdates().subscribe(u -> onStoreSortChanged((StoreSortSynchronizer.SortUpdate) u));
        } else {
            emit();
        }
    }

    /**
     * Does nothing unless a store sort is held. Clearing orderByItemId makes the next store update
     * rebuild the order from scratch.
     */
    public void release() {
        if (storeSorting != null) {
            if (subscription != null)
                subscription.dispose();
            subscription = null;

            storeSorting.release();
            storeSorting = null;

            orderByItemId = null;
        }
    }

    public Observable getObservable() {
        return observable;
    }

}
