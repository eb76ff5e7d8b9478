/*
 * Runs a BackgroundAction on an AsyncTask. doInBackground calls execute and turns any thrown
 * exception into the task result. onPostExecute then routes that result to onSuccess or onError on
 * the main thread. An attached FunctionTaskProgressDialogFragment supplies the action's target and
 * is told when the task ends; with a plain ProgressDialog instead, that dialog is dismissed
 * directly. The finished flag lets another thread poll for completion after a cancel.
 */
package app.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.concurrent.atomic.AtomicBoolean;

import se.melroro.common.misc.Logging;

public class FunctionTask extends AsyncTask<Void, Void, Exception> {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.FunctionTask");

    private BackgroundAction action;

    /**
     * Set in runAction's finally block and in handleCancel, so it becomes true however execute
     * ends.
     */
    private AtomicBoolean finished = new AtomicBoolean(false);

    private ProgressDialog progressDialog;
    private FunctionTaskProgressDialogFragment fragment;

    public FunctionTask(BackgroundAction action) {
        this.action = action;
        // Each action run here is given a fresh, empty listener.
        this.action.listener = new BackgroundAction.Listener() {
        };
    }

    protected Exception runAction(Void... params) {
        try {
            LOG.debug("Running...");
            action.execute();
            LOG.debug("Running done");
        } catch (Exception e) {
            return e;
        } finally {
            finished.set(true);
        }
        return null;
    }

    public boolean isFinished() {
        return finished.get();
    }

    protected void handleCancel(Exception result) {
        super.onCancelled();

        LOG.debug("Cancelled");

        finished.set(true);
    }

    protected void handleResult(Exception result) {
        // The target is read from the attached fragment again at delivery time, rather than
        // relying on the value set in attachFragment.
        if (fragment != null) {
            action.target = fragment.getTargetFragment();
        }

        if (action.target == null && progressDialog == null) {
            LOG.warn("No target fragment");
        }

        if (result == null) {
            LOG.debug("Calling success");
            action.onSuccess();
        } else {
            LOG.debug("Calling failure");
            action.onError(result);
        }

        LOG.debug("Finished");

        // When a fragment is attached it handles dismissal itself; the plain dialog is dismissed
        // here only when no fragment is attached.
        if (fragment != null) {
            fragment.onTaskFinished(this);
        } else if (progressDialog != null) {
            ActivityHelper.dismissSafely(progressDialog);
        }
    }

    public void setProgressDialog(ProgressDialog dlg) {
        progressDialog = dlg;
    }

    public void attachFragment(FunctionTaskProgressDialogFragment fragment) {
        this.fragment = fragment;
        this.action.target = fragment.getTargetFragment();
    }

    @Override
    protected Exception doInBackground(Void[] params) {
        return runAction(params);
    }

    @Override
    protected void onCancelled(Exception result) {
        handleCancel(result);
    }

    @Override
    protected void onPostExecute(Exception result) {
        handleResult(result);
    }
}
