package se.melroro.shopping;

import static se.melroro.UiTestSupport.waitFor;
import static se.melroro.UiTestSupport.waitForText;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import app.cart.CartInput;
import app.cart.ShoppingCartContract;
import se.melroro.MelroroApp;
import se.melroro.common.backend.BackendHosts;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.items.datamodels.Item;
import se.melroro.common.backend.items.datamodels.Items;
import se.melroro.common.misc.JsonSerializer;
import se.melroro.shopping.cart.ShoppingCartActivity;

import standin.BackendServer;

/**
 * The shopping tests' set-up: the stand-in backend, an account with one list of items that the
 * app has synchronized, and small helpers to wait for the app and to find views by their text.
 */
public final class ShoppingTestSupport {
    public final BackendServer backend = BackendServer.start();
    public final MelroroApp app;
    public final Server server;
    public ServerModels.ItemList list;

    public ShoppingTestSupport() {
        BackendHosts.apiUrl = backend.baseUrl();
        app = (MelroroApp) RuntimeEnvironment.getApplication();
        server = app.getServer();
        // Clicks closer than 500 ms to the clock's start are dropped as double clicks.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    }

    /**
     * Registers an account, makes a list with the given item texts and waits until the app has
     * them.
     */
    public ShoppingTestSupport withList(String... texts) {
        server.register("shopper" + System.nanoTime() + "@example.com", "secret12", false);
        list = server.addItemList("Groceries", false);
        for (String text : texts) {
            server.addItem(text, list.id, 0, null, null, null, ServerModels.ItemSource.Manual);
        }
        app.getSynchronizer().syncNow();
        waitFor(() -> localItems().size() == texts.length);
        return this;
    }

    public List<Item> localItems() {
        List<Item> found = new ArrayList<>();
        Object items = app.getSynchronizer().getItemStore().getItemsPublisher().blockingFirst();
        for (Item item : ((Items) items).items) {
            if (item.listId == list.id) {
                found.add(item);
            }
        }
        return found;
    }

    /** The cart input the store picker makes for a delivery from FreshCart to postal code 11122. */
    public CartInput freshCart() {
        CartInput input = new CartInput();
        input.customerId = list.id;
        input.listName = list.name;
        input.retailerName = "freshcart";
        input.note = "FreshCart";
        input.postalCode = "11122";
        input.countryCode = "se";
        return input;
    }

    public ShoppingCartActivity launchCart() {
        Intent intent = new ShoppingCartContract().createIntent(app, freshCart());
        ShoppingCartActivity activity = Robolectric.buildActivity(ShoppingCartActivity.class, intent).setup().get();
        waitForText(activity, list.name);
        return activity;
    }

    /** The server's cart entry of FreshCart made from the items with this text. */
    public ServerModels.ShoppingCartEntry serverEntry(String text) {
        return server.getShoppingCart(list.id, "freshcart", "se", "11122", null, null).value.entries.stream()
                .filter(e -> e.id.equals(text.replace(' ', '-'))).findFirst().orElse(null);
    }

    public void stop() {
        backend.stop();
    }

    /** The first shown view whose text starts with the given one, or null. */
    public static TextView findTextStarting(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().startsWith(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findTextStarting(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The nearest view with the id that holds the view. */
    public static View ancestor(View view, int id) {
        View found = view;
        while (found.getId() != id) {
            found = (View) found.getParent();
        }
        return found;
    }

    public static <T> T input(Intent intent, Class<T> type) {
        return JsonSerializer.getInstance().getGson().fromJson(intent.getStringExtra(".input"), type);
    }
}
