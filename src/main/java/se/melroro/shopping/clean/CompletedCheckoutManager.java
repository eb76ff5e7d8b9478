/*
 * Keeps the cart saved after shopping and, when asked, offers to order it; the user's choice
 * either sends it to the server or discards it. saveCart writes a pending cart to disk, and
 * showCleanCartDialog shows the confirm only while that cart is pending and no order is in flight.
 * Ordering runs the server call off the main thread; on success the saved cart is cleared and a
 * store sync runs, after which orderingState turns false and getSyncState emits true. init must
 * run before getInstance, which returns null until then.
 */
package se.melroro.shopping.clean;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import io.reactivex.rxjava3.disposables.Disposable;

import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Logging;

import app.ui.ActivityHelper;
import app.ui.ServerRequests;

import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

public class CompletedCheckoutManager {

	private static final Logging.Logger LOG = new Logging.Logger("Groceria.CompletedCheckoutManager");
	/**
	 * Set only by init; a second init replaces it with a new manager that rereads the file.
	 */
	private static CompletedCheckoutManager instance;
	private final Server server;
	private final Synchronizer storeSync;
	private CompletedCartStorage cartStorage;
	private CartData cart;
	/**
	 * Non-null only while an order request runs; showCleanCartDialog, onOrderSent and cancelOrder
	 * read it as the in-flight flag.
	 */
	private Disposable orderSubscription;
	private MutableLiveData orderingState = new MutableLiveData();
	/**
	 * A PublishSubject, so an observer that subscribes after the sync finished misses the true
	 * value.
	 */
	private final Subject synchronizeState = PublishSubject.create();

	private CompletedCheckoutManager(Server server, Synchronizer storeSync, String basePath, Executor executor) {
		this.server = server;
		this.storeSync = storeSync;
		cartStorage = new CompletedCartStorage(basePath, executor);
		// Any IOException, for example from a missing file, yields an empty cart with pending
		// false, so no dialog is offered.
		try {
			cart = cartStorage.readCart();
		} catch (IOException e) {
			cart = new CartData();
			cart.pending = false;
		}
	}

	public static void init(Server server, Synchronizer storeSync, String basePath, Executor executor) {
		instance = new CompletedCheckoutManager(server, storeSync, basePath, executor);
	}

	public static CompletedCheckoutManager getInstance() {
		return instance;
	}

	private void orderCart() {
		submitCart(true);
	}

	private void skipOrder() {
		submitCart(false);
	}

	private Boolean sendOrderToServer(Server s) {
		// The cart keeps the postal code in deliveryAddress and the country code in deliveryNote.
		s.orderShoppingCart(cart.storeId, cart.storeName, cart.deliveryNote, cart.deliveryAddress, cart.deliverySlot, cart.items);
		// Always reports true; an exception from orderShoppingCart reaches onOrderFailed through
		// the error callback instead.
		return true;
	}

	private void onOrderSent(Boolean result) {
		// Only a still-recorded subscription leads on to the sync; otherwise the result is just
		// logged.
		if (orderSubscription != null) {
			orderSubscription = null;
			synchronizeAfterOrder();
		} else {
			LOG.debug("Cart ordered but user has canceled process...");
		}
	}

	private void onOrderFailed(Throwable error) {
		LOG.debug("Error ordering shopping cart");
		orderSubscription = null;
		orderingState.setValue(false);
	}

	private void onSynchronized(Synchronizer.SyncState syncState) {
		LOG.debug("Synchronize run, finishing");
		orderingState.setValue(false);
		synchronizeState.onNext(true);
	}

	/**
	 * true marks orderingState true until onOrderFailed or onSynchronized resets it; false drops
	 * the cart at once by saving an empty one.
	 */
	private void submitCart(boolean placeOrder) {
		if (placeOrder) {
			LOG.debug("User shopped at %s, ordering cart", cart.storeName);
			orderingState.setValue(true);
			// The main-thread hop matters because the callbacks call MutableLiveData.setValue,
			// which must run on the main thread.
			orderSubscription = ServerRequests.fetchAsync(server, s -> sendOrderToServer((Server) s))
					.observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(result -> onOrderSent((Boolean) result), error -> onOrderFailed((Throwable) error));
		} else {
			cart = new CartData();
			cartStorage.saveData(cart);
		}
	}

	/**
	 * The cart is cleared and saved before the sync starts, so the same cart is not offered again
	 * however the sync turns out.
	 */
	private void synchronizeAfterOrder() {
		LOG.debug("Cart ordered, making sure items are synchronized");
		orderSubscription = null;
		cart = new CartData();
		cartStorage.saveData(cart);
		storeSync.syncNow().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(state -> onSynchronized((Synchronizer.SyncState) state));
	}

	public void showCleanCartDialog(FragmentActivity activity) {
		if (cart != null && cart.pending && activity != null && orderSubscription == null) {
			ActivityHelper.showTitledConfirmWithCancel(activity, "", activity.getString(R.string.order_list,
					cart.listName), "clean_cart", this::orderCart, this::skipOrder);
		}
	}

	public void clearCart() {
		cart = new CartData();
		cartStorage.saveData(cart);
	}

	public Observable getSyncState() {
		return synchronizeState;
	}

	public LiveData getOrderingState() {
		return orderingState;
	}

	/**
	 * orderingState is reset even when nothing is running; the cart is cleared only when a request
	 * was in flight.
	 */
	public void cancelOrder() {
		orderingState.setValue(false);
		if (orderSubscription != null) {
			LOG.debug("Cancelling cart order");
			orderSubscription.dispose();
			orderSubscription = null;
			cart = new CartData();
			cartStorage.saveData(cart);
		}
	}

	/**
	 * Replaces any earlier cart and writes it at once; the items list reference is stored as
	 * passed.
	 */
	public void saveCart(int storeId, String storeName, String listName,
						 String deliveryAddress, String deliveryNote, Integer deliverySlot, List items) {
		cart = new CartData();
		cart.pending = true;
		cart.storeId = storeId;
		cart.storeName = storeName;
		cart.deliveryAddress = deliveryAddress;
		cart.deliveryNote = deliveryNote;
		cart.deliverySlot = deliverySlot;
		cart.listName = listName;
		cart.items = items;
		cartStorage.saveData(cart);
	}
}
