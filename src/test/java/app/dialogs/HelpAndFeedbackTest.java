/*
 * Robolectric tests of the help features of the main list screen against a local test backend: bug
 * reports, feedback, the about page, the list help sheet and the satisfaction prompt. One backend
 * serves the whole class and is started before any activity, so the app's API address already
 * points at it. Each test logs in anonymously and builds the activity. Most tests then open the
 * help dialog from the drawer and pick an entry by position. Each then waits for the resulting
 * dialog fragment, toast or alert before asserting.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.alert;
import static se.melroro.UiTestSupport.click;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import se.melroro.AppTestSupport;
import se.melroro.UiTestSupport;
import se.melroro.MelroroActivity;
import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.items.CustomAutoCompleteView;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HelpAndFeedbackTest {
    /**
     * Shared by every test of the class; started before the first test and stopped after the last.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() {
        // Must run before any activity is built, so that the app talks to this backend.
        backend = AppTestSupport.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** The app's snackbars queue up for the whole process; none is left for the next test. */
    @After
    public void clearSnackbars() {
        com.github.johnpersano.supertoasts.SuperActivityToast.cancelAllSuperActivityToasts();
    }

    private static MelroroActivity openList() {
        // The login waits for the first sync, so the activity opens on the account's default list.
        AppTestSupport.logInAnonymously((MelroroApp) RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MelroroActivity.class).setup().get();
    }

    /** Picks an entry of the help menu in the drawer. */
    private static void pickHelpEntry(MelroroActivity activity, int entry) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_item_help, 0);
        // Entries are positional and the position doubles as the id; the tests use 1 for feedback,
        // 2 for the bug report and 3 for about.
        alert().getListView().performItemClick(null, entry, entry);
    }

    private static Dialog helpMenuEntry(MelroroActivity activity, int entry, String tag) {
        pickHelpEntry(activity, entry);
        // The dialog fragment is added after the click is handled, so the test waits until its tag
        // can be found.
        UiTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void bugReportNeedsADescriptionThenReachesTheServer() {
        MelroroActivity activity = openList();
        Dialog report = helpMenuEntry(activity, 2, BugReportDialogFragment.TAG);
        // First press with the description still empty.
        click(((androidx.appcompat.app.AlertDialog) report).getButton(Dialog.BUTTON_POSITIVE));
        // Without a description nothing is sent and the dialog stays.
        assertEquals(activity.getString(R.string.bugreport_description_validate_missing),
                ((TextInputLayout) report.findViewById(R.id.bugreport_description_layout)).getError().toString());
        // The positive button did not close the dialog, so the user can still enter a description.
        assertTrue(report.isShowing());

        ((EditText) report.findViewById(R.id.bugreport_description)).setText("The list did not sync");
        click(((androidx.appcompat.app.AlertDialog) report).getButton(Dialog.BUTTON_POSITIVE));
        // The thanks toast comes after the report has been sent, so the test waits for its text
        // instead of asserting at once.
        UiTestSupport.waitFor(() -> activity.getString(R.string.bugreport_thanks).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedbackReachesTheServer() {
        MelroroActivity activity = openList();
        // The reply address is left empty, which does not hold the feedback back.
        Dialog feedback = helpMenuEntry(activity, 1, FeedbackDialogFragment.TAG);
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("Nice app");
        click(((androidx.appcompat.app.AlertDialog) feedback).getButton(Dialog.BUTTON_POSITIVE));
        UiTestSupport.waitFor(() -> activity.getString(R.string.feedback_thank_you).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedbackWithAMalformedReplyAddressIsHeldBack() {
        MelroroActivity activity = openList();
        Dialog feedback = helpMenuEntry(activity, 1, FeedbackDialogFragment.TAG);
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("Nice app");
        ((EditText) feedback.findViewById(R.id.feedback_email)).setText("me at example");
        // The feedback text is filled in, so the malformed address is the only reason to refuse.
        click(((androidx.appcompat.app.AlertDialog) feedback).getButton(Dialog.BUTTON_POSITIVE));

        assertEquals(activity.getString(R.string.feedback_invalid_email),
                ((TextInputLayout) feedback.findViewById(R.id.feedback_email_layout)).getError().toString());
        // A refused address keeps the dialog open with the error on the address field.
        assertTrue(feedback.isShowing());
    }

    @Test
    public void aboutShowsTheBundledContactPage() throws Exception {
        MelroroActivity activity = openList();
        pickHelpEntry(activity, 3);
        // The about dialog's custom view holds the WebView as its first child.
        WebView page = (WebView) ((ViewGroup) alert().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        // The loaded URL points into the app's assets; removing the asset URL prefix leaves the
        // path that AssetManager.open expects.
        try (InputStream contact = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(contact.readAllBytes(), StandardCharsets.UTF_8).contains("mailto:"));
        }
    }

    @Test
    public void listHelpSheetOpensFromTheMenu() {
        MelroroActivity activity = openList();
        // The toolbar's help action, not the drawer, opens the list help sheet.
        shadowOf(activity).clickMenuItem(R.id.action_help);
        UiTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("HelpFragment") != null);
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HelpFragment");
        assertNotNull(sheet.getView().findViewById(R.id.title));
        click(sheet.getView().findViewById(R.id.close_button));
        // Closing removes the fragment, so looking it up by tag gives null.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("HelpFragment"));
    }

    @Test
    public void satisfactionPromptComesOnTheThirdDay() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Melroro.se", Context.MODE_PRIVATE);
        // A past last-opened day with two days already counted: this start counts a third day, and
        // the prompt is expected after the next added item.
        prefs.edit().putString("last_opened", "2000-01-01").putInt("satisfaction_state", 0).putInt("satisfaction_days", 2).commit();
        MelroroActivity activity = openList();
        CustomAutoCompleteView field = activity.findViewById(R.id.search_view);
        field.setText("Milk");
        // Adding an item is the step after which the prompt shows.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        UiTestSupport.waitFor(() -> alert() != null);
        assertEquals(activity.getString(R.string.satisfaction_dialog_text), ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
        // The neutral answer moves the state to 1 and resets the day count to 0, as checked below.
        click(alert().getButton(Dialog.BUTTON_NEUTRAL));
        assertEquals(1, prefs.getInt("satisfaction_state", 0));
        assertEquals(0, prefs.getInt("satisfaction_days", -1));
    }
}
