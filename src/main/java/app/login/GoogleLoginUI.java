/*
 * Drives Google login for a fragment: launchGoogleSignIn starts the Google screen through a helper
 * kept on the application and shows a progress dialog, and the anonymous callback receives the
 * outcome. On success, GoogleAccountLookupTask asks the server for accounts matching the Google
 * user id and the email, then either sends the user to password login or runs GoogleLoginTask. If
 * that login fails with a LoginException, Google is signed out and sign-in starts once more; a
 * second failure is reported. init must run before a sign-in is launched, since it sets app and
 * the dialog requests, and release detaches the callback.
 */
package app.login;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.account.WelcomeActivity;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.AppHost;
import se.melroro.common.misc.Logging;

import app.ui.ActivityHelper;
import app.ui.BackgroundAction;
import app.ui.FunctionTaskProgressDialogFragment;

import app.dialogs.DialogRequest;
import app.dialogs.ProgressDialogFragment;

public class GoogleLoginUI {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.GoogleLoginUI");

    private GoogleLoginHelper helper;

    /**
     * Set to true when GoogleLoginTask uses its single retry; once set, a further LoginException
     * is reported instead of restarting sign-in.
     */
    private boolean retried;

    private Fragment fragment;

    private AppHost app;

    /**
     * Non-null while the "logging in with Google" dialog is showing; both the dialog's dismiss
     * runnable and the callback clear it.
     */
    private ProgressDialogFragment progressDialog;

    private DialogRequest googleTask;
    private DialogRequest loginTask;

    private GoogleLoginHelper.SignInCallback callback = new GoogleLoginHelper.SignInCallback() {
        // The fragment holding the dialog may already be gone, so dismissing is only attempted
        // when it is active; the field is cleared either way.
        private void dismissProgress() {
            if (ActivityHelper.isFragmentActive(progressDialog))
                progressDialog.dismissAllowingStateLoss();

            progressDialog = null;
        }

        @Override
        public void onError(Exception error) {
            LOG.info("Google login exception");

            dismissProgress();

            // An ApiException carries a Google status code, which is turned into its name for the
            // message; other exceptions get the generic server error.
            if (error instanceof ApiException)
                ActivityHelper.showErrorMessage(activity(), activity().getString(R.string.error_google_login_exception, CommonStatusCodes.getStatusCodeString(((ApiException) error).getStatusCode())), error, "google_login_exception");
            else
                ActivityHelper.showServerError(activity(), error);
        }

        @Override
        public void onCancelled() {
            LOG.debug("Google login cancelled");
            dismissProgress();
        }

        @Override
        public void onExpired() {
            LOG.info("Google login failed");

            dismissProgress();

            ActivityHelper.showErrorMessage(activity(), activity().getString(R.string.error_google_login_exception, "Uknown error"), null, "google_login_failed");
        }

        @Override
        public void onSuccess(String idToken, String userId, String userName, String userEmail) {
            LOG.debug("Google login OK");

            // The lookup runs before any server login so the account type can decide between
            // Google login and the password screen. The Google progress dialog closes only after
            // the login dialog has been shown.
            GoogleAccountLookupTask task = new GoogleAccountLookupTask(idToken, userId, userName, userEmail, GoogleLoginUI.this, app);
            FunctionTaskProgressDialogFragment.show(loginTask, task, true);

            dismissProgress();
        }
    };

    //region Lifecycle
    public GoogleLoginUI(Fragment fragment) {
        this.fragment = fragment;
    }

    private Activity activity() {
        return fragment.getActivity();
    }

    /**
     * Returns early without internet, leaving no dialog shown. A helper created here is stored on
     * the application and given this callback; one already stored is reused as is, relying on init
     * having attached the callback.
     */
    private void launchGoogleSignIn() {
        if (!ActivityHelper.ensureInternet(activity()))
            return;

        helper = ((MelroroApp) activity().getApplication()).getGoogleLoginHelper();
        if (helper == null) {
            helper = new GoogleLoginHelper(activity(), app.getServer());
            ((MelroroApp) activity().getApplication()).setGoogleLoginHelper(helper);

            helper.setCallback(callback);
        }

        helper.startSignIn(activity());

        Runnable onDismiss = new Runnable() {
            @Override
            public void run() {
                progressDialog = null;
            }
        };

        // Shown after the sign-in intent is started, and stays up until a callback method or its
        // own dismissal clears it.
        progressDialog = ProgressDialogFragment.show(googleTask, onDismiss);
    }

    public void init(Bundle savedInstanceState) {
        LOG.info("Creating");

        app = (AppHost) activity().getApplication();

        googleTask = ProgressDialogFragment.attachToTarget(fragment, R.string.logging_in_with_google, "google");
        loginTask = ProgressDialogFragment.attachToTarget(fragment, R.string.login, "login");

        // Reattaches this UI's callback to a helper kept on the application, so a sign-in started
        // by an earlier instance reports to this one.
        helper = ((MelroroApp) activity().getApplication()).getGoogleLoginHelper();
        if (helper != null)
            helper.setCallback(callback);
    }

    /**
     * Detaches only this UI's callback; the helper stays on the application for later instances.
     */
    public void release() {
        if (helper != null)
            helper.removeCallback(callback);
    }

    /**
     * activity() is null while the fragment is detached, and launchGoogleSignIn needs it at once,
     * so the call is skipped.
     */
    public void startSignInIfAttached() {
        if (activity() != null)
            launchGoogleSignIn();
    }


