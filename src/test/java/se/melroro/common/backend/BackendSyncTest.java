/*
 * Robolectric tests that drive the app's Server, Synchronizer and per-kind synchronizers against a
 * locally started backend. They check that local changes reach the backend and that backend
 * changes reach the local database. The backend starts once per class, and before each test an
 * anonymous login refreshes the app, server, synchronizer and default list id fields. Several
 * tests hook the backend's beforeCall through onceBefore so that a second local change is made
 * while a sync request is in flight, then wait for the hook to clear and for more syncs to finish
 * before comparing both sides. The last two tests give Configuration and ActiveRecipesSynchronizer
 * an executor that queues tasks in a list, so the test decides when the stored-file read runs.
 */
package se.melroro.common.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.melroro.AppTestSupport;
import se.melroro.UiTestSupport;
import se.melroro.MelroroApp;
import se.melroro.common.backend.activerecipes.ActiveRecipesSynchronizer;
import se.melroro.common.backend.items.ItemsSynchronizer;
import se.melroro.common.backend.items.datamodels.Item;

import standin.BackendServer;

/**
 * The backend jobs through the app's own Server, Synchronizer and synchronizers, against the
 * stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendSyncTest {
    private static BackendServer backend;

    private MelroroApp app;
    private Server server;
    private Synchronizer sync;
    /**
     * Server id of the default item list, read again after each login; every item in these tests
     * goes to that list.
     */
    private int listId;

    @BeforeClass
    public static void startBackend() {
        backend = AppTestSupport.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void logIn() {
        app = (MelroroApp) RuntimeEnvironment.getApplication();
        AppTestSupport.logInAnonymously(app);
        server = app.getServer();
        sync = app.getSynchronizer();
        listId = app.getDatabase().getDefaultListServerId();
    }

    /**
     * Fetches the items from the backend on every call, so waitFor predicates built on it poll the
     * current server state.
     */
    private List<ServerModels.Item> serverItems() {
        return server.getItems().list;
    }

    private List<String> serverTexts() {
        return serverItems().stream().map(i -> i.text).collect(Collectors.toList());
    }

    private List<String> localListNames() {
        // getItemLists is cast to a list of ServerModels.ItemList before its names are streamed.
        return ((List<ServerModels.ItemList>) app.getDatabase().getItemLists()).stream().map(l -> l.name).collect(Collectors.toList());
    }

    @Test
    public void itemIsAddedEditedCheckedAndDeletedThroughSync() {
        ItemsSynchronizer items = sync.getItemStore();
        Item item = items.addItemSimple("milk", listId, ServerModels.ItemSource.Manual);
        // Adding only queues a sync, so the test polls the backend until the text appears.
        UiTestSupport.waitFor(() -> serverTexts().contains("milk"));
        // Edits wait for the sync that sent the item to finish, as a user's would.
        sync.waitForSynchronize();

        items.editItem(item.id_local, "oat milk", listId, null, false, null, null);
        UiTestSupport.waitFor(() -> serverTexts().equals(List.of("oat milk")));
        sync.waitForSynchronize();

        items.addVisitItem(item.id_local, true, ServerModels.ItemCheckedReason.Taken, 0, 0, 0);
        UiTestSupport.waitFor(() -> serverItems().get(0).isChecked);
        sync.waitForSynchronize();

        items.deleteItem(item.id_local);
        // Deletion must clear both sides: the backend's list is empty and the local store no
        // longer finds the item by its local id.
        UiTestSupport.waitFor(() -> serverTexts().isEmpty() && !items.findItemById(item.id_local).isPresent());
    }

    /** Runs the action once, when the stand-in receives a call on the route, before it handles it. */
    private void onceBefore(String route, Runnable action) {
        // Replaces any earlier hook. The hook clears itself before running the action, so the
        // action fires only on the first matching call, and callers can wait for beforeCall to
        // become null to know it ran. Routes are matched as exact strings such as "PUT Items/{}".
        backend.beforeCall = key -> {
            if (key.equals(route)) {
                backend.beforeCall = null;
                action.run();
            }
        };
    }

    @Test
    public void changePushedWhileNewItemWaitsEnds() {
        ItemsSynchronizer items = sync.getItemStore();
        Item milk = items.addItemSimple("milk", listId, ServerModels.ItemSource.Manual);
        UiTestSupport.waitFor(() -> serverTexts().contains("milk"));
        sync.waitForSynchronize();
        // Bread is added while the edit of milk is being sent.
        onceBefore("PUT Items/{}", () -> items.addItemSimple("bread", listId, ServerModels.ItemSource.Manual));
        items.editItem(milk.id_local, "oat milk", listId, null, false, null, null);
        // Both the edit and the item added during its request must arrive, so the sync has to pick
        // up the change that appeared while the request was in flight.
        UiTestSupport.waitFor(() -> serverTexts().containsAll(List.of("oat milk", "bread")));
    }

    @Test
    public void changeMadeBetweenFlushAndRefreshReachesServer() {
        ItemsSynchronizer items = sync.getItemStore();
        Item item = items.addItemSimple("milk", listId, ServerModels.ItemSource.Manual);
        // The edit is made as the sync that sent the item fetches the items back.
        onceBefore("GET Items", () -> items.editItem(item.id_local, "oat milk", listId, null, false, null, null));
        // The hook clearing proves the edit ran during the GET, before the final text is checked.
        UiTestSupport.waitFor(() -> backend.beforeCall == null);
        UiTestSupport.waitFor(() -> serverTexts().equals(List.of("oat milk")));
    }

    @Test
    public void untickMadeWhileTheTickIsSentReachesServer() {
        ItemsSynchronizer items = sync.getItemStore();
        Item item = items.addItemSimple("milk", listId, ServerModels.ItemSource.Manual);
        UiTestSupport.waitFor(() -> serverTexts().contains("milk"));
        sync.waitForSynchronize();
        // The untick is made while the tick's request is in flight, so the last state the user set
        // is unchecked.
        onceBefore("PUT Items/{}/Checked", () -> items.addVisitItem(item.id_local, false, ServerModels.ItemCheckedReason.Taken, 0, 0, 0));
        items.addVisitItem(item.id_local, true, ServerModels.ItemCheckedReason.Taken, 0, 0, 0);
        UiTestSupport.waitFor(() -> backend.beforeCall == null);
        // Two syncs are awaited so that a sync started after the untick has also finished before
        // the asserts.
        sync.waitForSynchronize();
        sync.waitForSynchronize();
        // Both the server copy and the local copy must end unchecked: neither the reply to the
        // tick nor the fetch after it may overwrite the later untick.
        assertFalse(serverItems().get(0).isChecked);
        assertFalse(items.findItemById(item.id_local).get().isChecked_local);
    }

    @Test
    public void tickMadeWhileTheNewItemIsSentReachesServer() {
        ItemsSynchronizer items = sync.getItemStore();
        // The new item has no server id yet while POST Items is being sent, so it is found by
        // server id 0 and ticked during its own creation.
        onceBefore("POST Items", () -> items.addVisitItem(items.findItemByServerId(0).get().id_local, true, ServerModels.ItemCheckedReason.Taken, 0, 0, 0));
        Item item = items.addItemSimple("milk", listId, ServerModels.ItemSource.Manual);
        UiTestSupport.waitFor(() -> backend.beforeCall == null);
        sync.waitForSynchronize();
        sync.waitForSynchronize();
        assertTrue(serverItems().get(0).isChecked);
        assertTrue(items.findItemById(item.id_local).get().isChecked_local);
    }

    @Test
    public void manualSortMadeWhileItemsAreFetchedReachesServer() {
        ItemsSynchronizer items = sync.getItemStore();
        Item milk = items.addItemSimple("milk", listId, ServerModels.ItemSource.Manual);
        Item bread = items.addItemSimple("bread", listId, ServerModels.ItemSource.Manual);
        UiTestSupport.waitFor(() -> serverTexts().containsAll(List.of("milk", "bread")));
        sync.waitForSynchronize();
        // Bread is put first as the sync that sends eggs fetches the items back.
        onceBefore("GET Items", () -> items.sortItems(listId, List.of(bread.id_local, milk.id_local), ServerModels.ItemListSortOrder.Manual));
        items.addItemSimple("eggs", listId, ServerModels.ItemSource.Manual);
        UiTestSupport.waitFor(() -> backend.beforeCall == null);
        // The backend must end with eggs at index 1, bread at 2 and milk at 3, so the
        // bread-before-milk order set during the GET survives the items fetched back.
        UiTestSupport.waitFor(() -> serverItems().stream().collect(Collectors.toMap(i -> i.text, i -> i.manualSortIndex))
                .equals(Map.of("eggs", 1, "bread", 2, "milk", 3)));
    }

    @Test
    public void itemListIsCreatedRenamedAndDeleted() {
        // These lists are changed on the backend directly, and each step waits for one sync to
        // bring the change into the local database.
        ServerModels.ItemList party = server.addItemList("Party", false);
        sync.waitForSynchronize();
        assertTrue(localListNames().contains("Party"));

        server.editItemList(party.id, "Picnic", true);
        sync.waitForSynchronize();
        assertTrue(localListNames().contains("Picnic"));
        // The edit also set the private flag to true, and that must reach the local copy found by
        // server id.
        assertTrue(app.getDatabase().getItemListByServerId(party.id).isPrivate);

        server.deleteItemList(party.id);
        sync.waitForSynchronize();
        assertFalse(localListNames().contains("Picnic"));
    }

    @Test
    public void storeIsSavedAndDeleted() {
        // The backend is read right after addStore with no wait, and the first store it returns
        // must be the one just added.
        sync.getStoreCache().addStore("Corner shop");
        ServerModels.Store saved = server.getStores().list.get(0);
        assertEquals("Corner shop", saved.name);

        sync.getStoreCache().deleteStore(saved.id);
        UiTestSupport.waitFor(() -> server.getStores().list.isEmpty());
    }

    @Test
    public void plannedRecipeIsCooked() {
        ServerModels.Recipe recipe = server.addRecipe("Pancakes", null, null, null, 4, null, 20, 0, "milk\neggs", null, null, null, null);
        // Plans the recipe on the default list on the backend; one sync must bring it into the
        // active-recipe cache.
        server.planRecipe(recipe.id, "4", listId, null, "Sunday", null);
        sync.waitForSynchronize();
        ActiveRecipesSynchronizer plan = sync.getActiveRecipeCache();
        assertTrue(plan.containsRecipe(recipe.id));

        // The plan entry is looked up by recipe id and cooked; the backend must then drop the
        // entry and count one cook.
        plan.cookRecipe(plan.findRecipeId(recipe.id).get());
        UiTestSupport.waitFor(() -> server.getActiveRecipes().list.isEmpty());
        assertEquals(1, server.getRecipe(recipe.id).cookCount);
    }

    @Test
    public void databaseKeepsListsFavouritesAndRecipesBetweenOpens() {
        ItemsSynchronizer items = sync.getItemStore();
        // The stand-in makes a text added twice an automatic favourite.
        items.addItemSimple("bread", listId, ServerModels.ItemSource.Manual);
        items.addItemSimple("bread", listId, ServerModels.ItemSource.Manual);
        ServerModels.Recipe recipe = server.addRecipe("Soup", null, null, null, 2, null, 30, 0, "water", null, null, null, null);
        // Two syncs are awaited before reopening so that both adds and the new recipe are stored
        // locally.
        sync.waitForSynchronize();
        sync.waitForSynchronize();

        // A second ShoppingDatabase over the same app must read what the first one wrote.
        ShoppingDatabase reopened = new ShoppingDatabase(app).open();
        assertFalse(reopened.getItemLists().isEmpty());
        assertEquals("bread", ((ServerModels.FavoriteItem) reopened.getFavoriteItems().get(0)).text);
        assertEquals("Soup", reopened.getRecipeDetail(recipe.id).title);
    }

    @Test
    public void itemAddedOfflineIsSentOnTheNextSync() {
        // The real API URL is saved and restored in finally, so a failing sync cannot leave later
        // tests pointed at the wrong host.
        String online = BackendHosts.apiUrl;
        // Points the API at a local address where this test's backend is not listening, so the
        // sync that follows cannot deliver the item.
        BackendHosts.apiUrl = "http://127.0.0.1:9/";
        try {
            sync.getItemStore().addItemSimple("eggs", listId, ServerModels.ItemSource.Manual);
            sync.waitForSynchronize();
        } finally {
            BackendHosts.apiUrl = online;
        }
        assertFalse(backendHas("eggs"));
        // With the URL restored, the next sync must send the item that stayed pending locally.
        sync.waitForSynchronize();
        assertTrue(backendHas("eggs"));
    }

    private boolean backendHas(String text) {
        return serverTexts().contains(text);
    }

    @Test
    public void serverConfigurationSetBeforeTheStoredOneLoadsIsKept() {
        String path = app.getFilesDir() + "/configtest";
        // Stores a configuration with maxItems 5, running the file work at once on the calling
        // thread.
        new Configuration(path, Runnable::run).setConfig(Map.of("maxItems", "5"));
        // The first sync sets the configuration while the read of the stored one waits.
        List<Runnable> pending = new ArrayList<>();
        // This instance queues its file work in pending instead of running it, so the setConfig
        // below happens before the stored value is read.
        Configuration configuration = new Configuration(path, pending::add);
        configuration.setConfig(Map.of("maxItems", "10"));
        // Runs the queued tasks in order, including any added while running, until none are left.
        while (!pending.isEmpty()) {
            pending.remove(0).run();
        }
        // The value 10 set earlier must win over the stored 5 that is read afterwards.
        assertEquals(10, configuration.getMaxItems());
    }

    @Test
    public void planFetchedBeforeTheStoredOneLoadsIsKept() {
        String path = app.getFilesDir() + "/plantest";
        ServerModels.Recipe recipe = server.addRecipe("Stew", null, null, null, 4, null, 60, 0, "beans", null, null, null, null);
        server.planRecipe(recipe.id, "4", listId, null, "Monday", null);
        // A synchronous first instance fetches the plan and stores it at path; the entry is then
        // deleted on the backend, so the stored copy is stale.
        new ActiveRecipesSynchronizer(server, sync, path, Runnable::run).refresh(-1);
        server.deleteActiveRecipe(server.getActiveRecipes().list.get(0).id);
        // The fetch comes in while the read of the stored plan waits.
        List<Runnable> pending = new ArrayList<>();
        ActiveRecipesSynchronizer plan = new ActiveRecipesSynchronizer(server, sync, path, pending::add);
        // This refresh fetches the empty plan while the read of the stored plan still waits in
        // pending.
        plan.refresh(-1);
        while (!pending.isEmpty()) {
            pending.remove(0).run();
        }
        // The fresh, empty fetch must win over the stale stored plan that loads after it.
        assertFalse(plan.containsRecipe(recipe.id));
    }
}
