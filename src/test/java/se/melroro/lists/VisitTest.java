/*
 * Robolectric tests of the shop visit screen. Each test gets a fresh backend and account holding
 * Milk and Bread. The screen is opened through VisitIntentFactory with the list, the store id and
 * the shop's name. Tests then use rows, popup menus, the match spinner, the floating button and a
 * preference. They check what the screen shows, the local items, the server's items or the window
 * flags. Where a test needs to know where an item was checked, Robolectric shadows stand in for
 * the location and Wi-Fi services.
 */
package se.melroro.lists;

import se.melroro.UiTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.click;
import static se.melroro.UiTestSupport.pickPopupItem;
import static se.melroro.UiTestSupport.rowOf;
import static se.melroro.UiTestSupport.waitFor;
import static se.melroro.UiTestSupport.waitForText;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.Spinner;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.WifiScanResultBuilder;

import app.listitem.ItemListRequest;
import app.listitem.VisitIntentFactory;
import se.melroro.R;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.items.datamodels.Item;
import se.melroro.visit.VisitActivity;

@RunWith(RobolectricTestRunner.class)
public class VisitTest {
    /**
     * Passed in the request's page field, so the screen sorts the list for this shop.
     */
    private static final int STORE_ID = 42;
    private ListsTestSupport t;

    @Before
    public void setUp() {
        // A new support object for each test, so no backend, account or items carry over between
        // tests.
        t = new ListsTestSupport().withItems("Milk", "Bread");
    }

    @After
    public void tearDown() {
        t.stop();
    }

    private VisitActivity open() {
        // The request carries the list id, the Default sort order, the store id in page and the
        // shop name in query. VisitIntentFactory turns it into the activity's intent.
        ItemListRequest request = new ItemListRequest();
        request.listId = t.list.id;
        request.sortOrder = ServerModels.ItemListSortOrder.Default;
        request.page = STORE_ID;
        request.query = "Corner shop";
        Intent intent = new VisitIntentFactory().buildIntent(t.app, request);
        return Robolectric.buildActivity(VisitActivity.class, intent).setup().get();
    }

    private Item item(String text) {
        Item[] found = new Item[1];
        // Polls until the item exists locally. The one-element array lets the lambda hand the
        // found item back, since a lambda can only capture effectively final locals.
        waitFor(() -> (found[0] = t.localItem(text)) != null);
        return found[0];
    }

    @Test
    public void theListIsSortedForTheShop() {
        VisitActivity activity = open();

        // Neither item has a place in this shop yet, so the heading for unplaced items is expected
        // along with both of them.
        waitForText(activity, "Not placed in this shop yet");
        waitForText(activity, "Milk");
        waitForText(activity, "Bread");
        // The progress bar is hidden once the sorted list is on screen.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void checkingAnItemRecordsWhereItWasPicked() {
        // Granting both location permissions, enabling GPS with a known fix and giving Wi-Fi one
        // scan result gives the check a position and a network to record.
        shadowOf(t.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.33);
        here.setLongitude(18.06);
        here.setAccuracy(12);
        LocationManager locations = (LocationManager) t.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        WifiManager wifi = (WifiManager) t.app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(List.of(new WifiScanResultBuilder().setBssid("aa:bb:cc:dd:ee:ff").setRssi(-55).setFrequency(2412).build()));
        VisitActivity activity = open();
        // Wi-Fi is scanned at most every 31 s of uptime.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));

        // Without premium, a long press checks the item.
        rowOf(waitForText(activity, "Milk")).performLongClick();

        // The checked flag is asserted at once, while the latitude is polled for below.
        assertTrue(item("Milk").isChecked_local);
        waitFor(() -> item("Milk").checked_latitude == 59.33);
        // The recorded network id is the scan result's BSSID with the colons removed.
        assertEquals("aabbccddeeff", item("Milk").networks.get(0).id);
        // Also waits until the server's copy of Milk is checked.
        waitFor(() -> t.server.getItems().list.stream().anyMatch(i -> "Milk".equals(i.text) && i.isChecked));
    }

    @Test
    public void anActionChecksTheItemWithItsReason() {
        VisitActivity activity = open();

        // Opens Bread's action menu from its row; the second entry, at index 1, must be "Out of
        // stock".
        click(rowOf(waitForText(activity, "Bread")).findViewById(R.id.visit_item_actions));
        PopupMenu actions = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Out of stock", actions.getMenu().getItem(1).getTitle().toString());
        pickPopupItem(1);

        // Picking "Out of stock" stores the OutOfOrder reason and also marks the item checked.
        assertEquals(ServerModels.ItemCheckedReason.OutOfOrder, item("Bread").checkedReason_local);
        assertTrue(item("Bread").isChecked_local);
    }

    @Test
    public void pickingAPossibleMatchSendsItToTheServer() {
        // Earlier texts with the word "milk" make "Milk" ambiguous.
        t.server.addItem("Oat milk", t.list.id, 0, null, null, null, ServerModels.ItemSource.Manual);
        // Together with "Oat milk" above, this gives Milk two possible matches.
        t.server.addItem("Whole milk", t.list.id, 0, null, null, null, ServerModels.ItemSource.Manual);
        t.sync();
        // Opens the screen only after both new items are local and Milk has exactly two possible
        // matches. Otherwise the spinner could be built from partial data.
        waitFor(() -> t.localItem("Whole milk") != null && item("Milk").possibleMatches != null && item("Milk").possibleMatches.size() == 2);
        VisitActivity activity = open();

        Spinner matches = rowOf(waitForText(activity, "Milk")).findViewById(R.id.visit_item_matches);
        // The spinner holds three entries once shown, with "Whole milk" at index 2.
        waitFor(() -> matches.isShown() && matches.getCount() == 3);
        assertEquals("Whole milk", matches.getItemAtPosition(2));
        // Selecting the match should end with the server linking Milk to "Whole milk" and emptying
        // its possible matches.
        matches.setSelection(2);

        waitFor(() -> t.server.getItems().list.stream().anyMatch(i -> "Milk".equals(i.text) && "Whole milk".equals(i.matchingItemText)
                && i.possibleMatches.isEmpty()));
    }

    @Test
    public void newItemsWaitForTheRefreshButton() {
        VisitActivity activity = open();
        waitForText(activity, "Milk");

        t.server.addItem("Cheese", t.list.id, 0, null, null, null, ServerModels.ItemSource.Manual);
        t.sync();
        waitFor(() -> t.localItem("Cheese") != null);
        // Cheese is already stored locally, but the open list does not show it yet.
        assertEquals(null, UiTestSupport.findText(activity.getWindow().getDecorView(), "Cheese"));

        // The floating button refreshes the list, and only then does Cheese appear.
        click(activity.findViewById(R.id.fab));

        waitForText(activity, "Cheese");
    }

    @Test
    public void theScreenStaysOnWhenSetTo() {
        // commit() writes at once, so the value is set before the activity reads it on creation.
        PreferenceManager.getDefaultSharedPreferences(t.app).edit().putBoolean("visit_screen_always_on", true).commit();
        VisitActivity activity = open();
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Switching the preference off while the screen is open clears the flag without reopening
        // it, so the screen follows the change while running.
        PreferenceManager.getDefaultSharedPreferences(t.app).edit().putBoolean("visit_screen_always_on", false).commit();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
