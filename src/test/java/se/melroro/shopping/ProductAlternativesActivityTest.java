/*
 * Robolectric tests of the product alternatives screen, opened from the FreshCart cart of a list
 * with milk, eggs and soy milk. Before each test the cart is launched. open() taps a cart view,
 * takes the intent the cart started, builds the alternatives activity from it and stores that
 * intent as the "request" extra. The replacement test later passes that extra to the cart's
 * receiveResult together with the alternatives' result. Row tests tap rows and check which of the
 * delete_button and secondary_button views is visible, and the server's entries confirm each
 * change.
 */
package se.melroro.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.click;
import static se.melroro.UiTestSupport.findText;
import static se.melroro.shopping.ShoppingTestSupport.findTextStarting;
import static se.melroro.UiTestSupport.rowOf;
import static se.melroro.UiTestSupport.waitFor;
import static se.melroro.UiTestSupport.waitForText;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.melroro.R;
import se.melroro.shopping.alternatives.ProductAlternativesActivity;
import se.melroro.shopping.cart.ShoppingCartActivity;

/**
 * Product alternatives opened from the FreshCart cart of a list with milk, eggs and soy milk (no
 * product for the whole text, several for its words).
 */
@RunWith(RobolectricTestRunner.class)
// A tall screen, so that the lists show all their rows.
@Config(qualifiers = "w411dp-h3000dp")
public class ProductAlternativesActivityTest {
    private ShoppingTestSupport support;
    /**
     * Launched in setUp; every open() starts from a view on this screen.
     */
    private ShoppingCartActivity cart;

    @Before
    public void setUp() {
        support = new ShoppingTestSupport().withList("milk", "eggs", "soy milk");
        cart = support.launchCart();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    private View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Opens the alternatives the way the cart does and returns the request and the screen. */
    private ProductAlternativesActivity open(View tapped) {
        click(tapped);
        // A one-element array, because the lambda can only capture effectively final locals; the
        // assignment inside the condition keeps the intent that ended the wait.
        Intent[] request = new Intent[1];
        waitFor(() -> (request[0] = shadowOf(cart).getNextStartedActivity()) != null);
        assertEquals(ProductAlternativesActivity.class.getName(), request[0].getComponent().getClassName());
        ProductAlternativesActivity activity = Robolectric.buildActivity(ProductAlternativesActivity.class, request[0]).setup().get();
        // The request intent is kept on the alternatives activity, so the cart's result can later
        // be matched to this start by passing the same intent to receiveResult.
        activity.getIntent().putExtra("request", request[0]);
        return activity;
    }

    private View replaceButtonOfMilk() {
        // The milk row is tapped first, then that row's delete_button is looked up and returned.
        click(rowOf(waitForText(cart, "milk")));
        return rowOf(findText(decor(cart), "milk")).findViewById(R.id.delete_button);
    }

    @Test
    public void replacesAProductWithAnAlternative() {
        ProductAlternativesActivity alternatives = open(replaceButtonOfMilk());

        View hit = rowOf(waitForTextStarting(alternatives, "Milk (organic)"));
        click(hit);
        View selected = rowOf(findTextStarting(decor(alternatives), "Milk (organic)"));
        View select = selected.findViewById(R.id.delete_button);
        // A row with a hit shows its replace button, not the cart row's plus and minus.
        assertEquals(View.VISIBLE, select.getVisibility());
        assertEquals(View.GONE, selected.findViewById(R.id.secondary_button).getVisibility());
        click(select);

        // Picking the replacement must finish the screen with RESULT_OK.
        assertEquals(true, alternatives.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(alternatives).getResultCode());
        // Robolectric does not deliver results between separately built activities, so the result
        // is handed to the cart by hand.
        shadowOf(cart).receiveResult((Intent) alternatives.getIntent().getParcelableExtra("request"), Activity.RESULT_OK, shadowOf(alternatives).getResultIntent());
        waitFor(() -> findTextStarting(decor(cart), "Milk (organic)") != null);
        // The server entry for "milk" must now point at the product "organic-milk".
        waitFor(() -> "organic-milk".equals(support.serverEntry("milk").product.id));
    }

    @Test
    public void aFailedFirstPageLeavesNoSpinner() {
        View replace = replaceButtonOfMilk();
        // Every call whose key ends with "/Alternatives" throws, so the first page of results
        // fails to load.
        support.backend.beforeCall = key -> {
            if (key.endsWith("/Alternatives")) {
                throw new RuntimeException("The server is down");
            }
        };
        ProductAlternativesActivity alternatives = open(replace);
        // After the failure the progress bar must be hidden and the list shown, not left spinning.
        waitFor(() -> alternatives.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, alternatives.findViewById(R.id.recycler_view).getVisibility());
    }

    @Test
    public void picksAmongManyMatchesWithFacetsAndEditsTheText() {
        // Here the row itself is tapped, not a button within it, to open the alternatives.
        ProductAlternativesActivity alternatives = open(rowOf(waitForText(cart, "soy milk")));

        // Products for each word, in three brands.
        waitForTextStarting(alternatives, "Soy (value)");
        assertNotNull(findTextStarting(decor(alternatives), "Milk (value)"));
        click(waitForText(alternatives, "Organic Farm"));
        // Choosing the "Organic Farm" facet removes the value brand, leaving the organic products.
        waitFor(() -> findTextStarting(decor(alternatives), "Soy (value)") == null);
        assertNotNull(findTextStarting(decor(alternatives), "Soy (organic)"));

        TextView text = findText(decor(alternatives), "soy milk");
        text.setText("oat milk");
        // The search editor action submits the edited text; the local item and the server entry
        // must then both read "oat milk".
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> support.localItems().stream().anyMatch(i -> "oat milk".equals(i.text_local)));
        waitFor(() -> support.serverEntry("oat milk") != null);
    }

