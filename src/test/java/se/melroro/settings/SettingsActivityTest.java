/*
 * Robolectric tests that drive the settings screens against one BackendServer, which is started
 * before the first test and stopped after the last. Before each test, a fresh account is
 * registered on that backend, its access token is saved and a synchronization is awaited, so every
 * test starts logged in to an account of its own. Each test opens a screen, taps preferences and
 * dialog buttons through UiTestSupport, and then checks the next started intent, the server's
 * records, the preference states or the captured log. Tests that make a backend call fail set
 * backend.beforeCall and, once the expected alert has appeared, set it back to null.
 */
package se.melroro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.alert;
import static se.melroro.UiTestSupport.tapPreference;
import static se.melroro.UiTestSupport.waitForAlert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.UUID;

import se.melroro.AppTestSupport;
import se.melroro.MelroroActivity;
import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.UiTestSupport;
import se.melroro.account.WelcomeActivity;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.misc.AccountHelper;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Shared by every test in the class; the accounts they create stay on it until stopBackend
     * stops it.
     */
    private static BackendServer backend;
    /**
     * Address of the account that logIn created for the current test; the deletion and
     * link-confirmation tests use it to reach that account.
     */
    private String email;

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

    /** A named (email) account, logged in as the login screens leave it. */
    @Before
    public void logIn() {
        // A random UUID keeps each test's address distinct on the shared backend, so registering
        // never collides with an account from an earlier test.
        email = UUID.randomUUID() + "@example.com";
        logInAs(email);
    }

    private static void logInAs(String email) {
        Server.LoginResult result = app().getServer().register(email, "secret12", false);
        // The token is saved before the sync is awaited, so the sync runs for the new account and
        // finishes before the test opens any screen.
        AccountHelper.saveAccessToken(app(), result.accessToken);
        app().getSynchronizer().waitForSynchronize();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its preferences and
        // views exist when the method returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ServerModels.UserLink onlyLink() {
        // Fails unless the server holds exactly one link, so the get(0) below cannot pick an
        // arbitrary one.
        assertEquals(1, app().getServer().getUserLinks().list.size());
        return app().getServer().getUserLinks().list.get(0);
    }

    @Test
    public void logOutReturnsToWelcome() {
        SettingsActivity activity = open(SettingsActivity.class, null);
        tapPreference(activity, "logout");
        alert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
        // below still finds it.
        UiTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Besides the welcome screen, the server object must have dropped its credentials.
        assertFalse(app().getServer().hasCredentials());
    }

    @Test
    public void deleteAccountRemovesItFromTheServer() {
        SettingsActivity activity = open(SettingsActivity.class, null);
        tapPreference(activity, "delete_account");
        // This dialog has its OK on the negative button.
        alert().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        UiTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent welcome = shadowOf(activity).getNextStartedActivity();
        assertTrue(welcome.getBooleanExtra("show_deleted_account_dialog", false));
        try {
            // This lookup succeeding means the deletion did not happen; the test passes only if it
            // throws with status 404.
            app().getServer().getAccountInfo(email, null);
            fail("The account is still there");
        } catch (Server.ServerException e) {
            assertEquals(404, e.getStatusCode());
        }
    }

    @Test
    public void failedDeletionKeepsTheAccountSyncing() throws InterruptedException {
        SettingsActivity activity = open(SettingsActivity.class, null);
        // The hook runs before each backend call with that call's key; throwing for the account
        // deletion makes only that request fail.
        backend.beforeCall = key -> {
            if (key.equals("DELETE accounts")) {
                throw new RuntimeException("The server is down");
            }
        };
        tapPreference(activity, "delete_account");
        alert().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // The failed deletion must surface as the server-bug alert rather than as a started
        // welcome screen.
        waitForAlert(activity.getString(R.string.server_bug_detected));
        // Reset here so the sync below, and later tests, reach the backend normally.
        backend.beforeCall = null;

        // The sync runs on a daemon thread, so a sync that never finishes cannot hang the test or
        // keep the JVM alive. join gives up after 10 000 ms, and a thread still alive then means
        // the sync stayed paused.
        Thread sync = new Thread(app().getSynchronizer()::waitForSynchronize);
        sync.setDaemon(true);
        sync.start();
        sync.join(10_000);
        assertFalse("The sync stays paused", sync.isAlive());
    }

    @Test
    public void linkAnAccountByEmailThenWithdrawIt() {
        LinksSettingsActivity links = open(LinksSettingsActivity.class, null);
        // Before any link exists, the list shows a single row; the new-link entry is tapped once
        // that row is there.
        UiTestSupport.waitFor(() -> links.getListView().getAdapter().getCount() == 1);
        tapPreference(links, links.getString(R.string.pref_link_new));
        // NewLinkActivity is built from the intent that the links list started, as it would be on
        // a real tap.
        NewLinkActivity newLink = open(NewLinkActivity.class, shadowOf(links).getNextStartedActivity());
        tapPreference(newLink, newLink.getString(R.string.pref_new_link_email));
        ((EditText) alert().findViewById(R.id.text)).setText("friend@example.com");
        alert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitForAlert(newLink.getString(R.string.pref_link_email_success, "friend@example.com"));
        // The server now holds exactly one link, still in the Initiated state.
        assertEquals(ServerModels.UserLinkStatus.Initiated, onlyLink().status);

        // Back on the list the request waits for the friend; tapping it withdraws it.
        LinksSettingsActivity again = open(LinksSettingsActivity.class, null);
        UiTestSupport.waitFor(() -> again.getListView().getAdapter().getCount() == 2);
        tapPreference(again, "friend@example.com");
        UiTestSupport.waitFor(() -> again.getListView().getAdapter().getCount() == 1);
        // Withdrawing removed the link on the server as well as from the list.
        assertTrue(app().getServer().getUserLinks().list.isEmpty());
    }

    @Test
    public void emptyEmailSendsNoLinkRequest() {
        NewLinkActivity newLink = open(NewLinkActivity.class, new Intent(app(), NewLinkActivity.class));
        tapPreference(newLink, newLink.getString(R.string.pref_new_link_email));
        ((EditText) alert().findViewById(R.id.text)).setText("   ");
        alert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        UiTestSupport.waitFor(() -> true);
        assertTrue(app().getServer().getUserLinks().list.isEmpty());
    }

    @Test
    public void confirmLinkFromTheMailedLink() {
        String linkId = UUID.randomUUID().toString();
        // A link with a known id is created for the address "other-" + email, and that address is
        // then registered and logged in, so the current user is the one the confirmation is meant
        // for.
        app().getServer().addLink(linkId, "other-" + email, null, null, false);
        logInAs("other-" + email);

        // The link id travels in the confirm query parameter of a view intent, the same shape as
        // the link sent by mail.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.groceries.example/links?confirm=" + linkId));
        LinksSettingsActivity links = open(LinksSettingsActivity.class, view);
        UiTestSupport.waitFor(() -> alert() != null);
        alert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        UiTestSupport.waitFor(() -> links.getListView().getAdapter().getCount() == 2);
        // After the dialog is accepted and the list shows two rows, the server's only link is
        // Confirmed.
        assertEquals(ServerModels.UserLinkStatus.Confirmed, onlyLink().status);
    }

    @Test
    public void textSizeAndThemeArePremiumOnly() {
        AppearanceSettingsActivity unpaid = open(AppearanceSettingsActivity.class, null);
        // Without premium, both appearance preferences are disabled.
        assertFalse(unpaid.findPreference("textsize").isEnabled());
        assertFalse(unpaid.findPreference("theme").isEnabled());

        app().getAppComponent().setPremium(true);
        // A screen opened after setPremium(true) enables both preferences.
        AppearanceSettingsActivity paid = open(AppearanceSettingsActivity.class, null);
        assertTrue(paid.findPreference("textsize").isEnabled());
        assertTrue(paid.findPreference("theme").isEnabled());
    }

    @Test
    public void largestTextHasOneScaleOnEveryScreen() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("textsize", "largest").commit();
        // After a sync, which takes the account's (unpaid) state from the server.
        app().getSynchronizer().waitForSynchronize();
        // Premium is set only after the sync, because the sync takes the unpaid state from the
        // server and would override an earlier call.
        app().setPremium(true);
        float scale = open(SettingsActivity.class, null).getResources().getConfiguration().fontScale;
        // "largest" must give a font scale of 1.25, compared within 0.001.
        assertEquals(1.25f, scale, 0.001f);
        // MelroroActivity and a second settings screen must show the same scale, so the setting
        // holds across screens and reopenings.
        assertEquals(scale, open(MelroroActivity.class, null).getResources().getConfiguration().fontScale, 0.001f);
        assertEquals(scale, open(SettingsActivity.class, null).getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void analyticsSwitchOffSendsNoEvent() {
        DataCollectionSettingsActivity activity = open(DataCollectionSettingsActivity.class, null);
        tapPreference(activity, "acra.enable");
        // With analytics on, tapping the bug-report switch logs a bugreports_clicked event under
        // the Analytics tag.
        UiTestSupport.waitFor(() -> logged("Analytics", "bugreports_clicked"));

        tapPreference(activity, "analytics_enabled");
        // The log is cleared after analytics is switched off, so the event from the first tap
        // cannot satisfy the check below.
        ShadowLog.clear();
        tapPreference(activity, "acra.enable");
        // The tracker logging "Discarding" shows the second tap was handled; only then is the
        // absence of the click event meaningful.
        UiTestSupport.waitFor(() -> logged("Melroro.Tracker", "Discarding"));
        assertFalse(logged("Analytics", "bugreports_clicked"));
    }

    private static boolean logged(String tag, String text) {
        // A substring match on the message of every entry logged under the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(entry -> entry.msg.contains(text));
    }

    @Test
    public void visitCheckMethodNeedsPlayServices() {
        ScreensSettingsActivity screens = open(ScreensSettingsActivity.class, null);
        tapPreference(screens, "visit");
        // VisitSettingsActivity is built from the intent the screens list started when its visit
        // entry was tapped.
        VisitSettingsActivity visit = open(VisitSettingsActivity.class, shadowOf(screens).getNextStartedActivity());
        Preference method = visit.findPreference("visit_check_method");
        // The check-method preference is expected to be disabled, with the summary for missing
        // Google Play services, while the vibration preference is still offered.
        assertFalse(method.isEnabled());
        assertEquals(visit.getString(R.string.visit_check_method_summary_no_google_play_services), method.getSummary().toString());
        assertNotNull(visit.findPreference("check_vibration_enabled"));
    }
}
