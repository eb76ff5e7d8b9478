/*
 * Robolectric tests of the checkout flow, which starts from the cart's floating button. Each test
 * gets a ShoppingTestSupport holding a list of milk and eggs and stops it afterwards. The main
 * test types credentials, continues, then walks the checkout steps that the server returns and
 * answers each one as the web view would. A GotoUrl step is answered with onPageFinished once its
 * URL has been loaded; every other step is answered with a JSON result once the script carrying
 * its index has been evaluated. The second test tears the activity down straight after setup and
 * lets the main looper run for one second.
 */
package se.melroro.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.click;
import static se.melroro.UiTestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import se.melroro.R;
import se.melroro.common.backend.ServerModels;
import se.melroro.shopping.cart.ShoppingCartActivity;
import se.melroro.shopping.checkout.CheckoutActivity;

/**
 * Checkout at FreshCart, started from the cart's button. The retailer's web shop is the stand-in's
 * small local pages; the web view here loads nothing, so the test reports each page load and each
 * script result the way the web view would.
 */
@RunWith(RobolectricTestRunner.class)
// A tall screen, so that the lists show all their rows.
@Config(qualifiers = "w411dp-h3000dp")
public class CheckoutActivityTest {
    /**
     * Created before and stopped after each test; holds the server, the list and the backend.
     */
    private ShoppingTestSupport support;

    @Before
    public void setUp() {
        support = new ShoppingTestSupport().withList("milk", "eggs");
    }

    @After
    public void tearDown() {
        support.stop();
    }

    @Test
    public void fillsTheRetailersCartStepByStep() {
        ShoppingCartActivity cart = support.launchCart();
        // The cart's button is clicked only after it becomes enabled.
        waitFor(() -> cart.findViewById(R.id.fab).isEnabled());
        click(cart.findViewById(R.id.fab));
        Intent request = shadowOf(cart).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), request.getComponent().getClassName());
        // CheckoutActivity is built from the exact intent the cart started, so it receives the
        // cart's extras.
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, request).setup().get();

        ((EditText) checkout.findViewById(R.id.checkout_email)).setText("me@example.com");
        ((EditText) checkout.findViewById(R.id.checkout_password)).setText("it's secret");
        waitFor(() -> checkout.findViewById(R.id.checkout_continue).isEnabled());
        click(checkout.findViewById(R.id.checkout_continue));

        WebView webView = checkout.findViewById(R.id.checkout_web_view);
        ShadowWebView web = shadowOf(webView);
        // The same step list that the activity runs, fetched for this list with the retailer
        // "freshcart", country "se" and postal code "11122".
        List<ServerModels.CheckoutStep> steps = support.server.getCheckoutInfo(support.list.id, "freshcart", "se", "11122", null).createCart;
        for (int i = 0; i < steps.size(); i++) {
            ServerModels.CheckoutStep step = steps.get(i);
            if (step.action == ServerModels.CheckoutStepAction.GotoUrl) {
                // A GotoUrl step's parameters are a JSON object whose "url" field is the page to
                // load.
                String url = step.parameters.getAsJsonObject().get("url").getAsString();
                waitFor(() -> url.equals(web.getLastLoadedUrl()));
                web.getWebViewClient().onPageFinished(webView, url);
            } else {
                int index = i;
                // The evaluated script must contain ", i)", the step's index as its last argument;
                // for step 2 the text ", 2)" is searched for. index copies i because the lambda
                // can capture only an effectively final local.
                waitFor(() -> web.getLastEvaluatedJavascript() != null && web.getLastEvaluatedJavascript().contains(", " + index + ")"));
                if (step.action == ServerModels.CheckoutStepAction.ExecuteLoginJavascript) {
                    // The typed credentials go into the login script as escaped literals.
                    assertTrue(web.getLastEvaluatedJavascript().endsWith("('me@example.com', 'it\\'s secret');"));
                }
                // The reply names the step, reports success and says the step is not async, which
                // lets the activity move on to the next step.
                web.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"step\":" + i + ",\"success\":true,\"async\":false}");
            }
        }

        // Every step has run: the web shop is shown, and leaving reports success.
        waitFor(() -> webView.getParent() != null && ((android.view.View) webView.getParent()).isShown());
        // Pressing home after the last step must finish the activity with RESULT_OK.
        shadowOf(checkout).clickMenuItem(android.R.id.home);
        assertTrue(checkout.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(checkout).getResultCode());
    }

    @Test
    public void leavingRightAwayDoesNotCrash() {
        ShoppingCartActivity cart = support.launchCart();
        waitFor(() -> cart.findViewById(R.id.fab).isEnabled());
        click(cart.findViewById(R.id.fab));
        Intent request = shadowOf(cart).getNextStartedActivity();
        ActivityController<CheckoutActivity> checkout = Robolectric.buildActivity(CheckoutActivity.class, request).setup();
        // Paused, stopped and destroyed right after setup, before any step can finish.
        checkout.pause().stop().destroy();
        // Runs the main-looper work due within one second after destruction; the test passes if
        // none of it throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
