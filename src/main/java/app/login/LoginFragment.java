/*
 * Shows the account-choice screen with three routes: email login, Google sign-in and a "later"
 * route that creates an anonymous account. Each route first passes through
 * TermsFragment.showIfNeeded, then either swaps in LoginEmailFragment through WelcomeActivity,
 * asks the GoogleLoginUI presenter to sign in, or runs EvaluationAccountTask inside a progress
 * dialog. The presenter is created in onCreate, resumed in onResume and released in onDestroy, so
 * it exists for the fragment's whole lifetime. The back button either pops the fragment back stack
 * or closes the activity.
 */
package app.login;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.binding.BackHeaderBinding;
import app.dialogs.DialogRequest;
import app.dialogs.ProgressDialogFragment;
import app.ui.ActivityHelper;
import app.ui.FunctionTaskProgressDialogFragment;
import app.ui.ThrottledClickListener;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.account.WelcomeActivity;
import se.melroro.common.backend.Server;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.AppHost;
import se.melroro.common.misc.Logging;

/**
 * Implements GoogleLoginHost so that the GoogleLoginUI presenter can be reached through
 * getLoginUI.
 */
public class LoginFragment extends Fragment implements GoogleLoginUI.GoogleLoginHost {
    private final static Logging.Logger LOG = new Logging.Logger("Shoplist.LoginFragment");

    private AppHost app;

    private DialogRequest loginLoader;
    /**
     * Progress dialog request that createEvaluationAccount runs the anonymous-account task under;
     * it is attached in onCreate with the tag "creating_evaluation_account".
     */
    private DialogRequest evaluationLoader;

    private GoogleLoginUI presenter;