    @Test
    public void changesTheQuantityOfTheCartProduct() {
        ProductAlternativesActivity alternatives = open(replaceButtonOfMilk());

        // The first product row is the one in the cart; tapping it shows plus and minus.
        View inCart = rowOf(waitForText(alternatives, "milk"));
        click(inCart);
        View plus = rowOf(findText(decor(alternatives), "milk")).findViewById(R.id.secondary_button);
        assertEquals(View.VISIBLE, plus.getVisibility());
        assertEquals(View.GONE, rowOf(plus).findViewById(R.id.delete_button).getVisibility());
        click(plus);

        // The quantity shown on the row's dialog_button goes from 1 to 2, and the server count
        // follows.
        waitFor(() -> "2".contentEquals(((TextView) rowOf(findText(decor(alternatives), "milk")).findViewById(R.id.dialog_button)).getText()));
        waitFor(() -> support.serverEntry("milk").count == 2);
        // A quantity change sets no result, so nothing is returned to the cart.
        assertNull(shadowOf(alternatives).getResultIntent());
    }

    @Test
    public void tappingTheCartRowDeselectsTheChosenAlternative() {
        ProductAlternativesActivity alternatives = open(replaceButtonOfMilk());

        click(rowOf(waitForTextStarting(alternatives, "Milk (organic)")));
        assertEquals(View.VISIBLE, rowOf(findTextStarting(decor(alternatives), "Milk (organic)")).findViewById(R.id.delete_button).getVisibility());

        // Selecting the cart row deselects the alternative, so its replace button goes.
        click(rowOf(findText(decor(alternatives), "milk")));
        assertEquals(View.GONE, rowOf(findTextStarting(decor(alternatives), "Milk (organic)")).findViewById(R.id.delete_button).getVisibility());
        assertEquals(View.VISIBLE, rowOf(findText(decor(alternatives), "milk")).findViewById(R.id.secondary_button).getVisibility());

        // And selecting the alternative again deselects the cart row, so its plus and minus go.
        click(rowOf(findTextStarting(decor(alternatives), "Milk (organic)")));
        assertEquals(View.GONE, rowOf(findText(decor(alternatives), "milk")).findViewById(R.id.secondary_button).getVisibility());
    }

    /**
     * Polls with findTextStarting and returns the first TextView whose text starts with the given
     * prefix, using the same array holder as open().
     */
    private static TextView waitForTextStarting(Activity activity, String text) {
        TextView[] found = new TextView[1];
        waitFor(() -> (found[0] = findTextStarting(activity.getWindow().getDecorView(), text)) != null);
        return found[0];
    }
}
