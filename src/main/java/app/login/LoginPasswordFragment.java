/*
 * Password step of email login. The email comes from setEmail or the saved state, each text change
 * trims and stores the password, and the continue button or keyboard action starts
 * PasswordLoginTask behind a progress dialog. A wrong password opens a dialog offering a reset;
 * that offer and the title tap both go through a confirm dialog and then ResetPasswordTask. The
 * two nested tasks report back through their target fragment and act only while it is added.
 */
package app.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;

import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.AppHost;
import se.melroro.common.misc.Logging;

import app.binding.ScrollDialogBinding;
import app.ui.ActivityHelper;
import app.ui.BackgroundAction;
import app.ui.FunctionTaskProgressDialogFragment;
import app.ui.TextWatcherAdapter;
import app.ui.ThrottledClickListener;

import app.dialogs.DialogRequest;
import app.dialogs.ProgressDialogFragment;

public class LoginPasswordFragment extends Fragment {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.LoginPasswordFragment");

    /**
     * Set in onCreate; login and confirmResetPassword read the server from it.
     */
    private AppHost app;

    private String email;
    private String password;

    private DialogRequest loginTask;
    private DialogRequest sendEmailTask;

    private ScrollDialogBinding binding;

    /**
     * Enabled only for a non-empty trimmed password; called on every text change and once when the
     * view is built.
     */
    private void updateLoginButton() {
        binding.continueButton.setEnabled(password != null && password.length() != 0);
    }