    /**
     * Finishes the activity when the back stack is empty, because there is no earlier fragment to
     * return to; otherwise pops one entry.
     */
    private void goBack()
    {
        Analytics.getInstance().onResume();

        FragmentActivity activity = getActivity();
        if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0) activity.finish();
        else activity.getSupportFragmentManager().popBackStack();
    }

    /**
     * Casts the host to WelcomeActivity, so this fragment must be hosted by that activity for the
     * email route to work.
     */
    private void loginWithEmail() {
        Analytics.getInstance().onScreenShown(Analytics.Screen.AccountEmail);
        LoginEmailFragment fragment = new LoginEmailFragment();
        ((WelcomeActivity)getActivity()).replaceFragment(fragment);
    }

    private void loginWithGoogle() {
        Analytics.getInstance().clicked("login_google");
        presenter.startSignInIfAttached();
    }

    /**
     * The application object is cast to both MelroroApp and AppHost, so it must implement both
     * types.
     */
    private void createEvaluationAccount() {
        Analytics.getInstance().clicked("login_later");
        EvaluationAccountTask loginTask = new EvaluationAccountTask(
            ((MelroroApp)getActivity().getApplication()).getServer(),
            ((AppHost)getActivity().getApplication())
        );
        FunctionTaskProgressDialogFragment.show(evaluationLoader, loginTask, true);
    }

    /**
     * Static, so it holds no reference to the fragment; it reaches the fragment only through the
     * inherited target and keeps the application context for use when the fragment is gone.
     */
    private static class EvaluationAccountTask extends LoginTask {
        private Server server;
        private Context context;

        public EvaluationAccountTask(Server server, AppHost app) {
            super(false, app);
            this.server = server;
            this.context = (Context) app;
        }

        @Override
        public void onError(Exception e) {
            // Registration failures get a specific error message, but only while the fragment is
            // still added, since getString needs an attached fragment; all other errors go to the
            // LoginTask default handling.
            if (e instanceof Server.RegisterException) {
                if (((LoginFragment)target).isAdded()) {
                    ActivityHelper.showErrorMessage(
                        getTargetActivity(),
                        ((LoginFragment)target).getString(R.string.e_account_creation_failed_body),
                        e,
                        "account_creation_failed"
                    );
                }
            } else {
                super.onError(e);
            }
        }

        @Override
        public void execute() {
            // The account is created first and the result stored, then waitForSync runs, so the
            // sync happens only after the new account exists.
            result = server.createAnonymousAccount();
            waitForSync();
        }

        @Override
        public void onSuccess() {
            // saveAnonymousUid saves the new anonymous uid. onLaterClick later sees it and closes the
            // activity instead of creating a second account.
            if (((LoginFragment)target).isAdded()) {
                ((LoginFragment) target).saveAnonymousUid(((Server.AnonymousLoginResult)result).anonymousUid);
            } else {
                // When the fragment has detached, the uid and the access token (with its created
                // flag) are saved directly through the application context instead.
                AccountHelper.saveAnonymousUid(context, ((Server.AnonymousLoginResult)result).anonymousUid);
                AccountHelper.saveAccessTokenWithFlag(context, result.accessToken, result.created);
            }
            super.onSuccess();
        }

        @Override
        protected Analytics.LoginType getLoginMethod() {
            return Analytics.LoginType.Anonymous;
        }
    }

    /**
     * Stores the uid using the fragment's activity as the context; this is only called while the
     * fragment is added.
     */
    private void saveAnonymousUid(String anonymousUid)
    {
        AccountHelper.saveAnonymousUid(getActivity(), anonymousUid);
    }

    @Override @NonNull
    public GoogleLoginUI getLoginUI() {
        return presenter;
    }

    /**
     * Wraps the email route in TermsFragment.showIfNeeded so the terms step can run before
     * loginWithEmail.
     */
    private void onEmailLoginClick() {
        TermsFragment.showIfNeeded(
            getActivity(),
            () -> loginWithEmail()
        );
    }

    private void onGoogleLoginClick() {
        TermsFragment.showIfNeeded(
            getActivity(),
            () -> loginWithGoogle()
        );
    }

    /**
     * If an anonymous uid is already stored, the activity just closes; otherwise a new evaluation
     * account is created after the terms step.
     */
    private void onLaterClick() {
        if (AccountHelper.hasAnonymousUid(getContext())) {
            getActivity().finish();
        }
        else {
            TermsFragment.showIfNeeded(
                getActivity(),
                () -> createEvaluationAccount()
            );
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.log("Creating");

        // The application must implement AppHost, or this cast throws.
        app = (AppHost) getActivity().getApplication();

        loginLoader = ProgressDialogFragment.attachToTarget(this, R.string.login, "login");

        // The presenter is built here and given savedInstanceState so it can restore its state
        // before any click can start a sign-in.
        presenter = new GoogleLoginUI(this);
        presenter.init(savedInstanceState);

        evaluationLoader = ProgressDialogFragment.attachToTarget(this, R.string.creating_account, "creating_evaluation_account");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned root
        // view itself.
        final BackHeaderBinding b = BackHeaderBinding.inflate(inflater, container, false);

        b.backButton.setOnClickListener(ThrottledClickListener.fromRunnable(
            () -> goBack()
        ));

        // The font is loaded once and applied to both login buttons.
        Typeface typeFace = ResourcesCompat.getFont(getActivity(), R.font.cambo);

        // The secondary button starts Google sign-in, the primary button starts email login and
        // labelOne starts the "later" route; each listener is wrapped in ThrottledClickListener.
        b.secondaryButton.setOnClickListener(ThrottledClickListener.fromRunnable(
            () -> onGoogleLoginClick()
        ));
        b.secondaryButton.setTypeface(typeFace);

        b.primaryButton.setOnClickListener(ThrottledClickListener.fromRunnable(
            () -> onEmailLoginClick()
        ));
        b.primaryButton.setTypeface(typeFace);

        b.labelOne.setOnClickListener(ThrottledClickListener.fromRunnable(
            () -> onLaterClick()
        ));

        return b.getRoot();
    }

    @Override
    public void onDestroy() {
        // The presenter is released before the superclass teardown runs.
        presenter.release();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance().navigateTo(Analytics.Screen.AccountType, getActivity());
        // The presenter is resumed after the screen is reported to Analytics.
        presenter.resume();
    }
}
