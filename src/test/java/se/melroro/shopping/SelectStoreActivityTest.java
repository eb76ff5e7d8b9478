/*
 * Robolectric tests of the store picker, SelectStoreActivity, for a list of milk and eggs. Before
 * each test the postal code 11122 and country "se" are written to the "Melroro.se" preferences.
 * Each test launches the picker through SelectStoreContract with an intent built as a caller
 * would. Tests that need nearby stores first grant location permissions and set a last known GPS
 * location. Picking a store or a pickup store starts VisitActivity or ShoppingCartActivity, and
 * the test reads the started intent's input object. Picking an unavailable retailer must start
 * nothing with a component, so the tests drain every started intent and check that each one has
 * none.
 */
package se.melroro.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.shopping.ShoppingTestSupport.ancestor;
import static se.melroro.UiTestSupport.click;
import static se.melroro.UiTestSupport.pickPopupItem;
import static se.melroro.UiTestSupport.findText;
import static se.melroro.shopping.ShoppingTestSupport.input;
import static se.melroro.UiTestSupport.rowOf;
import static se.melroro.UiTestSupport.waitFor;
import static se.melroro.UiTestSupport.waitForText;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.cart.CartInput;
import app.listitem.ItemListRequest;
import app.retailers.SelectStoreArgs;
import app.retailers.SelectStoreContract;
import se.melroro.R;
import se.melroro.common.backend.ServerModels;
import se.melroro.shopping.cart.ShoppingCartActivity;
import se.melroro.stores.SelectStoreActivity;
import se.melroro.visit.VisitActivity;

/**
 * The store picker against the stand-in backend: a list of milk and eggs, the three made-up online
 * retailers and their pickup stores.
 */
@RunWith(RobolectricTestRunner.class)
// A tall screen, so that the lists show all their rows.
@Config(qualifiers = "w411dp-h3000dp")
public class SelectStoreActivityTest {
    /**
     * Created before and stopped after each test.
     */
    private ShoppingTestSupport support;

    @Before
    public void setUp() {
        support = new ShoppingTestSupport().withList("milk", "eggs");
        setPostalCode("11122");
    }

    @After
    public void tearDown() {
        support.stop();
    }

    private void setPostalCode(String postalCode) {
        // commit() writes synchronously, so the picker reads the code as soon as it is launched.
        support.app.getSharedPreferences("Melroro.se", Context.MODE_PRIVATE).edit()
                .putString("postal_code", postalCode).putString("country_code", "se").commit();
    }

    private void allowLocation() {
        // Both location permissions are granted before the last known location is set, so a launch
        // after this call can list nearby stores.
        shadowOf(support.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.3326);
        here.setLongitude(18.0649);
        shadowOf((LocationManager) support.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private SelectStoreActivity launch() {
        SelectStoreArgs args = new SelectStoreArgs();
        args.index = support.list.id;
        args.name = "Groceries";
        args.sortOrder = ServerModels.ItemListSortOrder.Default;
        // The intent comes from the contract rather than being assembled by hand, so it carries
        // the extras the picker expects.
        Intent intent = new SelectStoreContract().createIntent(support.app, args);
        return Robolectric.buildActivity(SelectStoreActivity.class, intent).setup().get();
    }

    /** Taps the "show all" button of a section of the picker. */
    private static void showMore(SelectStoreActivity activity, int title) {
        // Finds the row holding the section's title string and clicks that row's action_button.
        click(rowOf(waitForText(activity, activity.getString(title))).findViewById(R.id.action_button));
    }

    private Intent nextStarted(SelectStoreActivity activity) {
        Intent[] started = new Intent[1];
        // The array holds the intent found by the polling condition, because a lambda cannot
        // assign a plain local.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void shopsInANearbyStore() {
        allowLocation();
        SelectStoreActivity activity = launch();

        click(rowOf(waitForText(activity, "FreshCart Central")));

        Intent visit = nextStarted(activity);
        assertEquals(VisitActivity.class.getName(), visit.getComponent().getClassName());
        ItemListRequest request = input(visit, ItemListRequest.class);
        assertEquals(support.list.id, request.listId);
        // For this store the request's page field carries 3001 and its query field the store name;
        // compare page 0 when no store is chosen.
        assertEquals(3001, request.page);
        assertEquals("FreshCart Central", request.query);
    }

    @Test
    public void shopsWithoutAStore() {
        SelectStoreActivity activity = launch();

        click(rowOf(waitForText(activity, activity.getString(R.string.no_store_selected))));

        ItemListRequest request = input(nextStarted(activity), ItemListRequest.class);
        // With no store, page is 0 and the sort order stays the one passed in the launch
        // arguments.
        assertEquals(0, request.page);
        assertEquals(ServerModels.ItemListSortOrder.Default, request.sortOrder);
    }

    @Test
    public void searchesAddsAndDeletesStores() {
        allowLocation();
        SelectStoreActivity activity = launch();
        showMore(activity, R.string.action_more_stores);
        waitForText(activity, "FreshCart Central");

        // Searching by name narrows the list to the matching stores.
        MenuItem search = activity.getToolbar().getMenu().findItem(R.id.actionSearch);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("söder", false);
        waitFor(() -> findText(activity.getWindow().getDecorView(), "FreshCart Central") == null);
        assertNotNull(findText(activity.getWindow().getDecorView(), "FreshCart Södermalm"));

        // The select action opens a dialog in which a store is named and saved; "Corner Shop" is
        // typed and confirmed.
        shadowOf(activity).clickMenuItem(R.id.actionSelect);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.titleBox)).setText("Corner Shop");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(activity, "Corner Shop");

        // The saved store's menu has one action: remove.
        click(rowOf(findText(activity.getWindow().getDecorView(), "Corner Shop")).findViewById(R.id.row_action_button));
        pickPopupItem(0);
        waitFor(() -> findText(activity.getWindow().getDecorView(), "Corner Shop") == null);
        // Removal must reach the server, not only the list on screen.
        waitFor(() -> support.server.getStores().list.stream().noneMatch(s -> s.name.equals("Corner Shop")));
    }

