/*
 * Asks for an email address, looks it up on the server and sends the user on according to the
 * account type it finds. Text edits keep mEnteredEmail trimmed and gate the Continue button.
 * Continue or the keyboard action starts LoginEmailTask inside a progress dialog. The task's
 * callbacks act back on this fragment through target, reading mBinding, mApp and mSendProgress. A
 * lookup ends in the password screen, the register screen, a Google or Facebook choice dialog, or
 * an error message. The GoogleLoginUI is created in onCreate, resumed in onResume and released in
 * onDestroy, and the task reaches it through getLoginUI.
 */
package app.login;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import app.binding.ScrollFormBinding;
import app.dialogs.DialogRequest;
import app.dialogs.ProgressDialogFragment;
import app.ui.ActivityHelper;
import app.ui.BackgroundAction;
import app.ui.FunctionTaskProgressDialogFragment;
import app.ui.TextWatcherAdapter;
import app.ui.ThrottledClickListener;

import se.melroro.R;
import se.melroro.account.WelcomeActivity;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.AppHost;
import se.melroro.common.misc.Logging;

public class LoginEmailFragment extends Fragment implements GoogleLoginUI.GoogleLoginHost {
    private static final Logging.Logger log = new Logging.Logger("Grocerly.LoginEmailFragment");

    /**
     * Trimmed text of the input field, or null until the first edit. The same value both gates
     * Continue and is the address sent to the server.
     */
    private String mEnteredEmail;

    private GoogleLoginUI mLoginUI;
    /**
     * Progress dialog for the account lookup. mSendProgress is the one handed on when a reset link
     * is sent from the Google or Facebook dialogs.
     */
    private DialogRequest mLoginProgress;
    private DialogRequest mSendProgress;

    private AppHost mApp;
    private ScrollFormBinding mBinding;

    public LoginEmailFragment() {

    }

    private void updateSubmitButton() {
        // Enabled only for a non-empty trimmed address, so whitespace alone keeps it off. No
        // format check is made here.
        mBinding.continueButton.setEnabled(mEnteredEmail != null && mEnteredEmail.length() != 0);
    }

    private void onEmailChanged(String value) {
        // Because of the trim, leading and trailing spaces never reach the server or the enabled
        // check.
        mEnteredEmail = value.trim();
        updateSubmitButton();
    }