    public void resume() {
        LOG.info("Resuming");
    }
    //endregion

    public interface GoogleLoginHost {
        GoogleLoginUI getLoginUI();
    }

    /**
     * Looks up existing accounts on the server to choose the login path. A 404 counts as no
     * account, while any other server error is rethrown and fails the task.
     */
    private static class GoogleAccountLookupTask extends BackgroundAction {
        private final String googleUserId, email;
        private final String idToken;
        private final String displayName;
        private final GoogleLoginUI ui;
        private final AppHost app;

        ServerModels.AccountInfo accountById;
        ServerModels.AccountInfo accountByEmail;

        public GoogleAccountLookupTask(String idToken, String googleUserId, String displayName, String email, GoogleLoginUI ui, AppHost app) {
            this.idToken = idToken;
            this.googleUserId = googleUserId;
            this.displayName = displayName;
            this.email = email;
            this.ui = ui;
            this.app = app;
        }

        @Override
        public void execute() {
            try {
                accountById = app.getServer().getAccountInfo(null, googleUserId);
            } catch (Server.ServerException error) {
                if (error.getStatusCode() == 404)
                    LOG.info("Could not get account info for google user id, user probably has not logged in as google user yet");
                else
                    throw error;
            }

            // The email lookup runs only when there is an email and no Google-type account was
            // found by id. Example: the id query returns 404 and an email is present, so a second
            // query by email follows.
            if (email != null && (accountById == null || accountById.type != ServerModels.AccountType.Google)) {
                try {
                    accountByEmail = app.getServer().getAccountInfo(email, null);
                } catch (Server.ServerException error) {
                    if (error.getStatusCode() == 404)
                        LOG.info("Could not get account info for google email, user probably does not have an email account as well");
                    else
                        throw error;
                }
            }
        }

        @Override
        public void onError(Exception error) {
            ActivityHelper.showServerError(((Fragment) target).getActivity(), error);
        }

        @Override
        public void onCancel() {

        }

        /**
         * target is cast to both Fragment and GoogleLoginHost, so this task must run with a target
         * that is both.
         */
        @Override
        public void onSuccess() {
            if (((Fragment) target).isAdded()) {
                // Only when no account exists for the Google id and the email belongs to an
                // email-type account is the user asked to confirm, then moved to
                // LoginPasswordFragment with that email set. The replacement requires the host
                // activity to be a WelcomeActivity.
                if (accountById == null && accountByEmail != null && accountByEmail.type == ServerModels.AccountType.Email) {
                    ActivityHelper.showTitledConfirm(((Fragment) target).getActivity(), "", ((Fragment) target).getString(R.string.error_google_is_email_account), "google_is_email_account", new Runnable() {
                        @Override
                        public void run() {
                            LoginPasswordFragment fragment = new LoginPasswordFragment();
                            fragment.setEmail(email);
                            ((WelcomeActivity) getTargetActivity()).replaceFragment(fragment);
                        }
                    });
                } else {
                    // Otherwise the actual Google login runs on the host's login UI and reuses its
                    // loginTask dialog request.
                    GoogleLoginTask task = new GoogleLoginTask(idToken, googleUserId, displayName, email, ((GoogleLoginHost) target).getLoginUI(), AccountHelper.hasAnonymousUid(((Fragment) target).getContext()), app);
                    FunctionTaskProgressDialogFragment.show(((GoogleLoginHost) target).getLoginUI().loginTask, task, false);
                }
            }
        }
    }

    /**
     * Logs in to the server with the Google token and waits for sync; its retry state lives on the
     * owning GoogleLoginUI.
     */
    private static class GoogleLoginTask extends LoginTask {
        private final Server server;
        private String googleUserId;
        private String email;
        private String displayName;
        private String idToken;
        private GoogleLoginUI ui;

        public GoogleLoginTask(String idToken, String googleUserId, String displayName, String email, GoogleLoginUI ui, boolean online, AppHost app) {
            super(online, app);
            this.idToken = idToken;
            this.googleUserId = googleUserId;
            this.displayName = displayName;
            this.email = email;
            this.ui = ui;
            server = app.getServer();
        }

        @Override
        public void execute() throws Server.LoginException {
            try {
                result = server.loginWithGoogle(idToken, googleUserId, online);
                waitForSync();
            } catch (Server.LoginException error) {
                // The first LoginException is treated as possibly stale Google tokens, so Google
                // is signed out before the retry. The error is still rethrown so onError can
                // restart sign-in.
                if (!ui.retried) {
                    LOG.info("LoginException trying to login with Google tokens, they may have expired. Invalidating them and trying again.");
                    ui.helper.signOut();
                }

                throw error;
            }
        }

        @Override
        public void onError(Exception error) {
            // On the first failure the retry is marked used and Google sign-in starts again, which
            // leads back here through the callback. After that, LoginTask's error handling shows
            // the message.
            if (!ui.retried) {
                ui.retried = true;
                ui.launchGoogleSignIn();
            } else {
                super.onError(error);
            }
        }

        @Override
        public void onSuccess() {
            // The Google name and email are saved only while the fragment is attached;
            // LoginTask.onSuccess then handles navigation.
            if (((Fragment) target).isAdded())
                AccountHelper.saveGoogleAccount(((Fragment) target).getActivity(), displayName, email);

            super.onSuccess();
        }

        @Override
        protected Analytics.LoginType getLoginMethod() {
            return Analytics.LoginType.Google;
        }
    }
}
