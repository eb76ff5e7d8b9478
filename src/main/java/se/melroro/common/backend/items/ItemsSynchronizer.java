/*
 * Keeps the in-memory shopping item list, saves it through ItemsStorage and reconciles it with the
 * server. Each item has a server value and a *_local value for each editable field. Public edit
 * methods change only the local values under lock, save and publish the new list, then ask the
 * SyncCallback for a sync. flushChanges later pushes new items, edits, deletions, manual sort
 * orders and check toggles, copying the server answers back so the two values agree again.
 * refreshItems pulls the server list when its hash changes, and most updates replace currentItems
 * with a rebuilt Items object instead of changing the published list in place.
 */
package se.melroro.common.backend.items;

import io.reactivex.rxjava3.subjects.PublishSubject;

import android.database.Cursor;
import android.text.TextUtils;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.SyncCallback;
import se.melroro.common.backend.items.datamodels.Item;
import se.melroro.common.backend.items.datamodels.Items;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.misc.ElapsedClock;
import se.melroro.common.misc.ObjectUtils;
import se.melroro.common.misc.AppHost;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Maybe;
import se.melroro.common.misc.RefCounted;
import se.melroro.common.misc.Releaser;

import io.reactivex.rxjava3.subjects.Subject;

public class ItemsSynchronizer {

    private static final Logging.Logger LOGGER = new Logging.Logger("Melroro.ItemsSynchronizer");

    /**
     * Guards currentItems and visits. Server calls are made outside it, so a slow request does not
     * hold up local edits or readers.
     */
    private final Object lock = new Object();

    private final Server server;
    private final ShoppingDatabase database;
    private final AppHost context;
    private final ElapsedClock clock;
    private final SyncCallback notifier;
    private final ItemsStorage storage;
    /**
     * Store-sort synchronizers shared by reference count, at most one per list and store pair;
     * each is also registered as a plugin with notifier while it lives here.
     */
    private final List<RefCounted<StoreSortSynchronizer>> visits;

    /**
     * Both are BehaviorSubjects, so a subscriber that arrives late still gets the latest item list
     * or limit flag at once.
     */
    private final Subject itemsPublisher;
    private final Subject limitPublisher;

    /**
     * Emits server exceptions for new items the server refused with a client error, except those
     * with status 410.
     */
    private final PublishSubject errorReporter;

    /**
     * Null until loadItems has run. Public methods such as addItem and countItemsInList
     * dereference it without a null check, so they rely on the load having finished.
     */
    private Items currentItems;
    /**
     * Hash of the last server list fetched. clearItems sets it to -1, so the next refreshItems
     * fetches whatever hash it is given.
     */
    private int lastServerHash;

    /**
     * Source of the random id_local values given to new, copied, imported and server-only items.
     */
    private final Random random = new Random();

    /**
     * The two subjects are created before loadItems is queued, because an executor that runs the
     * task at once would publish through itemsPublisher straight away. errorReporter and visits
     * are set afterwards, and loadItems does not use them.
     */
    public ItemsSynchronizer(AppHost context, ElapsedClock clock, SyncCallback notifier, String path, Executor executor) {
        this.server = context.getServer();
        this.database = context.getSession();
        this.clock = clock;
        this.notifier = notifier;

        storage = new ItemsStorage(path, executor);
        this.context = context;

        itemsPublisher = io.reactivex.rxjava3.subjects.BehaviorSubject.create();
        limitPublisher = io.reactivex.rxjava3.subjects.BehaviorSubject.create();

        // We'll load the items from legacy db if there is no item db
        executor.execute(this::loadItems);

        errorReporter = PublishSubject.create();

        visits = new ArrayList<>();
    }

    /**
     * Each call adds another pair of subscriptions, so it is meant to be called once. Both an
     * item-list emission and a stores emission recompute the limit; the emitted values themselves
     * are ignored.
     */
    public void subscribe() {
        getItemsPublisher().subscribe(items -> onItemsChanged((Items) items));
        context.getStoresObservable().subscribe(value -> onItemLimitChanged((Boolean) value));
    }

    private void onItemsChanged(Items ignored) {
        updateItemLimit();
    }

    private void onItemLimitChanged(Boolean ignored) {
        updateItemLimit();
    }

    /**
     * Publishes true only for non-premium users with a nonzero configured maximum whose unchecked
     * items reach it. Example: maxItems 20 with 20 unchecked and 5 checked items gives 20 >= 20,
     * so true; with maxItems 0 the flag stays false.
     */
    private void updateItemLimit() {
        boolean limit = false;

        if (!context.isPremium()) {
            int maxItems = context.getConfiguration().getMaxItems();

            if (maxItems != 0) {
                int itemCount = 0;

                // Ignore checked items, only count unchecked items against item limit
                synchronized (lock) {
                    if (currentItems != null) {
                        itemCount = (int) currentItems.items.stream()
                                .filter(item -> !item.isChecked_local)
                                .count();
                    }
                }

                limit = itemCount >= maxItems;
            }
        }

        LOGGER.debug("Reached item limit: %s", limit);
        limitPublisher.onNext(limit);
    }

    public PublishSubject getErrorReporter() {
        return errorReporter;
    }

    public Observable getLimitPublisher() {
        return limitPublisher;
    }

    /**
     * Runs on the executor. An IOException from storage means no stored list, so an empty one is
     * built and filled from the legacy database. A failure part way through that import is
     * swallowed, and the items read before it stay in the list.
     */
    private void loadItems() {
        try {
            LOGGER.debug("Trying to load items");
            currentItems = storage.getItems();
        } catch (IOException e) {
            currentItems = new Items();
            currentItems.items = new ArrayList<>();

            // No stored items, check if there is an old database that we should import
            LOGGER.debug("Trying to load items from old db");
            try {
                loadItemsFromLegacyDb(currentItems);
            } catch (Exception e1) {
                // Swallow
            }
        }

        // Saving here writes either the stored list or the imported one back to storage and emits
        // the first value on itemsPublisher.
        synchronized (lock) {
            saveAndPublish();
        }
    }

