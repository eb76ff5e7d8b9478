/*
 * Drives the shopping cart screen under Robolectric against the backend that ShoppingTestSupport
 * starts, with a fresh account and four-item list per test. Each test launches the cart for the
 * FreshCart delivery, acts on views found by their text, then uses waitFor until the screen and
 * the server's cart entry or the synced local items reflect the action. Rows are looked up again
 * after every click instead of reusing an earlier view.
 */
package se.melroro.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.click;
import static se.melroro.UiTestSupport.findText;
import static se.melroro.UiTestSupport.rowOf;
import static se.melroro.UiTestSupport.waitFor;
import static se.melroro.UiTestSupport.waitForText;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.math.RoundingMode;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.cart.ShoppingCartViewModel;
import app.ui.CurrencyFormat;
import se.melroro.R;
import se.melroro.common.backend.ServerModels;
import se.melroro.shopping.cart.ShoppingCartActivity;
import se.melroro.shopping.clean.CompletedCheckoutManager;

/**
 * The cart at FreshCart of a list with milk and eggs (both found), soy milk (several candidate
 * products) and coffee (nothing found).
 */
@RunWith(RobolectricTestRunner.class)
// A tall screen, so that the lists show all their rows.
@Config(qualifiers = "w411dp-h3000dp")
public class ShoppingCartActivityTest {
    /**
     * Made anew before each test, so every test has its own account and list; its backend is
     * stopped after the test.
     */
    private ShoppingTestSupport support;

    @Before
    public void setUp() {
        support = new ShoppingTestSupport().withList("milk", "eggs", "soy milk", "coffee");
    }

    @After
    public void tearDown() {
        support.stop();
    }

    private static TextView rowText(View row, int id) {
        return row.findViewById(id);
    }

    /** Taps a product row open; its plus, minus, info and replace actions show. */
    private static View expand(Activity activity, String itemText) {
        // waitForText blocks until the text is shown; the row is then searched again from the
        // window root, and a visible secondary_button proves the row opened.
        click(rowOf(waitForText(activity, itemText)));
        View row = rowOf(findText(activity.getWindow().getDecorView(), itemText));
        assertEquals(View.VISIBLE, row.findViewById(R.id.secondary_button).getVisibility());
        return row;
    }

    @Test
    public void showsTheCartBuiltFromTheList() {
        ShoppingCartActivity activity = support.launchCart();

        // The title is the note that freshCart() puts in the cart input, not the retailer id
        // "freshcart".
        assertEquals("FreshCart", activity.getTitle().toString());
        waitForText(activity, "milk");
        assertNotNull(findText(activity.getWindow().getDecorView(), "eggs"));
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.header_cart_matches_too_many)));
        assertNotNull(findText(activity.getWindow().getDecorView(), "soy milk"));
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.header_cart_matches_none)));
        assertNotNull(findText(activity.getWindow().getDecorView(), "coffee"));
        // Reads the cart the screen shows, using the list id, retailer, country and postal code
        // from freshCart(), so the button text can be checked against the server's total.
        ServerModels.ShoppingCartPrice price = support.server.getShoppingCart(support.list.id, "freshcart", "se", "11122", null, null).value.price;
        ExtendedFloatingActionButton fab = activity.findViewById(R.id.fab);
        // The button shows the total rounded to whole units with HALF_UP, so a total of 123.50
        // would show as 124 with the currency symbol.
        assertEquals(CurrencyFormat.formatCurrencyWithSymbol(price.total.setScale(0, RoundingMode.HALF_UP), price.currency), fab.getText().toString());
    }

    @Test
    public void changesQuantityRemovesAndAddsAgain() {
        ShoppingCartActivity activity = support.launchCart();
        View row = expand(activity, "milk");

        // secondary_button adds one, taking milk from 1 to 2; the test waits for both the row text
        // and the server's count.
        click(row.findViewById(R.id.secondary_button));
        waitFor(() -> "2".contentEquals(rowText(rowOf(findText(activity.getWindow().getDecorView(), "milk")), R.id.dialog_button).getText()));
        waitFor(() -> support.serverEntry("milk").count == 2);

        // dialog_divider lowers the count by one, so two taps take it from 2 to 0; the row is
        // found again before each tap.
        click(rowOf(findText(activity.getWindow().getDecorView(), "milk")).findViewById(R.id.dialog_divider));
        click(rowOf(findText(activity.getWindow().getDecorView(), "milk")).findViewById(R.id.dialog_divider));
        // At zero the product moves to the removed section, from where it can be added again.
        waitForText(activity, activity.getString(R.string.header_cart_minus));
        waitFor(() -> support.serverEntry("milk").count == 0);

        // edit_button on the removed row brings milk back with a count of 1, and the removed
        // section's header disappears.
        click(rowOf(findText(activity.getWindow().getDecorView(), "milk")).findViewById(R.id.edit_button));
        waitFor(() -> findText(activity.getWindow().getDecorView(), activity.getString(R.string.header_cart_minus)) == null);
        waitFor(() -> support.serverEntry("milk").count == 1);
    }

    @Test
    public void showsProductDetails() {
        ShoppingCartActivity activity = support.launchCart();
        View row = expand(activity, "eggs");

        // Tapping caption on the opened eggs row shows a dialog whose message must contain "Store
        // cool and dry".
        click(row.findViewById(R.id.caption));

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("Store cool and dry"));
    }

    @Test
    public void retypesAnItemThatWasNotFound() {
        ShoppingCartActivity activity = support.launchCart();
        TextView coffee = waitForText(activity, "coffee");

        // The not-found item's text is edited in place and submitted with the Done action, as a
        // keyboard would.
        coffee.requestFocus();
        coffee.setText("butter");
        coffee.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // The list item gets the new text, and the cart finds a product for it.
        waitFor(() -> support.localItems().stream().anyMatch(i -> "butter".equals(i.text_local)));
        // serverEntry matches entry ids against the item text with spaces turned into hyphens, so
        // "butter" gives the id butter; the test waits until that entry has a product.
        waitFor(() -> support.serverEntry("butter") != null && support.serverEntry("butter").product != null);
        ServerModels.ShoppingCartProduct product = support.serverEntry("butter").product;
        waitForText(activity, ShoppingCartViewModel.nameWithSize(product.name, product.containerSize));
        assertFalse(findText(activity.getWindow().getDecorView(), "coffee") != null);
    }

    @Test
    public void ordersTheListAfterACompletedCheckout() {
        // What the checkout saves once every step has run.
        CompletedCheckoutManager.getInstance().saveCart(support.list.id, "freshcart", "FreshCart", "11122", "se", null, List.of("milk", "eggs"));
        // The saved checkout names milk and eggs and uses the same list, retailer, postal code and
        // country as freshCart(), so launching the cart finds it and shows a dialog.
        ShoppingCartActivity activity = support.launchCart();

        // Confirming that dialog finishes the activity with RESULT_OK.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The ordered items are taken off the list; the others stay.
        waitFor(() -> support.localItems().stream().filter(i -> i.isTaken).count() == 2);
        assertTrue(support.localItems().stream().anyMatch(i -> "coffee".equals(i.text) && !i.isTaken));
    }
}
