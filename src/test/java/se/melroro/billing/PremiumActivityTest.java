/*
 * Robolectric tests of how the premium offer is reached and shown. One test builds the main
 * activity and drives its navigation drawer to check which screen each entry starts. It then
 * checks that the premium entry is hidden once the app component reports premium. The other test
 * opens the premium screen with no billing service available: the offer text still shows, both buy
 * buttons stay disabled and the user stays unpaid. A backend server is started once for the class
 * and stopped after all tests, and each test first logs in anonymously against it.
 */
package se.melroro.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.waitForAlert;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.melroro.AppTestSupport;
import se.melroro.MelroroActivity;
import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.settings.SettingsActivity;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() {
        backend = AppTestSupport.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    private static MelroroApp app() {
        return (MelroroApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Triggers the drawer entry as if it were tapped, then returns the intent Robolectric recorded
     * as the next started activity. That is null if the entry started nothing, and the callers'
     * getComponent() would then throw.
     */
    private static Intent fromDrawer(MelroroActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerOpensPremiumAndSettings() {
        AppTestSupport.logInAnonymously(app());
        MelroroActivity list = Robolectric.buildActivity(MelroroActivity.class).setup().get();
        assertTrue(((NavigationView) list.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_item_premium).isVisible());
        assertEquals(PremiumActivity.class.getName(), fromDrawer(list, R.id.menu_item_premium).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), fromDrawer(list, R.id.menu_item_settings).getComponent().getClassName());

        // Premium users are not offered premium again.
        app().getAppComponent().setPremium(true);
        // A second activity is built so that its drawer is set up with the premium flag already
        // true; the first activity is not checked again.
        MelroroActivity paid = Robolectric.buildActivity(MelroroActivity.class).setup().get();
        assertFalse(((NavigationView) paid.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_item_premium).isVisible());
    }

    @Test
    public void offersShowButBillingIsNotReachableSoTheUserStaysUnpaid() {
        AppTestSupport.logInAnonymously(app());
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        // Waiting for the billing-not-available alert means the billing check has finished before
        // the buttons and the premium flag are examined.
        waitForAlert(activity.getString(R.string.upgrade_failed_billing_not_available));
        assertTrue(((TextView) activity.findViewById(R.id.premium_content_text)).getText().toString().startsWith("Premium removes the ads"));
        assertFalse(activity.findViewById(R.id.premium_buy_month).isEnabled());
        assertFalse(activity.findViewById(R.id.premium_buy_year).isEnabled());
        assertFalse(app().getAppComponent().isPremium());
    }
}