    /**
     * Copies every row of the legacy item table into items, giving each a fresh random id_local.
     * The legacy table is cleared only after the whole cursor has been read, so an exception
     * leaves it intact for a later attempt.
     */
    private void loadItemsFromLegacyDb(Items items) {
        Cursor c = database.queryItems();
        try {

        // Walks the cursor from the first row until it is past the last; an empty cursor makes the
        // loop body run zero times.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Item i = new Item();
            i.id = c.getInt(c.getColumnIndexOrThrow("serverid"));
            i.id_local = random.nextLong();
            i.text = c.getString(c.getColumnIndexOrThrow("text"));
            i.text_local = c.getString(c.getColumnIndexOrThrow("newtext"));
            i.isPermanent = c.getInt(c.getColumnIndexOrThrow("permanent")) == 1;
            i.isPermanent_local = c.getInt(c.getColumnIndexOrThrow("newpermanent")) == 1;
            i.matchingItem = c.getString(c.getColumnIndexOrThrow("matching"));
            i.matchingItem_local = c.getString(c.getColumnIndexOrThrow("newmatching"));
            i.placeCategory = c.getString(c.getColumnIndexOrThrow("pctext"));
            if (c.getInt(c.getColumnIndexOrThrow("has_pm")) == 1) {
                // Possible matches are looked up by the value in the cursor's first column, and
                // only for rows flagged with has_pm = 1.
                i.possibleMatches = database.getPossibleMatches(c.getLong(0));
            }
            i.knownItemText = c.getString(c.getColumnIndexOrThrow("knownitemtext"));
            i.listId = c.getInt(c.getColumnIndexOrThrow("list_id"));
            i.listId_local = c.getInt(c.getColumnIndexOrThrow("list_id_local"));
            i.checkedAfterStart = c.getInt(c.getColumnIndexOrThrow("secs_after_start"));
            i.checkedAt_local = c.getLong(c.getColumnIndexOrThrow("checked_at_local"));
            i.isTaken = c.getInt(c.getColumnIndexOrThrow("taken")) == 1;
            i.isTaken_local = c.getInt(c.getColumnIndexOrThrow("taken_local")) == 1;
            i.isChecked = c.getInt(c.getColumnIndexOrThrow("checked")) == 1;
            i.isChecked_local = c.getInt(c.getColumnIndexOrThrow("checked_local")) == 1;
            i.matchingItemText = c.getString(c.getColumnIndexOrThrow("matching_item"));

            i.addedAt = new DateTime(c.getLong(c.getColumnIndexOrThrow("added_at")));
            i.addedAt_local = c.getLong(c.getColumnIndexOrThrow("added_at_local"));
            i.barcode = c.getString(c.getColumnIndexOrThrow("barcode"));
            // The stored integers are enum ordinals. A value outside the range of values() throws,
            // which ends the import inside loadItems.
            i.barcodeType = ServerModels.BarcodeType.values()[c.getInt(c.getColumnIndexOrThrow("barcode_type"))];
            i.voiceSearchText = c.getString(c.getColumnIndexOrThrow("voice"));
            i.source = ServerModels.ItemSource.values()[c.getInt(c.getColumnIndexOrThrow("source"))];

            i.defaultSortIndex = c.getInt(c.getColumnIndexOrThrow("order_default"));
            i.manualSortIndex = c.getInt(c.getColumnIndexOrThrow("order_manual"));
            i.manualSortIndex_local = c.getInt(c.getColumnIndexOrThrow("order_manual_local"));
            i.groupedSortIndex = c.getInt(c.getColumnIndexOrThrow("order_grouped"));

            i.checkedReason_local = ServerModels.ItemCheckedReason.values()[c.getInt(c.getColumnIndexOrThrow("taken_reason_local"))];
            // Location is stored as text. Both coordinates are parsed only when the latitude text
            // is non-empty, otherwise they keep the Item defaults.
            String sLocX = c.getString(c.getColumnIndexOrThrow("taken_latitude"));
            if (sLocX != null && !sLocX.isEmpty()) {
                i.checked_latitude = Double.parseDouble(sLocX);
                i.checked_longitude = Double.parseDouble(c.getString(c.getColumnIndexOrThrow("taken_longitude")));
            }
            i.checked_position_accuracy = c.getInt(c.getColumnIndexOrThrow("taken_pos_accuracy"));
            i.manuallySelectedStoreId = c.getInt(c.getColumnIndexOrThrow("man_sel_storeid"));
            i.groupedText = c.getString(c.getColumnIndexOrThrow("grouped_text"));
            i.searchedText = c.getString(c.getColumnIndexOrThrow("searched_text"));
            i.steps = c.getInt(c.getColumnIndexOrThrow("steps"));

            // Networks are fetched by the server id, not by the cursor row.
            i.networks = database.getItemNetworks(i.id);

            items.items.add(i);

            c.moveToNext();
        }
        } finally {
            c.close();
        }

