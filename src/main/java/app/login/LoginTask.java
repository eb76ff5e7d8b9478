/*
 * Base for login tasks that log in, wait for a full sync and then route the user. Subclasses set
 * result in execute and call waitForSync, which registers this task as the sync status listener
 * and blocks until onStateChanged reports a finished state. onSuccess stores the token and either
 * finishes the welcome flow or shows FinancingFragment. onCancel logs out if credentials were
 * stored, and onError shows a message.
 */
package app.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import io.reactivex.rxjava3.core.Observable;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import se.melroro.MelroroActivity;
import se.melroro.R;
import se.melroro.account.WelcomeActivity;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.AppHost;
import se.melroro.common.misc.Logging;

import app.ui.ActivityHelper;
import app.ui.BackgroundAction;

import events.Events;

public abstract class LoginTask extends BackgroundAction implements Synchronizer.StatusListener {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.LoginTask");

    protected final AppHost app;

    protected final boolean online;

    /**
     * Written by onStateChanged and read by the polling loop in waitForSync, possibly on different
     * threads, hence atomic flags.
     */
    private AtomicBoolean syncFinished = new AtomicBoolean(false);
    private AtomicBoolean syncFailed = new AtomicBoolean(false);
    protected Server.LoginResult result;
    protected Events progress = Events.create();

    public LoginTask(boolean online, AppHost app){
        this.app = app;
        this.online = online;
        // Counted at construction, before execute runs, so cancelled and failed attempts are
        // recorded too.
        Analytics.getInstance().recordLogin();
    }

    //region progress
    @Override
    public void onProgress(int progress) {
        this.progress.publish(progress);
    }

    @Override
    public void onStateChanged(Synchronizer.SyncState state) {
        LOG.info("Synchronizer status changed: %s", state.name());

        // Any state other than Synchronizing ends the wait; Failed also marks failure and then
        // falls into default.
        switch (state) {
            case Synchronizing:
                break;

            case Failed:
                syncFailed.set(true);
                // intentionally no break

            default:
                syncFinished.set(true);
        }
    }
    //endregion

    @Override
    public void onCancel() {
        // Server credentials mean the login got as far as signing in, so cancelling undoes it with
        // a logout. A progress dialog covers the logout and closes when it completes.
        if (getTargetActivity() != null && app.getExecutor().getServer().hasCredentials()) {
            LOG.info("Cancelled, logging out again");

            ActivityHelper.hideKeyboard(getTargetActivity());
            ProgressDialog pd = ActivityHelper.showProgress(getTargetActivity(), R.string.logging_out, "logout");

            AccountHelper.logout(app, pd::dismiss);
        }
    }

    @Override
    public void onError(Exception error) {
        if (((Fragment) target).isAdded()) {
            if (error instanceof Server.LoginException) {
                ActivityHelper.showErrorMessage(((Fragment) target).getActivity(), ((Fragment) target).getString(R.string.login_failed_try_again), error, "login_failed_try_again");
            } else
                ActivityHelper.showServerError(((Fragment) target).getActivity(), error);
        }
    }

    @Override
    public Observable getProgressDisplay() {
        return progress;
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public void onSuccess() {
        LOG.info("Finishing");

        // Reported before the attach check, so analytics sees the login even if the fragment is
        // gone; isRegistration needs the result that execute set.
        Analytics.getInstance().logLoginPublic(getLoginMethod(), isRegistration(), online);

        if (((Fragment) target).isAdded()) {
            AccountHelper.saveAccessTokenWithFlag(((Fragment) target).getContext(), result.accessToken, result.created);

            Intent returnIntent = new Intent();

            // result.created decides the extra: "registered" for a new account, "logged_in"
            // otherwise, so whoever waits on this activity's result can tell them apart.
            if (isRegistration()) {
                returnIntent.putExtra("registered", true);
            } else {
                returnIntent.putExtra("logged_in", true);
            }

            ((Fragment) target).getActivity().setResult(Activity.RESULT_OK, returnIntent);

            // Example: an existing premium account returns to the main activity. A new account or
            // a non-premium one is shown FinancingFragment, which needs the host to be a
            // WelcomeActivity.
            if (!isRegistration() && app.isPremium()) {
                if (((Fragment) target).getActivity().isTaskRoot()) {
                    Intent intent = new Intent(getTargetActivity(), MelroroActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.replaceExtras(returnIntent);

                    ((Fragment) target).startActivity(intent);
                }

                ((Fragment) target).getActivity().finish();
            } else {
                Analytics.getInstance().onScreenShown(Analytics.Screen.Financing);

                FinancingFragment fragment = new FinancingFragment();
                ((WelcomeActivity) getTargetActivity()).replaceFragment(fragment);
            }
        }
    }

    protected boolean isRegistration() {
        return result.created;
    }

    protected abstract Analytics.LoginType getLoginMethod();

    /**
     * SneakyThrows lets this rethrow the checked exception from getLastError without declaring it.
     */
    @SneakyThrows
    protected void waitForSync() {
        // The listener is set before requestSync so no state change from this sync is missed.
        app.getExecutor().markResyncNeeded();
        app.getExecutor().setStatusListener(this);

        app.getExecutor().requestSync();

        try {
            // Polls every 100 ms on the calling thread. It returns only once a non-Synchronizing
            // state arrives, or throws if the thread is interrupted.
            while (!syncFinished.get())
                Thread.sleep(100);
        } finally {
            // The listener is removed even on interruption, so later syncs do not report into a
            // finished task.
            app.getExecutor().setStatusListener(null);
        }

        // A failure rethrows the executor's last error or, without one, a NetworkException;
        // success requests one more sync.
        if (syncFailed.get()) {
            Exception e = app.getExecutor().getLastError();
            if (e != null)
                throw e;
            else
                throw new Server.NetworkException("Synchronization failed");
        } else {
            app.getExecutor().requestSync();
        }
    }
}
