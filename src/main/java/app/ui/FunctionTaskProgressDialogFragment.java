/*
 * Progress dialog that drives one FunctionTask at a time. show stores the action and a new task in
 * static fields, then shows the dialog on the target fragment's activity. onCreate attaches the
 * task and starts it if it is still pending. Because both fields are static, a recreated dialog
 * reattaches to the same task. Cancelling the dialog cancels the task and calls the action's
 * onCancel. A finished task reaches back through onTaskFinished to close the dialog.
 */
package app.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import io.reactivex.rxjava3.disposables.Disposable;

import app.dialogs.DialogRequest;
import app.dialogs.ProgressDialogFragment;

import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

public class FunctionTaskProgressDialogFragment extends ProgressDialogFragment {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.FunctionTaskProgressDialogFragment");

    private static FunctionTask task;
    private static BackgroundAction action;

    private Disposable subscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.debug("onCreate %d", messageId);

        pendingAction = new Runnable() {
            @Override
            public void run() {
                handleCancelled();
            }
        };

        // Progress values are moved to the main thread before they update the dialog.
        if (action != null && action.getProgressDisplay() != null) {
            subscription = action.getProgressDisplay()
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(progress -> setProgress((int)progress));
        }

        if (task != null) {
            task.attachFragment(this);
            // Only a task that is still PENDING is executed; a dialog created again while the task
            // runs just reattaches.
            if (task.getStatus() == AsyncTask.Status.PENDING) {
                task.execute();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (subscription != null) {
            subscription.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If no task is left, it finished or was cancelled while the dialog was not resumed, so
        // the leftover dialog is closed now.
        if (task == null && ActivityHelper.isFragmentActive(this)) {
            dismissAllowingStateLoss();
        }
    }

    private void setProgress(int percent) {
        ((ProgressDialog)getDialog()).setProgress(percent);
    }

    private void handleCancelled() {
        LOG.debug("onCancelled %d", messageId);
        if (task != null) {
            // For a cancellable action the thread is interrupted, and this method polls every 50
            // ms until execute returns. Otherwise the task is only marked cancelled, so
            // onCancelled runs instead of onPostExecute and no result is delivered.
            boolean allowCancel = (action.isCancellable());
            task.cancel(allowCancel);
            if (allowCancel) {
                try {
                    LOG.debug("Waiting for task...");
                    while (!task.isFinished()) {
                        Thread.sleep(50);
                    }
                    LOG.debug("Done waiting for task");
                } catch (InterruptedException ignore) {
                    LOG.debug("Failed waiting for task");
                }
            }
            task = null;
        }
        Analytics.getInstance().onRewardedAdEvent(trackerMessage, "cancel");
        // The action gets the current target before onCancel; action is cleared afterwards.
        action.target = getTargetFragment();
        action.onCancel();
        action = null;
    }

    public void onTaskFinished(FunctionTask task) {
        LOG.debug("Task finished %d", messageId);
        if (isResumed()) {
            Analytics.getInstance().onRewardedAdEvent(trackerMessage, "auto");
            if (ActivityHelper.isFragmentActive(this)) {
                dismissAllowingStateLoss();
            }
        }
        // The static field is cleared only if it still refers to this task, so a newer task
        // started by show is kept.
        if (FunctionTaskProgressDialogFragment.task == task) {
            FunctionTaskProgressDialogFragment.task = null;
        }
    }

    public static void show(DialogRequest request, BackgroundAction action, boolean cancellable) {
        // Without an added target fragment there is no activity to show on, so nothing is run.
        if (request.getTargetFragment() == null || !request.getTargetFragment().isAdded()) {
            LOG.warn("Show %d: target fragment not valid");
            return;
        }
        LOG.debug("Show %d", request.getRequestCode());

        FunctionTaskProgressDialogFragment.action = action;
        FunctionTaskProgressDialogFragment.task = new FunctionTask(action);

        FunctionTaskProgressDialogFragment fragment = new FunctionTaskProgressDialogFragment();
        fragment.cancelable = cancellable;
        fragment.messageId = request.getRequestCode();
        fragment.trackerMessage = request.getTag();
        fragment.hasProgress = (action.getProgressDisplay() != null);
        fragment.setTargetFragment(request.getTargetFragment(), request.getRequestCode());
        fragment.show(request.getTargetFragment().getActivity().getSupportFragmentManager(),
                "progress_" + Integer.toString(request.getRequestCode()));
    }
}