        database.clearItems();
    }

    /**
     * pushNewItems runs first, so items created offline get server ids before the steps that send
     * item.id. A ServerException rethrown by any step leaves this method before saveAndPublish, so
     * changes it already made to currentItems stay only in memory until the next save.
     */
    public void flushChanges() {
        // Non-short-circuit or, so that every kind of change is pushed
        if (pushNewItems() | pushChangedItems() | sortPendingLists() | toggleChangedItems()) {
            // Might modify the items above, must be synchronized
            synchronized (lock) {
                saveAndPublish();
            }
        }
    }

    // Goes through all changed items and syncs the changes to the server.
    // Also clears items that have been deleted at the server
    private boolean pushChangedItems() {
        // Matches synced items with unsent edits, and items whose text was cleared to mark them
        // for deletion. Unsynced items with text are left to pushNewItems.
        return applyToMatching(item -> (item.id != 0 || TextUtils.isEmpty(item.text_local)) && hasLocalChanges(item), this::syncItemToServer);
    }

    // Generic method for finding items to apply server changes to.
    private boolean applyToMatching(Predicate<Item> filter, Function<Item, Boolean> serverAction) {
        AtomicBoolean result = new AtomicBoolean(false);

        // Null means loadItems has not finished, so there is nothing to push yet.
        if (currentItems == null) {
            return false;
        }

        Optional<Item> change;
        do {
            // Only the search holds the lock; serverAction makes its network call outside it, and
            // the loop repeats until the filter matches nothing. The result is true if any
            // action returned true.
            synchronized (lock) {
                change = currentItems.items.stream()
                        .filter(filter)
                        .findFirst();
            }
            change.ifPresent(item -> {
                boolean x = serverAction.apply(item);
                if (x) {
                    result.set(true);
                }
            });
        }
        while (change.isPresent());

        return result.get();
    }

    /**
     * A null or empty text_local counts as a change, because deleteLocalItem marks a synced item
     * for deletion by clearing that field.
     */
    private boolean hasLocalChanges(Item item) {
        return item.text_local == null
                || item.text_local.length() == 0
                || !item.text_local.equals(item.text)
                || item.listId_local != item.listId
                || item.isPermanent_local != item.isPermanent
                || !ObjectUtils.equal(item.matchingItem_local, item.matchingItem);
    }

    /**
     * Three cases: cleared text deletes the item on the server when it has a server id and always
     * removes it locally; a synced item with edits is sent with its local values and refreshed
     * from the reply; anything else returns false without a server call.
     */
    private Boolean syncItemToServer(Item item) {
        try {
            if (item.text_local == null || item.text_local.length() == 0) {
                if (item.id != 0) {
                    LOGGER.info("Deleting item from server: " + item.id);
                    server.deleteItem(item.id);
                }
                synchronized (lock) {
                    // Removal is by id_local, so an unsynced item with empty text is dropped
                    // without any server call.
                    currentItems = removeMatching(i -> i.id_local == item.id_local);
                }
            }
            else if (item.id != 0) {
                LOGGER.info("Updating item on server: " + item.id);
                final ServerModels.Item itemFromServer = server.editItem(item.id, item.text_local, item.listId_local, item.matchingItem_local, item.isPermanent_local, item.barcode, item.barcodeType);
                synchronized (lock) {
                    // The reply replaces both server and local values, so hasLocalChanges turns
                    // false and applyToMatching moves on; check toggles not yet sent are kept.
                    currentItems = mapWithPredicate(i -> i.id == item.id, o -> copyServerFieldsKeepingCheck(itemFromServer, o));
                }

                return true;
            }
            else {
                return false;
            }
        }
        catch (Server.ServerException e) {
            // A client error is taken to mean the item is already gone on the server, so it is
            // removed locally by server id and the loop goes on.
            if (e.isClientError()) {
                LOGGER.warn("Server exception (client error) when trying to update/delete item from server, item is probably already deleted");
                synchronized (lock) {
                    currentItems = removeMatching(item1 -> item1.id == item.id);
                }
            }
            else {
                // Whoops, throw it
                LOGGER.warn("Server exception when trying to update/delete item from server, rethrowing");
                // Other errors propagate through applyToMatching and flushChanges, leaving the
                // item unchanged for a later flush.
                throw e;
            }
        }

        return true;
    }

    /**
     * Every item without a server id is sent. Each action either gives the item an id, merges it
     * away or deletes it, or it throws.
     */
    private boolean pushNewItems() {
        return applyToMatching(item -> item.id == 0, this::addItemToServer);
    }

    private Boolean addItemToServer(final Item item) {
        LOGGER.info("Adding item to server: %s", item.text_local);

        try {
            // Seconds between adding the item and sending it, from the elapsed clock. Example:
            // added at 5000 ms and sent at 125500 ms gives 120.
            final int checkedAfterStart = (int) ((clock.elapsedMillis() - item.addedAt_local) / 1000L);
            final ServerModels.Item serverItem = server.addItem(item.text_local, item.listId_local, checkedAfterStart, item.barcode, item.barcodeType, item.voiceSearchText, item.source);

            // Lock after server call to avoid slow lock congestion
            synchronized (lock) {
                // The server may answer with the id of an item that is already in the list, in
                // which case the new local item is merged into it.
                Optional<Item> match = currentItems.items.stream()
                        .filter(i -> i.id == serverItem.id)
                        .findFirst();

                // Check if item has already been added
                if (match.isPresent()) {
                    LOGGER.info("New item was merged with item with server id " + serverItem.id);
                    // mergeIntoExisting drops the new local item by id_local and refreshes the
                    // existing one from the reply.
                    currentItems = mapItems(i -> mergeIntoExisting(item, serverItem, i));
                }
                else {
                    LOGGER.info("New item got server id " + serverItem.id);
                    match = currentItems.items.stream()
                            .filter(i -> i.id_local == item.id_local)
                            .findFirst();
                    if (match.isPresent()) {
                        // The local item keeps its id_local and takes the new server id, so later
                        // lookups by either id find it.
                        currentItems = mapWithPredicate(i -> i.id_local == item.id_local, o -> applyServerIdAndFields(serverItem, o));
                    }
                    else {
                        // The new item has been removed locally
                        LOGGER.info("Local item %d removed ", item.id_local);
                        // The item was deleted locally while the request ran, so the list is left
                        // as it is and false is returned.
                        return false;
                    }
                }
            }
        }
        catch (Server.ServerException e) {
            if (e.isClientError()) {
                // Server did not accept this item, just delete it locally
                LOGGER.error(e, "New item was not accepted on server - deleting it");

                synchronized (lock) {
                    currentItems = removeMatching(i -> i.id_local == item.id_local);
                }

                // Status 410 still removes the item locally but is not reported on errorReporter.
                if (e.getStatusCode() != 410) {
                    errorReporter.onNext(e);
                }
            }
            else {
                // Whoops, throw it
                LOGGER.warn("Server exception when trying to add item to server, rethrowing");
                throw e;
            }
        }

        return true;
    }

    /**
     * Gives a newly added item its server id, then takes the server fields while keeping any
     * pending check toggle.
     */
    private void applyServerIdAndFields(ServerModels.Item item, Item o) {
        o.id = item.id;
        copyServerFieldsKeepingCheck(item, o);
    }

    /**
     * copyServerFields overwrites isTaken_local and isChecked_local. When they differed from the
     * server values before the copy, the local values are restored so toggleChangedItems still
     * sends them. Example: isChecked false and isChecked_local true stays true locally after the
     * copy.
     */
    private void copyServerFieldsKeepingCheck(ServerModels.Item item, Item o) {
        boolean pending = o.isTaken != o.isTaken_local || o.isChecked != o.isChecked_local;
        boolean taken = o.isTaken_local;
        boolean checked = o.isChecked_local;
        copyServerFields(item, o);
        if (pending) {
            o.isTaken_local = taken;
            o.isChecked_local = checked;
        }
    }

    /**
     * Used with mapItems over the whole list: returning null drops the new local item, the item
     * holding the returned server id gets the server fields, and every other item passes through
     * unchanged.
     */
    private Item mergeIntoExisting(Item item, ServerModels.Item newItem, Item i) {
        if (i.id_local == item.id_local) {
            // The item was merged, so we'll remove it
            return null;
        }
        if (i.id == newItem.id) {
            Item copy = storage.findItem(i);
            copyServerFields(newItem, copy);
            return copy;
        }
        return i;
    }

    /**
     * Finds items whose taken or checked state differs from the server, or that carry a location
     * still to be sent.
     */
    private boolean toggleChangedItems() {
        return applyToMatching(ItemsSynchronizer::hasPendingChanges, this::toggleItemOnServer);
    }

    /**
     * A nonzero checked_latitude counts as pending, so location data added by updateVisitItem is
     * sent even when the check state already matches.
     */
    private static boolean hasPendingChanges(Item item) {
        return item.isTaken != item.isTaken_local
                || item.isChecked != item.isChecked_local
                || item.checked_latitude != 0;
    }

    /**
     * Sends the local check state with its network and location data. The reply is applied only if
     * the item has not been toggled or located again while the request ran.
     */
    private Boolean toggleItemOnServer(final Item item) {
        LOGGER.info("Toggling item at server: " + item.id + ": " + item.isChecked_local);
        try {
            // Seconds from checkedAt_local to now on the elapsed clock. Example: 60000 ms at check
            // and 90000 ms now gives 30.
            final int checkedAfterStart = (int) ((clock.elapsedMillis() - item.checkedAt_local) / 1000L);
            final ServerModels.Item serverItem = server.checkItem(item.id, item.isChecked_local, item.checkedReason_local, checkedAfterStart,
                    item.networks, item.checked_latitude, item.checked_longitude, item.checked_position_accuracy,
                    item.manuallySelectedStoreId, item.steps);

            // Lock after server call to avoid congestion
            synchronized (lock) {
                final Optional<Item> matchingItem = currentItems.items.stream()
                        .filter(i -> i.id == serverItem.id)
                        .findFirst();

                // Check if update has been made since it was initially sent
                if (matchingItem.isPresent()
                        && item.isTaken_local == matchingItem.get().isTaken_local
                        && item.isChecked_local == matchingItem.get().isChecked_local
                        && item.checkedAt_local == matchingItem.get().checkedAt_local
                        && item.checked_latitude == matchingItem.get().checked_latitude) {
                    // The item matches what was sent, so server fields are copied and the latitude
                    // reset to 0, which ends the match in hasPendingChanges.
                    currentItems = mapWithPredicate(i -> i.id == item.id, o -> applyToggledItem(serverItem, o));

                    return true;
                }

                // Item has been modified since we sent it: keeping the server's state makes the
                // newer local state differ from it, so it is re-sent
                currentItems = mapWithPredicate(i -> i.id == item.id, o -> {
                    o.isTaken = serverItem.isTaken;
                    o.isChecked = serverItem.isChecked;
                });
                // Returning false after updating only the server-side flags leaves the local state
                // pending, so applyToMatching finds and sends this item again in the same loop.
                return false;
            }
        }
        catch (Server.ServerException e) {
            if (e.isClientError()) {
                // Item on server has probably been deleted, remove it locally
                LOGGER.warn("Server exception (client error) when trying to toggle item at server, item is probably deleted");
                synchronized (lock) {
                    // A client error is taken as the item being deleted on the server, so it is
                    // removed locally by server id.
                    currentItems = removeMatching(i -> i.id == item.id);
                }
            }
            else {
                // Something else went wrong, try again later
                LOGGER.warn("Server exception when trying to toggle item at server, rethrowing");
                throw e;
            }
        }

        return true;
    }

    private void applyToggledItem(ServerModels.Item item, Item o) {
        copyServerFields(item, o);
        o.checked_latitude = 0;
    }

    /**
     * At most one list is sorted per flush; any other list with pending order waits for the next
     * flushChanges.
     */
    private boolean sortPendingLists() {
        AtomicBoolean result = new AtomicBoolean(false);
        Optional<Integer> itemList = findListNeedingSort();
        itemList.ifPresent(integer -> sortListOnServer(result, integer));
        return result.get();
    }

    /**
     * A list needs sorting when any of its items has a local manual index different from the last
     * one sent. The list is named by the item's listId_local.
     */
    private Optional<Integer> findListNeedingSort() {
        Optional<Item> updatedItem = Optional.empty();
        synchronized (lock) {
            if (currentItems != null) {
                updatedItem = currentItems.items.stream()
                        .filter(i -> i.manualSortIndex != i.manualSortIndex_local)
                        .findFirst();
            }
        }

        return updatedItem.map(i -> i.listId_local);
    }

    /**
     * Sends the list's server ids in local manual order together with the stored sort order. A
     * client error is logged and treated like success, so the pending order is cleared either way.
     */
    private void sortListOnServer(AtomicBoolean updated, Integer listId) {
        // Keep a snapshot of the list of the items you want to sort
        List<Item> temp;
        synchronized (lock) {
            // Items in the list, ordered by their local manual sort index
            temp = currentItems.items.stream()
                    .filter(i -> i.listId_local == listId)
                    .sorted(Comparator.comparingInt(i -> i.manualSortIndex_local))
                    .collect(Collectors.toList());
        }
        // Item positions follow the snapshot order. Example: local indexes 1, 2 and 3 on server
        // ids 40, 12 and 7 send [40, 12, 7].
        List<Integer> serverOrdering = temp.stream()
                .map(i -> i.id)
                .collect(Collectors.toList());
        ServerModels.ItemListSortOrder sortOrder = database.getManualSortOrder(listId);

        LOGGER.info("Sorting items at server, listId %d", listId);
        try {
            server.sortItems(listId, serverOrdering, sortOrder);
        }
        catch (Server.ServerException e) {
            if (e.isClientError()) {
                // Couldn't sort, probably the items have been deleted
                LOGGER.warn("Server exception (client error) when trying to sort items at server, items are probably deleted");
            }
            else {
                // Something else went wrong, try again later
                LOGGER.warn("Server exception when trying to toggle visit item at server, rethrowing");
                throw e;
            }
        }

        // Update the items with the new local state
        synchronized (lock) {
            // Marks the snapshot order as sent, so findListNeedingSort no longer picks this list
            // unless it was reordered again while the request ran.
            currentItems = mapItems(i -> applySortOrder(temp, i));
        }

        // Reports a change so flushChanges saves and publishes the updated indexes.
        updated.set(true);
    }

    /**
     * Items found in the snapshot by server id get manualSortIndex set to the index that was sent;
     * other items are returned unchanged.
     */
    private Item applySortOrder(List<Item> temp, Item item) {
        // Find the item in the snapshot we took above.
        final Item original = item;
        Optional<Item> match = temp.stream().filter(i -> i.id == original.id).findFirst();

        if (match.isPresent()) {
            // We shared the server id so we know we match
            item = storage.findItem(item);
            item.manualSortIndex = match.get().manualSortIndex_local;
        }

        return item;
    }

    /**
     * Sets both the server value and the local value of each editable field to the server's, so
     * the item has no local changes afterwards. Fields missing from the reply, such as barcode,
     * voice text and location, are left alone.
     */
    private void copyServerFields(ServerModels.Item item, Item o) {
        // Overwrite local value and original value
        o.addedAt = item.addedAt;
        o.text = o.text_local = item.text;
        o.isPermanent = o.isPermanent_local = item.isPermanent;
        o.matchingItem = o.matchingItem_local = item.matchingItem;

        o.matchingItemText = item.matchingItemText;
        o.knownItemText = item.knownItemText;
        o.groupedText = item.groupedText;
        o.searchedText = item.searchedText;
        o.placeCategory = item.placeCategory;
        o.possibleMatches = item.possibleMatches;
        o.manualSortIndex = o.manualSortIndex_local = item.manualSortIndex;
        o.groupedSortIndex = item.groupedSortIndex;
        o.listId = o.listId_local = item.listId;
        o.isTaken = o.isTaken_local = item.isTaken;
        o.isChecked = o.isChecked_local = item.isChecked;
        o.checkedAfterStart = item.checkedAfterStart;
        o.activeRecipeIds = item.activeRecipesIds;
    }

    /**
     * Callers hold lock, apart from loadItems, which calls it inside its own synchronized block.
     * Storage is written before subscribers see the list.
     */
    private void saveAndPublish() {
        storage.saveData(currentItems);

        LOGGER.debug("Emitting %d items", currentItems.items.size());
        itemsPublisher.onNext(currentItems);
    }

    /**
     * Changes only listId_local; the next flush sends it through pushChangedItems because
     * listId_local then differs from listId.
     */
    public void moveItemToList(long id, int listId) {
        LOGGER.info("Editing item " + id + " item list server id " + listId);

        synchronized (lock) {
            currentItems = mapWithPredicate(item -> item.id_local == id, i -> setListId(listId, i));
            saveAndPublish();
        }
        notifier.requestSync();
    }

    private static void setListId(int listId, Item item) {
        item.listId_local = listId;
    }

    /**
     * Caller must hold lock. The copy is placed at the top of the target list by giving it
     * negative sort indexes from the list's current size. Example: a list of 3 gives the copy
     * index -3.
     */
    private void createItemInList(int listId, Item item) {
        // The count is taken before the copy is added, so the first copy into an empty list gets
        // index 0.
        int count = (int) currentItems.items.stream().filter(i -> i.listId_local == listId).count();
        currentItems = copyItemList();

        Item newItem = new Item();
        newItem.id_local = random.nextLong();
        newItem.text_local = item.text_local;
        newItem.listId_local = listId;
        // Make sure the new items are at top
        newItem.addedAt = new DateTime(2999, 1, 1, 0, 0, count / 1000, count % 1000);
        newItem.addedAt_local = clock.elapsedMillis();
        newItem.defaultSortIndex = -count;
        newItem.groupedSortIndex = -count;
        newItem.manualSortIndex = -count;
        // Integer.MIN_VALUE stands for a checkedAfterStart value not yet set by the server.
        newItem.checkedAfterStart = Integer.MIN_VALUE;
        newItem.barcode = item.barcode;
        newItem.barcodeType = item.barcodeType;
        newItem.voiceSearchText = item.voiceSearchText;
        newItem.source = item.source;

        currentItems.items.add(newItem);

        saveAndPublish();
    }

    /**
     * Copies each local id that exists, in the order given, into listId. Unknown ids are skipped,
     * and ids listed twice produce two copies.
     */
    public void copyItemsToList(List<Long> localIdList, int listId) {
        synchronized (lock) {
            // The counter starts at the target list's size and grows by one per copy, so copies
            // get -n, -n-1 and so on. Example: a list of 2 gives copies indexes -2 and -3.
            final AtomicInteger counter = new AtomicInteger((int) currentItems.items.stream().filter(item -> item.listId_local == listId).count());
            currentItems = copyItemList();
            for (long idToCopy : localIdList) {
                currentItems.items.stream().filter(item -> item.id_local == idToCopy).findFirst().ifPresent(item -> {
                    LOGGER.info("Copying item " + idToCopy + " to item list server id " + listId);

                    Item newItem = new Item();
                    newItem.id_local = random.nextLong();
                    newItem.text_local = item.text_local;
                    newItem.listId_local = listId;
                    // Make sure the new items are at top
                    newItem.addedAt = new DateTime(2999, 1, 1, 0, 0, counter.get() / 1000, counter.get() % 1000);
                    newItem.addedAt_local = clock.elapsedMillis();
                    newItem.defaultSortIndex = -counter.get();
                    newItem.groupedSortIndex = -counter.get();
                    newItem.manualSortIndex = -counter.get();
                    newItem.checkedAfterStart = Integer.MIN_VALUE;
                    newItem.barcode = item.barcode;
                    newItem.barcodeType = item.barcodeType;
                    newItem.voiceSearchText = item.voiceSearchText;
                    newItem.source = item.source;

                    currentItems.items.add(newItem);

                    counter.incrementAndGet();
                });
            }
            saveAndPublish();
        }
        notifier.requestSync();
    }

    /**
     * An unknown local id copies nothing but still requests a sync.
     */
    public void copyItemToList(long localId, int listId) {
        LOGGER.info("Copying item " + localId + " to item list server id " + listId);

        synchronized (lock) {
            // createItemInList runs inside this lock, as it requires.
            currentItems.items.stream().filter(item -> item.id_local == localId).findFirst().ifPresent(item ->
                    createItemInList(listId, item)
            );
        }
        notifier.requestSync();
    }

    public Item addItemWithBarcode(String text, int listId, String barcode, ServerModels.BarcodeType barcodeType, ServerModels.ItemSource source) {
        return addItem(text, listId, barcode, barcodeType, null, source, 0);
    }

    public Item addItemFromScan(String barcode, ServerModels.BarcodeType barcodeType, int listId) {
        // The server creates the item first, so the local item starts with that server id and
        // pushNewItems does not send it again.
        ServerModels.Item newItem = server.addBarcodeItem(barcode, barcodeType, listId, 0);

        return addItem(newItem.text, listId, barcode, barcodeType, null, ServerModels.ItemSource.Barcode, newItem.id);
    }

    public Item addItemWithVoice(String text, int listId, String voiceSearchText, ServerModels.ItemSource source) {
        return addItem(text, listId, null, null, voiceSearchText, source, 0);
    }

    public Item addItemSimple(String text, int listId, ServerModels.ItemSource source) {
        return addItem(text, listId, null, null, null, source, 0);
    }

    /**
     * Sets the local values of the editable fields, and the display texts to the new text,
     * clearing knownItemText.
     */
    private void applyItemFields(String text, int listId, String matching, boolean isPermanent, ServerModels.BarcodeType barcodeType, String barcode, Item item) {
        item.text_local = text;
        item.listId_local = listId;
        item.matchingItem_local = matching;
        item.matchingItemText = matching;
        item.knownItemText = null;
        item.groupedText = text;
        item.searchedText = text;
        item.isPermanent_local = isPermanent;
        item.barcodeType = barcodeType;
        item.barcode = barcode;
    }

    /**
     * Used with mapItems: an unsynced item is dropped at once; a synced one is kept with null
     * text_local so pushChangedItems deletes it on the server.
     */
    private Item deleteLocalItem(long id, Item item) {
        if (item.id_local == id) {
            if (item.id == 0) {
                return null; // same as delete
            }
            else {
                // if item is already synced with server
                // mark it for deletion at next sync
                Item mapped = storage.findItem(item);
                mapped.text_local = null;
                return mapped;
            }
        }

        return item;
    }

    /**
     * New ArrayList holding the same Item objects, so adding to it does not change the list
     * already published.
     */
    private Items copyItemList() {
        Items copiedList = new Items();
        copiedList.items = new ArrayList<>(currentItems.items);

        return copiedList;
    }

    /**
     * Release callback of each RefCounted visit. Entries are found by identity with the
     * synchronizer, and the plugin is unregistered as well.
     */
    private void releaseVisit(StoreSortSynchronizer visit) {
        synchronized (lock) {
            visits.removeIf(v -> v.getValue() == visit);
            notifier.removePlugin(visit);
        }
    }

    /**
     * Returns a retained handle for the list and store pair and creates the synchronizer on first
     * use; the caller owns one reference and must release it.
     */
    public RefCounted<StoreSortSynchronizer> getOrCreateVisit(int listId, int storeId) {
        Optional<RefCounted<StoreSortSynchronizer>> match;
        boolean create = false;
        synchronized (lock) {

            // Visits are matched on both listId and storeId.
            match = visits.stream().filter(v -> v.getValue().getListId() == listId && v.getValue().getStoreId() == storeId).findFirst();
            if (!match.isPresent()) {
                // The release callback removes the visit from visits and from notifier once its
                // count is fully released.
                RefCounted<StoreSortSynchronizer> v = new RefCounted<>(new StoreSortSynchronizer(listId, storeId, server, notifier), o -> releaseVisit(o));
                visits.add(v);
                notifier.addPlugin(v.getValue());

                create = true;
                match = Optional.of(v);
            }

            // Retain for the caller
            match.get().retain();
        }

        // Trigger a sync for the new visit
        if (create) {
            // A sync is requested only for a new visit, and outside the lock.
            notifier.requestSync();
        }

        return match.get();
    }

    /**
     * Empties the list in memory and in storage, and sets lastServerHash to -1 so the next
     * refreshItems fetches.
     */
    public void clearItems() {
        synchronized (lock) {
            lastServerHash = -1;
            currentItems = new Items();
            currentItems.items = new ArrayList<>();

            // Emits the empty list directly instead of calling saveAndPublish, since storage is
            // cleared on the next line.
            itemsPublisher.onNext(currentItems);

            storage.clearData();
        }
    }

    /**
     * Stores the edit as local values only; flushChanges later sends it through pushChangedItems.
     */
    public void editItem(long id, String text, int listId, String matching, boolean isPermanent, String barcode, ServerModels.BarcodeType barcodeType) {
        LOGGER.info("Editing item %d: '%s' - %d - '%s' - '%s'", id, text, listId, matching, (isPermanent ? ", permanent" : ""));

        synchronized (lock) {
            currentItems = mapWithPredicate(item -> item.id_local == id, o -> applyItemFields(text, listId, matching, isPermanent, barcodeType, barcode, o));
            saveAndPublish();
        }
        notifier.requestSync();
    }

    /**
     * Sets the chosen match as both local match and displayed match text and clears knownItemText.
     */
    private void applyMatchingText(String matching, Item i) {
        i.matchingItem_local = matching;
        i.matchingItemText = matching;
        i.knownItemText = null;
    }

    public void editPossibleMatch(long id, String matching) {
        LOGGER.info("Editing item possible match " + id + ": " + matching);

        synchronized (lock) {
            currentItems = mapWithPredicate(o -> o.id_local == id, o -> applyMatchingText(matching, o));
            saveAndPublish();
        }
        notifier.requestSync();
    }

    private void applyTextFields(String text, Item item) {
        item.text_local = text;
        item.knownItemText = null;
        item.groupedText = text;
        item.searchedText = text;
    }

    /**
     * Changes the text and display texts but not listId, match or permanence.
     */
    public void editItemText(Long id, String text) {
        LOGGER.info("Editing item text " + id + ": " + text);

        synchronized (lock) {
            currentItems = mapWithPredicate(item -> item.id_local == id, o -> applyTextFields(text, o));
            saveAndPublish();
        }
        notifier.requestSync();
    }

    /**
     * Items without a server id vanish here; synced ones stay in the list, marked, until the next
     * flush deletes them.
     */
    public void deleteItem(long id) {
        LOGGER.info("Deleting item: " + id);
        synchronized (lock) {
            currentItems = mapItems(o -> deleteLocalItem(id, o));
            saveAndPublish();
        }
        notifier.requestSync();
    }

    /**
     * Records a local check or uncheck with its reason and time; location and networks are reset
     * for updateVisitItem to fill later.
     */
    public void addVisitItem(long localId, boolean isChecked, ServerModels.ItemCheckedReason reason, long serverTimeZero, int storeId, int steps) {
        LOGGER.info("Toggling visit item " + localId + (isChecked ? ", checked" : ", not checked") + ", reason " + reason.ordinal() + ", steps " + steps);

        synchronized (lock) {
            currentItems = mapWithPredicate(item -> item.id_local == localId, o -> applyCheckState(isChecked, reason, serverTimeZero, storeId, steps, o));
            saveAndPublish();
        }
        notifier.requestSync();
    }

    private void applyCheckState(boolean isChecked, ServerModels.ItemCheckedReason reason, long serverTimeZero, int storeId, int steps, Item o) {
        o.isChecked_local = isChecked;
        // Only checking with reason Taken, Moved or OutOfOrder marks the item taken; unchecking
        // always clears taken.
        o.isTaken_local = isChecked && (reason == ServerModels.ItemCheckedReason.Taken || reason == ServerModels.ItemCheckedReason.Moved || reason == ServerModels.ItemCheckedReason.OutOfOrder);
        o.checkedReason_local = reason;
        o.checkedAt_local = serverTimeZero;
        o.manuallySelectedStoreId = storeId;
        o.steps = steps;
        o.networks = null;
        o.checked_latitude = 0;
        o.checked_longitude = 0;
        o.checked_position_accuracy = 0;
    }

    /**
     * Sets manualSortIndex_local for every item in the list from its position in ids. Only a
     * non-manual order is written to the database.
     */
    public void sortItems(int listId, List<?> ids, ServerModels.ItemListSortOrder order) {
        LOGGER.info("Items in list %d sorted", listId);

        if (order != ServerModels.ItemListSortOrder.Manual) {
            // Remember the chosen sort order for the list
            database.setManualSortOrder(listId, order);
        }

        synchronized (lock) {
            currentItems = mapWithPredicate(item -> item.listId_local == listId, o -> assignSortIndex(ids, o));
            saveAndPublish();
        }
        notifier.requestSync();
    }

    private void assignSortIndex(List<?> ids, Item o) {
        // One-based position of id_local in ids, or 0 when it is not there. Elements must be Long
        // for equals to match. Example: ids [a, b, c] gives item b index 2.
        o.manualSortIndex_local = ids.indexOf(o.id_local) + 1;
    }

    /**
     * Attaches network and location data to a check only if the item still has the same check time
     * and state, so data from an older toggle is dropped.
     */
    public void updateVisitItem(long localId, boolean isChecked, long serverTimeZero, final Maybe<List<ServerModels.Net>> networks, final Double latitude, final Double longitude, final Double accuracy) {
        String checkedText = isChecked ? ", checked" : ", not checked";
        String locationText = (latitude != null && latitude != 0) ? ", has location" : ", no location";
        String networksText = networks.map(n -> String.format(", has %d networks", n.size())).orElse(", no networks");
        LOGGER.info("Updating visit item " + localId + checkedText + locationText + networksText);

        AtomicInteger savedServerId = new AtomicInteger();
        synchronized (lock) {
            // The predicate ties the update to one specific check, identified by its
            // checkedAt_local and isChecked_local.
            currentItems = mapWithPredicate(item -> item.id_local == localId && item.checkedAt_local == serverTimeZero && item.isChecked_local == isChecked,
                    o -> applyVisitData(networks, latitude, longitude, accuracy, savedServerId, o));

            saveAndPublish();
        }

        // Zero means nothing matched or the item has no server id yet; either way no sync is
        // requested.
        if (savedServerId.get() != 0) {
            LOGGER.info("Visit item " + localId + ", serverid " + savedServerId + " updated");
            notifier.requestSync();
        }
    }

    /**
     * Null coordinates and accuracy become 0. A nonzero latitude makes hasPendingChanges true,
     * which sends the data through toggleItemOnServer.
     */
    private void applyVisitData(Maybe<List<ServerModels.Net>> networks, Double latitude, Double longitude, Double accuracy, AtomicInteger savedServerId, Item o) {
        o.networks = networks.orNull();
        o.checked_latitude = latitude != null ? latitude : 0;
        o.checked_longitude = longitude != null ? longitude : 0;
        o.checked_position_accuracy = accuracy != null ? accuracy.intValue() : 0;

        savedServerId.set(o.id);
    }

    /**
     * Creates a local item at the top of listId and returns it. An id of 0 leaves it for
     * pushNewItems to send; a nonzero id marks it as already on the server.
     */
    public Item addItem(final String name, final int listId, String barcode, ServerModels.BarcodeType barcodeType, final String voiceSearchText, final ServerModels.ItemSource source, int id) {
        LOGGER.info("Adding item: " + name + " to list " + listId);

        // The count is taken under its own lock, before the lock below.
        int listIdSize = countItemsInList(listId);
        int integerPosition = -listIdSize;

        Item item = new Item();
        item.id = id;
        item.id_local = random.nextLong();
        item.text_local = name;
        item.listId_local = listId;
        item.defaultSortIndex = integerPosition;
        item.groupedSortIndex = integerPosition;
        // Make sure the new items are at top
        item.addedAt = new DateTime(2999, 1, 1, 0, 0, listIdSize / 1000, listIdSize % 1000);
        item.addedAt_local = clock.elapsedMillis();
        item.checkedAfterStart = Integer.MIN_VALUE;
        item.barcode = barcode;
        item.barcodeType = barcodeType;
        item.voiceSearchText = voiceSearchText;
        item.source = source;

        synchronized (lock) {
            // The new item gets the top manual index only when the list already has a manual
            // order; otherwise 0 keeps it unordered.
            boolean match = currentItems.items.stream().anyMatch(o -> o.listId_local == listId && o.manualSortIndex_local != 0);
            item.manualSortIndex = (match) ? integerPosition : 0;

            currentItems = copyItemList();
            currentItems.items.add(item);
            saveAndPublish();
        }
        notifier.requestSync();

        return item;
    }

    /**
     * Fetches the server list when the hash differs or is -1. Server items missing locally are
     * added; unchanged local items take server changes; items with a server id no longer on the
     * server are removed.
     */
    public void refreshItems(final int serverHash) {
        if (serverHash == -1 || serverHash != lastServerHash) {
            ServerModels.Items newItems = server.getItems();
            // The stored hash comes from the reply, not from the argument.
            lastServerHash = newItems.hash;

            HashSet<Integer> matchedIds = new HashSet<>();

            synchronized (lock) {
                currentItems = copyItemList();

                for (ServerModels.Item i : (newItems.list)) {
                    Optional<Item> matchingItem = currentItems.items.stream()
                            .filter(item -> item.id == i.id)
                            .findFirst();
                    Item copied = matchingItem.orElse(null);
                    // A server item with no local match gets a fresh id_local, with both server
                    // and local values from the server.
                    if (copied == null) {
                        // New item on server, add it to overall list
                        LOGGER.info("New item on server, serverId " + i.id);

                        copied = new Item();
                        copied.id = i.id;
                        copied.id_local = random.nextLong();

                        copyServerFields(i, copied);

                        currentItems.items.add(copied);
                    }
                    else if (!hasLocalChanges(copied) && !hasPendingChanges(copied)) {
                        boolean matches =
                                TextUtils.equals(i.text, copied.text) &&
                                Objects.equals(i.matchingItem, copied.matchingItem) &&
                                Objects.equals(i.placeCategory, copied.placeCategory) &&
                                Objects.equals(i.searchedText, copied.searchedText) &&
                                Objects.equals(i.matchingItemText, copied.matchingItemText) &&
                                i.isPermanent == copied.isPermanent &&
                                Objects.equals(i.possibleMatches, copied.possibleMatches) &&
                                i.listId == copied.listId;
                        // A change in text, match, category, searched text, match text,
                        // permanence, possible matches or list id replaces all server fields.
                        if (!matches) {
                            // Keep local id but copy the fields from the server
                            LOGGER.info("Item was changed at the server, serverid " + i.id);

                            Item updated = storage.findItem(copied);
                            copyServerFields(i, updated);
                            currentItems.items.set(currentItems.items.indexOf(copied), updated);
                            copied = updated;
                        }
                        else if (copied.checkedAfterStart != i.checkedAfterStart
                                || copied.isTaken != i.isTaken
                                || copied.isChecked != i.isChecked) {
                            LOGGER.info("Taken status of item was changed at the server, serverid " + i.id);

                            // Update values from server, so we do not only have the original value
                            Item updated = storage.findItem(copied);
                            copyServerFields(i, updated);
                            currentItems.items.set(currentItems.items.indexOf(copied), updated);
                            copied = updated;
                        }
                    }

                    // Keep sort order from server, unless a local manual order is still unsent
                    Item sorted = storage.findItem(copied);
                    // The server manual index is copied to the local one only when the two were
                    // equal, meaning no local reorder is waiting to be sent.
                    if (sorted.manualSortIndex == sorted.manualSortIndex_local) {
                        sorted.manualSortIndex_local = i.manualSortIndex;
                    }
                    sorted.groupedSortIndex = i.groupedSortIndex;
                    sorted.manualSortIndex = i.manualSortIndex;
                    // Default index is the item's position in the server list. Example: the third
                    // distinct server id gets 2.
                    sorted.defaultSortIndex = matchedIds.size();
                    currentItems.items.set(currentItems.items.indexOf(copied), sorted);

                    matchedIds.add(i.id);
                }

                // Remove items deleted on server
                currentItems.items.removeIf(i -> i.id != 0 && !matchedIds.contains(i.id));

                saveAndPublish();
            }
        }
    }

    /**
     * True when any item has listId_local equal to id.
     */
    public boolean hasServerItem(int id) {
        synchronized (lock) {
            return currentItems.items.stream().anyMatch(i -> i.listId_local == id);
        }
    }

    public int countItemsInList(int listId) {
        synchronized (lock) {
            return (int) currentItems.items.stream().filter(i -> i.listId_local == listId).count();
        }
    }

    /**
     * First item with that server id, passed through storage.findItem. Unsynced items share server
     * id 0.
     */
    public Optional<Item> findItemByServerId(int id) {
        synchronized (lock) {
            return currentItems.items.stream()
                    .filter(item -> item.id == id)
                    .map(storage::findItem)
                    .findFirst();
        }
    }

    public Optional<Item> findItemById(long localId) {
        synchronized (lock) {
            return currentItems.items.stream()
                    .filter(item -> item.id_local == localId)
                    .map(storage::findItem)
                    .findFirst();
        }
    }

    /**
     * Items matching the predicate are replaced by the storage.findItem result after
     * action.releaseValue has changed it; the rest are kept as they are.
     */
    private Items mapWithPredicate(Predicate<Item> predicate, Releaser<Item> action) {
        return mapItems(o -> applyIfMatches(predicate, action, o));
    }

    private Item applyIfMatches(Predicate<Item> predicate, Releaser<Item> action, Item i) {
        if (predicate.test(i)) {
            Item copy = storage.findItem(i);
            action.releaseValue(copy);
            return copy;
        }

        return i;
    }

    /**
     * Builds a new list without the matching items.
     */
    private Items removeMatching(Predicate<Item> predicate) {
        return mapItems(i -> removeIfMatches(predicate, i));
    }

    private Item removeIfMatches(Predicate<Item> predicate, Item i) {
        return predicate.test(i) ? null : i;
    }

    /**
     * Builds a new Items object from the operation's results in order and drops null results. The
     * current list is left unchanged.
     */
    private Items mapItems(Function<Item, Item> operation) {
        Items newList = new Items();
        newList.items = new ArrayList<>(currentItems.items.size());
        for (Item item : currentItems.items) {
            Item modified = operation.apply(item);
            if (modified != null) {
                newList.items.add(modified);
            }
        }

        return newList;
    }

    public Observable getItemsPublisher() {
        return itemsPublisher;
    }
}
