package cartdata;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import se.melroro.common.backend.ResultHolder;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.SyncCallback;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Logging;

//
// Implementation notes:
//
// The shopping cart of one list at one retailer (and store or postal code). Local changes to
// entries (count, product) are published at once, kept in pending and sent by synchronize; the
// server's cart is then fetched again.
//
// The cart and pending fields are read and written only under lock.
//

public class CartApi implements Synchronizer.SyncPlugin {

    private static final Logging.Logger log = new Logging.Logger("Melroro.CartApi");

    private final Server server;
    private final SyncCallback callback;
    private final int listId;
    private final String retailerId;
    private final String postalCode;
    private final String countryCode;
    private final Integer storeId;
    private final BehaviorSubject<CartSnapshot> updates = BehaviorSubject.create();

    private final Object lock = new Object();
    private ServerModels.ShoppingCart cart;
    /**
     * Changes not yet sent, by entry id. A change is replaced, never modified, so synchronize can
     * tell whether the one it sent is still the latest.
     */
    private final Map<String, Change> pending = new LinkedHashMap<>();
    /**
     * Used only on the sync thread.
     */
    private String etag;

    private static class Change {
        final String productId;
        final ServerModels.ProductSearchHit hit;
        final int count;

        Change(String productId, ServerModels.ProductSearchHit hit, int count) {
            this.productId = productId;
            this.hit = hit;
            this.count = count;
        }
    }

    /**
     * Argument order as in Synchronizer.acquireCart: the postal code comes before the country code.
     */
    public CartApi(Server server, int listId, String retailerId, String postalCode, String countryCode,
                   Integer storeId, SyncCallback callback) {
        this.server = server;
        this.listId = listId;
        this.retailerId = retailerId;
        this.postalCode = postalCode;
        this.countryCode = countryCode;
        this.storeId = storeId;
        this.callback = callback;
    }

    @Override
    public Synchronizer.PluginResult synchronize() {
        log.debug("Synchronizing");

        Map<String, Change> changes;
        synchronized (lock) {
            // Copied under the lock so the network calls run without holding it.
            changes = new LinkedHashMap<>(pending);
        }

        //
        // Send the changes to server
        //
        for (Map.Entry<String, Change> change : changes.entrySet()) {
            String entryId = change.getKey();
            Change value = change.getValue();
            try {
                server.updateShoppingCartEntry(listId, retailerId, countryCode, postalCode, storeId, entryId,
                        value.productId, value.count);
            } catch (Server.ServerException e) {
                // Only client errors discard the change; other failures leave it for a later run.
                if (!e.isClientError()) {
                    log.warn("Server exception when updating cart entry, rethrowing");
                    throw e;
                }
                log.error(e, "Cart entry %s change was not accepted on server - deleting it", entryId);
            }
        }

        //
        // Retrieve the cart. After sending, the cached etag is skipped so the result replaces
        // the local changes shown so far.
        //
        ResultHolder<String, ServerModels.ShoppingCart> result = server.getShoppingCart(listId, retailerId,
                countryCode, postalCode, storeId, changes.isEmpty() ? etag : null);

        synchronized (lock) {
            // The sent changes are dropped only together with the cart that has them, so a change
            // made while sending builds on them and not on the older cart. A change is removed
            // only if no newer one was made meanwhile.
            for (Map.Entry<String, Change> change : changes.entrySet()) {
                pending.remove(change.getKey(), change.getValue());
            }
            // A null result means not modified, so nothing new to publish.
            if (result != null) {
                etag = result.key;
                cart = result.value;
                publish();
            }
            return pending.isEmpty() ? Synchronizer.PluginResult.Ok : Synchronizer.PluginResult.More;
        }
    }

    public Observable<CartSnapshot> observe() {
        return updates;
    }

    public Observable<CartSnapshot> cartUpdates() {
        return observe();
    }

    /**
     * Adds one to the entry's product count.
     */
    public void plus(String entryId) {
        changeCount(entryId, 1);
    }

    public void increment(String entryId) {
        plus(entryId);
    }

    /**
     * Takes one from the entry's product count, down to zero.
     */
    public void minus(String entryId) {
        changeCount(entryId, -1);
    }

    public void decrement(String entryId) {
        minus(entryId);
    }

    /**
     * Sets the entry's product to the hit, with the hit's needed count.
     */
    public void selectProduct(String entryId, ServerModels.ProductSearchHit product) {
        if (entryId == null || product == null) {
            log.warn("No cart entry or product to select");
            return;
        }
        log.info("Product %s selected for cart entry %s", product.id, entryId);

        synchronized (lock) {
            if (findEntry(entryId) == null) {
                log.warn("Cart entry %s not found", entryId);
                return;
            }
            pending.put(entryId, new Change(product.id, product, product.countNeeded));
            publish();
        }

        // Called after leaving the lock, so the callback never runs while the lock is held.
        callback.requestSync();
    }

    @Override
    public String getName() {
        return getClass().getSimpleName() + "_" + listId + "_" + retailerId;
    }

    private void changeCount(String entryId, int delta) {
        log.info("Cart entry %s count changed by %d", entryId, delta);

        synchronized (lock) {
            Change current = currentChange(entryId);
            // Nothing to count without a product, and no count below zero.
            if (current == null || current.productId == null || current.count + delta < 0) {
                log.warn("Cart entry %s count not changed", entryId);
                return;
            }
            pending.put(entryId, new Change(current.productId, current.hit, current.count + delta));
            publish();
        }

        callback.requestSync();
    }

    /**
     * The pending change of the entry, else its server state, else null when there is no such
     * entry. Called under lock.
     */
    private Change currentChange(String entryId) {
        Change change = pending.get(entryId);
        if (change != null) {
            return change;
        }
        ServerModels.ShoppingCartEntry entry = findEntry(entryId);
        if (entry == null) {
            return null;
        }
        return new Change(entry.product != null ? entry.product.id : null, null, entry.count);
    }

    /**
     * Called under lock.
     */
    private ServerModels.ShoppingCartEntry findEntry(String entryId) {
        if (cart != null) {
            for (ServerModels.ShoppingCartEntry entry : cart.entries) {
                if (entry.id.equals(entryId)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Publishes the cart with the pending changes applied. Called under lock.
     */
    private void publish() {
        if (cart == null) {
            return;
        }

        CartSnapshot snapshot = new CartSnapshot();
        snapshot.entries = new ArrayList<>(cart.entries.size());
        snapshot.summary = cart.price;
        snapshot.missingRefs = cart.ignoredItems;

        for (ServerModels.ShoppingCartEntry entry : cart.entries) {
            Change change = pending.get(entry.id);
            CartRow row = new CartRow();
            row.entry = entry;
            row.hit = (change != null) ? change.hit : null;
            row.count = (change != null) ? change.count : entry.count;
            if (row.hit != null) {
                row.subtitle = row.hit.id;
            } else {
                row.subtitle = (entry.product != null) ? entry.product.id : null;
            }
            snapshot.entries.add(row);
        }

        updates.onNext(snapshot);
    }
}