    /**
     * With nothing on the back stack there is nothing to pop, so the activity is finished instead;
     * otherwise the previous fragment is restored.
     */
    private void goBack() {
        Analytics.getInstance().onResume();
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0)
            getActivity().finish();
        else
            getActivity().getSupportFragmentManager().popBackStack();
    }


    /**
     * Trimming keeps surrounding spaces from reaching the server. For example, "  " becomes "" and
     * the continue button stays disabled.
     */
    private void setPassword(String newPassword) {
        password = newPassword.trim();

        updateLoginButton();
    }

    private void onForgotPassword(){
        Analytics.getInstance().clicked("forgot_password");

        showResetPasswordDialog();
    }


    private void login() {
        final String password = this.password;

        // Disabled to prevent a second submit. PasswordLoginTask.onCancel enables it again.
        binding.continueButton.setEnabled(false);

        // The online flag passed to the task is the result of AccountHelper.hasAnonymousUid for
        // this context.
        FunctionTaskProgressDialogFragment.show(loginTask, new PasswordLoginTask(email, password, AccountHelper.hasAnonymousUid(getContext()), app), false);
    }


    private void confirmResetPassword() {
        sendResetEmail(email, app.getServer(), sendEmailTask);
    }

    /**
     * Static, so code without this fragment can start the same reset flow given an email, a server
     * and a dialog request.
     */
    public static void sendResetEmail(String email, Server server, DialogRequest sendEmailTask){
        FunctionTaskProgressDialogFragment.show(sendEmailTask, new ResetPasswordTask(email, server), true);
    }


    //region Callbacks
    private void showPasswordFailure() {
        // Reports the modal to analytics with the formatted message before showing it. Each exit
        // path below then reports its own outcome: "forgot_password", "ok" or "cancel".
        final String message = getString(R.string.password_failure, email);
        Analytics.getInstance().onModalDismissed(Analytics.ModalType.PasswordFailure, message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(message);

        // The negative button opens the reset confirmation instead of just closing, so a failed
        // login leads straight into the reset flow.
        builder.setNegativeButton(R.string.reset_password, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.PasswordFailure, message, "forgot_password");
                showResetPasswordDialog();
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.PasswordFailure, message, "ok");
            }
        });

        // Back or a tap outside triggers the cancel listener rather than either button, so that
        // path is reported separately.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.PasswordFailure, message, "cancel");
            }
        });

        builder.show();
    }

    private void showResetPasswordDialog(){
        // Confirming runs confirmResetPassword, which sends the reset email for the stored email.
        ActivityHelper.showTitledConfirm(getActivity(), "", getString(R.string.confirm_reset_password), "reset_passsword", () -> confirmResetPassword());
    }
    //endregion

    //region Lifecycle
    public void setEmail(String email) {
        // The email is supplied from outside, as GoogleAccountLookupTask does, and survives
        // recreation through onSaveInstanceState.
        this.email = email;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.info("Creating");

        app = (AppHost) getActivity().getApplication();

        // Dialog requests are attached here, before any view exists, so tasks started later can
        // show progress for this fragment.
        loginTask = ProgressDialogFragment.attachToTarget(this, R.string.login, "login");
        sendEmailTask = ProgressDialogFragment.attachToTarget(this, R.string.sending_email, "sending_email");

        // A restored state overrides the email only when there is one; otherwise the value from
        // setEmail stays.
        if (savedInstanceState != null)
            email = savedInstanceState.getString("mEmail");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ScrollDialogBinding.inflate(inflater, container, false);

        binding.backButton.setOnClickListener(ThrottledClickListener.fromRunnable(() -> goBack()));
        binding.continueButton.setOnClickListener(ThrottledClickListener.fromRunnable(() -> login()));

        // Each change replaces the password and refreshes the button.
        binding.inputField.addTextChangedListener(new TextWatcherAdapter(text -> setPassword((String) text)));
        binding.inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false when the password is empty leaves the editor action to default
                // handling instead of starting a login.
                if (password == null || password.length() == 0)
                    return false;

                login();
                return true;
            }
        });

        // The title view acts as the forgot-password link.
        binding.titleView.setOnClickListener(ThrottledClickListener.fromRunnable(() -> onForgotPassword()));

        binding.actionButton.setOnClickListener(ActivityHelper.passwordToggleListener(binding.inputField, binding.actionButton));

        updateLoginButton();

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance().navigateTo(Analytics.Screen.LoginPassword, getActivity());

        // Focuses the field and asks for the keyboard each time the screen returns, so the user
        // can type without tapping.
        binding.inputField.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        imm.showSoftInput(binding.inputField, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("mEmail", email);
    }
    //endregion

    private static class ResetPasswordTask extends BackgroundAction {
        /**
         * Holds the email and server for one reset request, which execute sends.
         */
        private final String email;
        private final Server server;

        public ResetPasswordTask(String email, Server server) {
            this.email = email;
            this.server = server;
        }

        @Override
        public void execute() {
            server.requestPasswordReset(email);
        }

        @Override
        public void onSuccess() {
            if (((Fragment) target).isAdded()) {
                Analytics.getInstance().toastShown(Analytics.ToastType.ResetPasswordEmailSent);

                SuperActivityToast builder = new SuperActivityToast(getTargetActivity());

                // The toast stays up 3500 ms unless touched, since touch-to-dismiss is on.
                builder.setDuration(3500);
                builder.setText(((Fragment) target).getString(R.string.reset_password_email_sent));
                builder.setTouchToDismiss(true);
                builder.setIcon(R.drawable.snackbar_ok, SuperToast.IconPosition.LEFT);

                builder.show();
            }
        }

        @Override
        public void onError(Exception error) {
            if (((Fragment) target).isAdded()) {
                // A client-side server error is reported as the email not being sent; any other
                // error gets the generic server error.
                if (error instanceof Server.ServerException && ((Server.ServerException) error).isClientError())
                    ActivityHelper.showErrorMessage(((Fragment) target).getActivity(), ((Fragment) target).getString(R.string.reset_password_email_not_sent), error, "email_not_sent");
                else
                    ActivityHelper.showServerError(((Fragment) target).getActivity(), error);
            }
        }
    }

    /**
     * Email and password login that waits for the first sync; it overrides LoginTask so a wrong
     * password keeps the user on this screen.
     */
    private static class PasswordLoginTask extends LoginTask {
        private final String email;
        private final String password;
        private final Server server;

        public PasswordLoginTask(String email, String password, boolean online, AppHost app) {
            super(online, app);
            this.email = email;
            this.password = password;
            this.server = app.getServer();
        }

        @Override
        public void execute() {
            // result is set before waitForSync so LoginTask.onSuccess can read the access token
            // and created flag.
            result = server.loginWithEmail(email, password, online);
            waitForSync();
        }

        @Override
        public void onCancel() {
            // Only the button state is restored here. The rest is handled by LoginTask.onCancel.
            if (((LoginPasswordFragment) target).isAdded())
                ((LoginPasswordFragment) target).binding.continueButton.setEnabled(true);
            super.onCancel();
        }

        @Override
        public void onError(Exception error) {
            // A LoginException opens the password-failure dialog with its reset offer; other
            // errors fall through to LoginTask's handling.
            if (error instanceof Server.LoginException) {
                if (((LoginPasswordFragment) target).isAdded())
                    ((LoginPasswordFragment) target).showPasswordFailure();
            } else
                super.onError(error);
        }

        @Override
        public void onSuccess() {
            if (((LoginPasswordFragment) target).isAdded()) {
                // Saves the email as the username and hides the keyboard before
                // LoginTask.onSuccess navigates away.
                AccountHelper.saveUsername(((LoginPasswordFragment) target).getActivity(), email);

                InputMethodManager imm = (InputMethodManager) ((LoginPasswordFragment) target).getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(((LoginPasswordFragment) target).binding.inputField.getWindowToken(),
                        0);
            }

            super.onSuccess();
        }

        @Override
        protected Analytics.LoginType getLoginMethod() {
            return Analytics.LoginType.Email;
        }
    }
}
