/*
 * Runs a ServerAction off the main thread once the Synchronizer reports login, then reports back
 * on the main thread. Failures are returned as the task result rather than thrown. finish then
 * runs onSuccess for a null result, or hands the exception to errorHandler. After that it closes
 * whichever progress dialog was attached through the setters before the task completed.
 */
package app.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import app.dialogs.ProgressDialogFragment;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;

public class ServerTask extends AsyncTask<Void, Void, Exception> {
    private final static Logging.Logger LOG = new Logging.Logger("Grocer.ServerTask");

    private Synchronizer backendCall;
    private ServerAction action;
    private Releaser errorHandler;
    private Runnable onSuccess;

    private ProgressDialog progressDialog;
    private ProgressDialogFragment dialogFragment;

    /**
     * Callbacks left null are skipped in finish.
     */
    public ServerTask(Synchronizer backendCall, ServerAction task) {
        this.backendCall = backendCall;
        this.action = task;
    }

    public ServerTask(Synchronizer backendCall, ServerAction task, Runnable onSuccess) {
        this(backendCall, task);
        this.onSuccess = onSuccess;
    }

    public ServerTask(Synchronizer backendCall, ServerAction task, Runnable onSuccess, Releaser errorHandler) {
        this(backendCall, task, onSuccess);
        this.errorHandler = errorHandler;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        return runTask(params);
    }

    protected Exception runTask(Void... params) {
        try {
            // Blocks the background thread until login completes; an exception here skips the
            // action and becomes the result.
            backendCall.waitForLogin();
            action.run();
        } catch (Exception e) {
            return e;
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(final Exception exception) {
        finish(exception);
    }

    protected void finish(Exception exception) {
        if (exception == null) {
            // dispatch result
            if (onSuccess != null) {
                onSuccess.run();
            }
        }
        else if (errorHandler != null) {
            errorHandler.releaseValue(exception);
        }

        try {
            // A plain ProgressDialog takes precedence over the fragment. The fragment is
            // dismissed, allowing state loss, only while it is still active, and any exception
            // during dismissal is dropped.
            if (progressDialog != null) {
                ActivityHelper.dismissSafely(progressDialog);
            } else if (ActivityHelper.isFragmentActive(dialogFragment)) {
                dialogFragment.dismissAllowingStateLoss();
            }
        } catch (Exception e) {}
    }

    // Setters

    public void setProgressDialog(ProgressDialog progressDialog) { this.progressDialog = progressDialog; }

    public void setDialogFragment(ProgressDialogFragment dialogFragment) { this.dialogFragment = dialogFragment; }
}
