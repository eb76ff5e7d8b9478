/*
 * Second step of email sign-up. The address arrives through setEmail, and the field on this screen
 * collects the password. Edits keep the trimmed text in mEnteredEmail and gate Continue. Continue
 * or the keyboard action runs RegisterTask under a progress dialog. The task registers through the
 * server, calls waitForSync from its LoginTask base, and maps registration errors to specific
 * messages. mEmail survives recreation through the saved-state bundle, so setEmail is needed only
 * before the fragment is first shown.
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

import androidx.fragment.app.Fragment;

import app.binding.ScrollEditBinding;
import app.dialogs.DialogRequest;
import app.dialogs.ProgressDialogFragment;
import app.ui.ActivityHelper;
import app.ui.FunctionTaskProgressDialogFragment;
import app.ui.TextWatcherAdapter;
import app.ui.ThrottledClickListener;

import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.AppHost;
import se.melroro.common.misc.Logging;

public class RegisterFragment extends Fragment {
    private static final Logging.Logger log = new Logging.Logger("Grocerly.RegisterFragment");

    /**
     * Address handed over by setEmail and restored from the saved-state key mEmail. It is never
     * edited on this screen.
     */
    private String mEmail;
    /**
     * Holds the trimmed text of the input field, which register passes as the password.
     */
    private String mEnteredEmail;

    private DialogRequest mProgress;

    private AppHost mApp;
    private ScrollEditBinding mBinding;

    public RegisterFragment() {

    }

    private void onEmailChanged(String value) {
        // Reads the field directly and ignores value. Because of the trim, leading and trailing
        // spaces never reach the password, and whitespace-only input keeps Continue disabled.
        mEnteredEmail = mBinding.inputField.getText().toString().trim();
        mBinding.continueButton.setEnabled(mEnteredEmail.length() != 0);
    }

    private void register() {
        // The task receives mEmail as its email and the entered text as its password. Continue is
        // disabled here and re-enabled in the task's onCancel.
        String email = mEnteredEmail;

        mBinding.continueButton.setEnabled(false);
        // hasAnonymousUid tells the task whether an anonymous account existed before registering.
        FunctionTaskProgressDialogFragment.show(mProgress, new RegisterTask(mEmail, email, AccountHelper.hasAnonymousUid(getContext()), mApp), false);
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.info("Creating");

        mApp = (AppHost) getActivity().getApplication();
        mProgress = ProgressDialogFragment.attachToTarget(this, R.string.register_create_account, "registering");

        // setEmail is not called again after recreation, so the address comes back from the bundle
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mEmail = savedInstanceState.getString("mEmail");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = ScrollEditBinding.inflate(inflater, container, false);

        mBinding.backButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().onResume();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        mBinding.continueButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                register();
            }
        });
        mBinding.inputField.addTextChangedListener(new TextWatcherAdapter(value -> onEmailChanged((String) value)));
        mBinding.inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty field leaves the action unconsumed. Otherwise it behaves like a
                // Continue click.
                if (mEnteredEmail == null || mEnteredEmail.length() == 0) {
                    return false;
                }

                register();
                return true;
            }
        });

        return mBinding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance().navigateTo(Analytics.Screen.Register, getActivity());

        // Each resume refocuses the field and asks for the keyboard implicitly.
        mBinding.inputField.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mBinding.inputField, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("mEmail", mEmail);
    }

    /**
     * Registration run through LoginTask. The constructor passes hadAnonymousAccount and app up to
     * it. The overrides add registration error messages and view cleanup around the base class's
     * own handling.
     */
    private static class RegisterTask extends LoginTask {
        private final String email;
        private final String password;
        private final Server server;

        public RegisterTask(String email, String password, boolean hadAnonymousAccount, AppHost app) {
            super(hadAnonymousAccount, app);
            this.email = email;
            this.password = password;
            this.server = app.getServer();
        }

        @Override
        public void onCancel() {
            // Re-enables Continue only while attached, then lets the base class do its own cancel
            // handling.
            if (((RegisterFragment)target).isAdded()) {
                ((RegisterFragment) target).mBinding.continueButton.setEnabled(true);
            }
            super.onCancel();
        }

        @Override
        public void onError(Exception e) {
            // A RegisterException is handled entirely here without calling super, and nothing is
            // shown when the fragment is detached. Other exceptions go to LoginTask.
            if (e instanceof Server.RegisterException) {
                if (((RegisterFragment) target).isAdded()) {
                    Server.RegisterException re = (Server.RegisterException) e;

                    String message;
                    // Known error types map to their own strings. Any other type shows the generic
                    // server text followed by the server's error string.
                    if (re.getErrorType() == Server.RegisterException.RegisterErrorType.DuplicateEmail)
                        message = ((RegisterFragment) target).getString(R.string.register_duplicate_email);
                    else if (re.getErrorType() == Server.RegisterException.RegisterErrorType.InvalidEmail)
                        message = ((RegisterFragment) target).getString(R.string.register_invalid_email);
                    else if (re.getErrorType() == Server.RegisterException.RegisterErrorType.InvalidPassword)
                        message = ((RegisterFragment) target).getString(R.string.register_invalid_password);
                    else
                        message = ((RegisterFragment) target).getString(R.string.error_server) + re.getErrorString();

                    ActivityHelper.showErrorMessage(((RegisterFragment) target).getActivity(), message, e, "register_failure");
                }
            } else {
                super.onError(e);
            }
        }

        @Override
        public void execute() {
            // result and online come from LoginTask. waitForSync follows the register call in the
            // same background step.
            result = server.register(email, password, online);
            waitForSync();
        }

        @Override
        public void onSuccess() {
            // The username is saved and the keyboard hidden only while attached, but
            // super.onSuccess runs in every case.
            if (((RegisterFragment) target).isAdded()) {
                AccountHelper.saveUsername(((RegisterFragment) target).getActivity(), email);

                InputMethodManager imm = (InputMethodManager) ((RegisterFragment) target).getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(((RegisterFragment) target).mBinding.inputField.getWindowToken(), 0);
            }

            super.onSuccess();
        }

        @Override
        protected Analytics.LoginType getLoginMethod() {
            return Analytics.LoginType.Email;
        }
    }
}