    private void fetchAccountInfo() {
        // The current value is captured before the task is built, so later edits do not change the
        // address being looked up.
        String email = mEnteredEmail;
        // Disabled for the lookup. The task's onCancel re-enables it.
        mBinding.continueButton.setEnabled(false);
        FunctionTaskProgressDialogFragment.show(mLoginProgress, new LoginEmailTask(email, mApp.getServer()), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.info("Creating");

        // The application must implement AppHost or this cast fails. It supplies the Server used
        // both by the lookup and by the reset email.
        mApp = (AppHost) getActivity().getApplication();
        // Both dialogs are attached with this fragment as target, each under its own tag, before
        // any task can start.
        mLoginProgress = ProgressDialogFragment.attachToTarget(this, R.string.login_email_fetching_info, "login_email_fetching_info");
        mSendProgress = ProgressDialogFragment.attachToTarget(this, R.string.reset_link_sending_email, "sending_email");

        // Created once per fragment instance with the saved state, if any. The resume and release
        // calls in onResume and onDestroy rely on this having run.
        mLoginUI = new GoogleLoginUI(this);
        mLoginUI.init(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = ScrollFormBinding.inflate(inflater, container, false);

        mBinding.backButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // Records an analytics event, hides the keyboard and then pops this screen off the
                // activity's back stack.
                Analytics.getInstance().onResume();
                ActivityHelper.hideKeyboardForFragment(LoginEmailFragment.this);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        mBinding.continueButton.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.ebgaramond_medium));
        mBinding.continueButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                fetchAccountInfo();
            }
        });
        // Every edit goes through onEmailChanged, which keeps mEnteredEmail and the button state
        // in step with the field.
        mBinding.inputField.addTextChangedListener(new TextWatcherAdapter(value -> onEmailChanged((String) value)));
        mBinding.inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // With no address the action is not consumed, so the keyboard falls back to its
                // default handling. Otherwise the lookup starts exactly as a Continue click would.
                if (mEnteredEmail == null || mEnteredEmail.length() == 0) {
                    return false;
                }

                fetchAccountInfo();
                return true;
            }
        });
        // The keyboard is requested here at creation and requested again, together with focus, in
        // onResume.
        ActivityHelper.showKeyboardForFragment(this, mBinding.inputField);

        // Sets the button from mEnteredEmail, which is null for a new fragment, so Continue starts
        // disabled.
        updateSubmitButton();
        return mBinding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mLoginUI.release();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen view is logged on every resume, not only the first.
        Analytics.getInstance().navigateTo(Analytics.Screen.AccountEmail, getActivity());

        mLoginUI.resume();

        // Focus and an implicit keyboard request on each resume put the cursor back in the email
        // field.
        mBinding.inputField.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mBinding.inputField, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public GoogleLoginUI getLoginUI() {
        return mLoginUI;
    }

    /**
     * Background lookup of one address. execute fetches AccountInfo, and onSuccess, onError and
     * onCancel then act on target, which is cast to this fragment. Every callback that touches
     * mBinding checks isAdded first, because the fragment may have been detached while the lookup
     * ran.
     */
    private static class LoginEmailTask extends BackgroundAction {
        private final String email;
        private final Server server;
        /**
         * Set by execute and read only by onSuccess. Its type field picks the next screen.
         */
        ServerModels.AccountInfo accountInfo;

        public LoginEmailTask(String email, Server server) {
            this.email = email;
            this.server = server;
        }

        /**
         * Google dialog choice: hides the keyboard and asks GoogleLoginUI to start sign-in.
         */
        private void leaveGoogleAccount() {
            ActivityHelper.hideKeyboardForFragment((Fragment)target);
            LoginEmailFragment fragment = (LoginEmailFragment)target;
            fragment.getLoginUI().startSignInIfAttached();
        }

        /**
         * Dialog callback that leaves the user on this screen with Continue usable again.
         */
        private void restoreSubmit() {
            if (!((LoginEmailFragment)target).isAdded()) return;

            ((LoginEmailFragment) target).mBinding.continueButton.setEnabled(true);
        }

        /**
         * Accepting the Facebook dialog sends a reset link to the looked-up address. The keyboard
         * is hidden first.
         */
        private void sendLoginEmailFromFacebook() {
            ActivityHelper.hideKeyboardForFragment((Fragment)target);
            sendLoginEmail();
        }

        private void restoreSubmitAfterFacebook() {
            if (!((LoginEmailFragment)target).isAdded()) return;

            ((LoginEmailFragment)target).mBinding.continueButton.setEnabled(true);
        }

        /**
         * Sends a reset link for the looked-up address under mSendProgress, then re-enables
         * Continue if the fragment is still added.
         */
        private void sendLoginEmail() {
            ActivityHelper.hideKeyboardForFragment((Fragment)target);

            LoginPasswordFragment.sendResetEmail(email, ((LoginEmailFragment) target).mApp.getServer(), ((LoginEmailFragment) target).mSendProgress);
            if (!((LoginEmailFragment)this.target).isAdded()) return;

            ((LoginEmailFragment)this.target).mBinding.continueButton.setEnabled(true);
        }

        @Override
        public void onCancel() {
            if (!((LoginEmailFragment)target).isAdded()) return;

            ((LoginEmailFragment) target).mBinding.continueButton.setEnabled(true);
        }

        @Override
        public void onError(Exception e) {
            if (!((LoginEmailFragment)target).isAdded()) return;
            // A 404 is treated as no account and opens RegisterFragment with the address already
            // set. A 406 shows the not-acceptable message. Anything else re-enables Continue and
            // shows a generic server error. Only that last branch re-enables the button. The host
            // activity must be a WelcomeActivity.
            boolean notFound = e instanceof Server.ServerException && ((Server.ServerException) e).getStatusCode() == 404;
            if (notFound) {
                RegisterFragment fragment = new RegisterFragment();
                fragment.setEmail(this.email);

                ((WelcomeActivity) (((LoginEmailFragment)target).getActivity())).replaceFragment(fragment);
            } else if (e instanceof Server.ServerException && ((Server.ServerException) e).getStatusCode() == 406) {
                ActivityHelper.showSimpleInfo(((LoginEmailFragment)target).getActivity(),
                        ((LoginEmailFragment)target).getString(R.string.login_email_not_acceptable_error), "email_not_acceptable");
            } else {
                ((LoginEmailFragment) target).mBinding.continueButton.setEnabled(true);
                ActivityHelper.showServerError(((LoginEmailFragment) target).getActivity(), e);
            }
        }

        @Override
        public void execute() {
            // Stores the server's answer for onSuccess. The second argument is passed as null.
            accountInfo = server.getAccountInfo(email, null);
        }

        @Override
        public void onSuccess() {
            if (!((LoginEmailFragment)target).isAdded()) return;

            // Email accounts go to the password screen. Google accounts get a dialog offering
            // Google sign-in, a return to the form, or a reset link. Facebook accounts get a
            // dialog offering a reset link or cancel. Any other type shows an error.
            if (accountInfo.type == ServerModels.AccountType.Email) {
                LoginPasswordFragment fragment = new LoginPasswordFragment();
                fragment.setEmail(email);
                ((WelcomeActivity)getTargetActivity()).replaceFragment(fragment);
            } else if (accountInfo.type == ServerModels.AccountType.Google) {
                ActivityHelper.showConfirmDialog(((LoginEmailFragment) target).getActivity(),
                        "", ((LoginEmailFragment)target).getString(R.string.login_password_wrong_method_google),
                        "email_is_google_account",
                        null, () -> leaveGoogleAccount(),
                        null, () -> restoreSubmit(),
                        ((LoginEmailFragment)target).getString(R.string.reset_link_reset_password),
                        () -> sendLoginEmail());
            } else if (accountInfo.type == ServerModels.AccountType.Facebook) {
                ActivityHelper.showTitledConfirmWithCancel(((LoginEmailFragment) target).getActivity(),
                        "", ((LoginEmailFragment)target).getString(R.string.login_password_wrong_method_facebook),
                        "email_is_facebook_account",
                        () -> sendLoginEmailFromFacebook(), () -> restoreSubmitAfterFacebook());
            } else {
                // The Exception is built only to carry the unexpected type name into the error
                // message. Nothing throws it.
                ActivityHelper.showErrorMessage(((LoginEmailFragment) target).getActivity(),
                        ((LoginEmailFragment)target).getString(R.string.login_email_unknown_account),
                        new Exception("Invalid account type: " + accountInfo.type.name()), "login_email_is_unknown_account");
            }
        }
    }
}