    @Test
    public void comparesTheOnlineRetailers() {
        SelectStoreActivity activity = launch();

        waitForText(activity, "FreshCart");
        // All three retailers are listed without any "show all" tap.
        assertNotNull(findText(activity.getWindow().getDecorView(), "Budget Basket"));
        assertNotNull(findText(activity.getWindow().getDecorView(), "Green Grocer"));
        // The header row names the postal code that the comparison used.
        assertNotNull(findText(activity.getWindow().getDecorView(), "11122"));
    }

    @Test
    public void namesEachRetailersTagOnItsChip() {
        SelectStoreActivity activity = launch();
        showMore(activity, R.string.action_more_retailers);

        // Budget Basket is the cheapest; Green Grocer delivers first.
        assertNotNull(findText(ancestor(waitForText(activity, "Budget Basket"), R.id.card_view), activity.getString(R.string.chip_lowest_price)));
        assertNotNull(findText(ancestor(waitForText(activity, "Green Grocer"), R.id.card_view), activity.getString(R.string.chip_earliest_delivery)));
    }

    @Test
    public void marksTheCheapestRetailersRow() {
        SelectStoreActivity activity = launch();

        ImageView marker = rowOf(waitForText(activity, "Budget Basket")).findViewById(R.id.thumb_image);
        // Only the cheapest retailer's row is checked: its thumbnail must be shown and carry a
        // drawable.
        assertTrue(marker.isShown());
        assertNotNull(marker.getDrawable());
    }

    @Test
    public void changesThePostalCodeButNotToABlankOne() {
        SelectStoreActivity activity = launch();
        click(rowOf(waitForText(activity, "11122")));

        // A blank code is ignored: the comparison keeps the code it had.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.postal_code)).setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("11122", support.app.getSharedPreferences("Melroro.se", Context.MODE_PRIVATE).getString("postal_code", null));

        click(rowOf(waitForText(activity, "11122")));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.postal_code)).setText("41101");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForText(activity, "41101");
        assertEquals("41101", support.app.getSharedPreferences("Melroro.se", Context.MODE_PRIVATE).getString("postal_code", null));
    }

    @Test
    public void explainsWhyARetailerCannotBePicked() {
        // Green Grocer delivers only to postal codes that start with 1.
        setPostalCode("41101");
        SelectStoreActivity activity = launch();

        // Tapping the unavailable retailer opens a dialog whose message is retailer_unavailable.
        click(rowOf(waitForText(activity, "Green Grocer")));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.retailer_unavailable), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No cart was opened (the only started intent is the location permission request).
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }

    @Test
    public void aRetailerCardThatBecameUnavailableCannotBePicked() {
        SelectStoreActivity activity = launch();
        showMore(activity, R.string.action_more_retailers);
        waitForText(activity, "Green Grocer");

        // Green Grocer does not deliver here; its card is redrawn in the view of an available one.
        click(rowOf(waitForText(activity, "11122")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.postal_code)).setText("41101");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(activity, activity.getString(R.string.retailer_unavailable));

        // Tapping the whole card must still start no component.
        click(ancestor(waitForText(activity, "Green Grocer"), R.id.card_view));
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }

    @Test
    public void shopsARetailerForDelivery() {
        SelectStoreActivity activity = launch();

        click(rowOf(waitForText(activity, "FreshCart")));

        Intent cart = nextStarted(activity);
        assertEquals(ShoppingCartActivity.class.getName(), cart.getComponent().getClassName());
        CartInput input = input(cart, CartInput.class);
        // A delivery order sends the list id as customerId, the retailer's key and display name,
        // the saved code and country, and no storeId.
        assertEquals(support.list.id, input.customerId);
        assertEquals("freshcart", input.retailerName);
        assertEquals("FreshCart", input.note);
        assertEquals("11122", input.postalCode);
        assertEquals("se", input.countryCode);
        assertNull(input.storeId);
    }

    @Test
    public void shopsAtARetailersPickupStore() {
        allowLocation();
        SelectStoreActivity activity = launch();
        showMore(activity, R.string.action_more_pickup_stores);

        click(ancestor(waitForText(activity, "Budget Basket Kungsholmen"), R.id.card_view));

        CartInput input = input(nextStarted(activity), CartInput.class);
        assertEquals("budgetbasket", input.retailerName);
        assertEquals("Budget Basket", input.note);
        // A pickup store adds its id, 3003, and its name to the cart input.
        assertEquals(Integer.valueOf(3003), input.storeId);
        assertEquals("Budget Basket Kungsholmen", input.storeName);
    }

    @Test
    public void asksForLocationAndSearchesNearbyOnceGranted() {
        SelectStoreActivity activity = launch();
        // Without the permission the store list offers the app settings.
        click(waitForText(activity, activity.getString(R.string.settings)));
        // Without the permission, the settings button opens the app details screen, and a
        // permission request has already been made.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted(activity).getAction());
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);

        allowLocation();
        // The grant is delivered to the fragment found by its tag, "SelectStoreFragment", as the
        // system would deliver it after the user allowed both permissions.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("SelectStoreFragment");
        fragment.onRequestPermissionsResult(3, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Once the grant arrives, the nearby store list must fill in without relaunching the
        // picker.
        waitForText(activity, "FreshCart Central");
    }
}
