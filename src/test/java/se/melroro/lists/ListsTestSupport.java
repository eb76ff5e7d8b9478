package se.melroro.lists;

import static se.melroro.UiTestSupport.waitFor;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import se.melroro.MelroroApp;
import se.melroro.common.backend.BackendHosts;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.items.datamodels.Item;
import se.melroro.common.backend.items.datamodels.Items;
import se.melroro.common.misc.AccountHelper;

import standin.BackendServer;

/**
 * Set-up for the tests of the list screens: the stand-in backend, a registered account whose data
 * the app has synchronized, and helpers to wait for the app and to find views by their text.
 */
public final class ListsTestSupport {
    public final BackendServer backend = BackendServer.start();
    public final MelroroApp app;
    public final Server server;
    public ServerModels.ItemList list;
    public String email;

    public ListsTestSupport() {
        BackendHosts.apiUrl = backend.baseUrl();
        app = (MelroroApp) RuntimeEnvironment.getApplication();
        server = app.getServer();
        // Clicks closer than 500 ms to the clock's start are dropped as double clicks.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    }

    /**
     * Registers an account (its default list is "Shopping list"), adds the items to that list on
     * the server and waits until the app has synchronized them.
     */
    public ListsTestSupport withItems(String... texts) {
        email = "lists" + System.nanoTime() + "@example.com";
        // Stored as the login screens do, so the launcher opens the list.
        AccountHelper.saveAccessToken(app, server.register(email, "secret12", false).accessToken);
        list = server.getItemLists().list.get(0);
        for (String text : texts) {
            server.addItem(text, list.id, 0, null, null, null, ServerModels.ItemSource.Manual);
        }
        sync();
        waitFor(() -> localItems().size() == texts.length && app.getShoppingDatabase().getItemLists().size() == server.getItemLists().list.size());
        return this;
    }

    public void sync() {
        app.getSynchronizer().syncNow();
    }

    public List<Item> localItems() {
        List<Item> found = new ArrayList<>();
        Object items = app.getSynchronizer().getItemStore().getItemsPublisher().blockingFirst();
        for (Item item : ((Items) items).items) {
            if (item.listId_local == list.id) {
                found.add(item);
            }
        }
        return found;
    }

    public Item localItem(String text) {
        for (Item item : localItems()) {
            if (text.equals(item.text_local)) {
                return item;
            }
        }
        return null;
    }

    public void stop() {
        backend.stop();
    }
}
