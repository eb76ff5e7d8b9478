/*
 * Drives the welcome screens of WelcomeActivity under Robolectric against one backend server,
 * through the anonymous path, email registration and login, a malformed address, a wrong password
 * with a reset mail, the survey after a deleted account and a refused Google sign-in. Each test
 * builds fresh activities with openAccountType and taps through them with UiTestSupport.click,
 * then waits on the main looper for views or dialogs that the server calls bring. After a login
 * button is tapped, acceptTerms has to run before any other step when the terms sheet is due.
 * continueToList closes each successful login by checking that the list screen is launched.
 */
package se.melroro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.alert;
import static se.melroro.UiTestSupport.message;
import static se.melroro.UiTestSupport.click;
import static se.melroro.UiTestSupport.findText;
import static se.melroro.UiTestSupport.waitForAlert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.melroro.AppTestSupport;
import se.melroro.UiTestSupport;
import se.melroro.MelroroActivity;
import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.misc.AccountHelper;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * Set once per class and not restarted between test methods, so every test talks to the same
     * server object.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() {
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

    private static MelroroApp app() {
        return (MelroroApp) RuntimeEnvironment.getApplication();
    }

    /**
     * The field id must be on the step now shown; otherwise findViewById returns null and the cast
     * call throws.
     */
    private static void type(WelcomeActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** The terms sheet, ticked and accepted. */
    private static void acceptTerms(WelcomeActivity activity) {
        // Precondition: the sheet must be showing under the tag "TermsFragment", else the lookup
        // gives null and getDialog throws. Both boxes are ticked before Continue is tapped.
        Dialog sheet = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TermsFragment")).getDialog();
        click(sheet.findViewById(R.id.terms_checkbox));
        click(sheet.findViewById(R.id.privacy_checkbox));
        click(sheet.findViewById(R.id.continue_button));
    }

    /**
     * setup() takes the activity through create, start and resume before the first Continue is
     * tapped, so the login buttons the callers tap next are on screen.
     */
    private static WelcomeActivity openAccountType() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        click(activity.findViewById(R.id.continue_button));
        return activity;
    }

    /** Waits for the login to finish, then leaves the financing screen for the list. */
    private static void continueToList(WelcomeActivity activity) {
        // The caption is checked for null first because it only exists once the login result has
        // arrived. Its text equal to financing_footer marks the financing screen.
        UiTestSupport.waitFor(() -> activity.findViewById(R.id.caption_text) != null
                && ((TextView) activity.findViewById(R.id.caption_text)).getText().toString().equals(activity.getString(R.string.financing_footer)));
        click(activity.findViewById(R.id.continue_button));
        // getNextStartedActivity hands back the intent recorded by the Continue tap, which must
        // name MelroroActivity while the welcome screen finishes.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MelroroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterStartsWithAnAnonymousAccountAndTermsOncePerDay() {
        WelcomeActivity activity = openAccountType();
        click(activity.findViewById(R.id.login_later_text));
        acceptTerms(activity);
        continueToList(activity);
        // Both the stored anonymous uid and the server's logged-in state are checked, so a login
        // kept only on one side fails.
        assertTrue(AccountHelper.hasAnonymousUid(activity));
        assertTrue(app().getServer().isLoggedIn());

        // Accepted today: the next login skips the sheet.
        WelcomeActivity again = openAccountType();
        click(again.findViewById(R.id.login_email_button));
        assertEquals(null, again.getSupportFragmentManager().findFragmentByTag("TermsFragment"));
        assertNotNull(again.findViewById(R.id.email_field));
    }

    /** Through the terms to the registration step with a new address, then a password and Continue. */
    private WelcomeActivity register(String email) {
        WelcomeActivity activity = openAccountType();
        click(activity.findViewById(R.id.login_email_button));
        acceptTerms(activity);
        type(activity, R.id.email_field, email);
        click(activity.findViewById(R.id.continue_button));
        // No account has this address: the registration step asks for a password.
        UiTestSupport.waitFor(() -> activity.findViewById(R.id.register_title_text) != null);
        // The same password is used again by registerWithEmailThenLogInWithPassword for the later
        // login.
        type(activity, R.id.password_field, "secret12");
        click(activity.findViewById(R.id.continue_button));
        return activity;
    }

    @Test
    public void registerWithEmailThenLogInWithPassword() {
        WelcomeActivity activity = register("new@example.com");
        continueToList(activity);
        assertEquals("new@example.com", AccountHelper.getUsername(activity));

        // No acceptTerms here: the terms were accepted earlier in this test. forgot_password_text
        // marks the password step of a known address, where register_title_text marked the step
        // for a new one.
        WelcomeActivity login = openAccountType();
        click(login.findViewById(R.id.login_email_button));
        type(login, R.id.email_field, "new@example.com");
        click(login.findViewById(R.id.continue_button));
        UiTestSupport.waitFor(() -> login.findViewById(R.id.forgot_password_text) != null);
        type(login, R.id.password_field, "secret12");
        click(login.findViewById(R.id.continue_button));
        continueToList(login);
    }

    @Test
    public void malformedAddressIsRefusedWithTheAppsOwnMessage() {
        // The malformed address still reaches the registration step, since register waits for it.
        // The refusal comes after the password as an alert whose message must equal
        // register_invalid_email exactly.
        WelcomeActivity activity = register("anna.example.com");
        waitForAlert(activity.getString(R.string.register_invalid_email));
    }

    @Test
    public void wrongPasswordIsRefusedAndAResetMailCanBeSent() {
        // The account is made directly on the server, so the screens see it as a known address.
        app().getServer().register("reset@example.com", "right123", false);
        WelcomeActivity activity = openAccountType();
        click(activity.findViewById(R.id.login_email_button));
        acceptTerms(activity);
        // An empty address cannot be sent.
        assertFalse(activity.findViewById(R.id.continue_button).isEnabled());
        type(activity, R.id.email_field, "reset@example.com");
        click(activity.findViewById(R.id.continue_button));
        UiTestSupport.waitFor(() -> activity.findViewById(R.id.forgot_password_text) != null);
        type(activity, R.id.password_field, "wrong");
        click(activity.findViewById(R.id.continue_button));

        // The failure offers a reset mail; confirming sends it.
        click(waitForAlert(activity.getString(R.string.password_failure, "reset@example.com")).getButton(Dialog.BUTTON_NEGATIVE));
        click(waitForAlert(activity.getString(R.string.confirm_reset_password)).getButton(Dialog.BUTTON_POSITIVE));
        UiTestSupport.waitFor(() -> {
            // The success is shown as a SuperActivityToast, found by its message view in the
            // activity's decor view, not as a dialog.
            TextView toast = activity.getWindow().getDecorView().findViewById(com.github.johnpersano.supertoasts.R.id.message_textview);
            return toast != null && toast.getText().toString().equals(activity.getString(R.string.reset_password_email_sent));
        });
    }

    @Test
    public void surveyAfterADeletedAccountNamesItsAnswers() {
        // The extra makes the screen open the survey alert by itself at start, with no tap.
        Intent deleted = new Intent(app(), WelcomeActivity.class).putExtra("show_deleted_account_dialog", true);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, deleted).setup().get();
        UiTestSupport.waitFor(() -> alert() != null);
        // Each of the three answers must be a shown text inside the alert, found by its string.
        for (int answer : new int[] {R.string.deleted_account_reason_ads, R.string.deleted_account_reason_no_need, R.string.deleted_account_reason_not_suitable}) {
            assertNotNull(findText(alert().getWindow().getDecorView(), activity.getString(answer)));
        }
        assertEquals(activity.getString(R.string.deleted_account_other_hint), ((TextInputLayout) alert().findViewById(R.id.input_layout)).getHint().toString());
    }

    @Test
    public void googleSignInThatIsRefusedShowsTheFailure() {
        WelcomeActivity activity = openAccountType();
        click(activity.findViewById(R.id.login_google_button));
        acceptTerms(activity);
        // Accepting the terms is what starts the sign-in intent, so it must be recorded here.
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertNotNull(signIn);
        // The sign-in service is not here: it answers without an account.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        // Only the prefix is compared, so any detail after "Google login failed" passes; the
        // server must still be logged out.
        UiTestSupport.waitFor(() -> alert() != null && message(alert()).startsWith("Google login failed"));
        assertFalse(app().getServer().isLoggedIn());
    }
}
