/*
 * Shows a single, non-cancelable alert when sync reports a login failure, and offers a way out:
 * change the password or retry, ignore, or quit. show defers its work to the given handler, then
 * checks in order the static ignored flag, the activity's state, the saved-state flag and any
 * existing dialog tagged login_failed. So repeated failures produce at most one dialog, and none
 * after the user chose Ignore. onCreateDialog picks the message and positive button from the
 * stored SyncError. Each button records its choice with Analytics before acting.
 */
package app.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.ActivityHelper;
import app.dialogs.DialogRequest;
import app.dialogs.ProgressDialogFragment;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.AppHost;
import se.melroro.common.misc.Logging;

public class LoginFailedDialogFragment extends DialogFragment {
    private static final Logging.Logger log = new Logging.Logger("Grocerly.LoginFailedDialogFragment");

    private Synchronizer.SyncListener.SyncError failure;
    /**
     * Static, so once the user picks Ignore, every later show call in this process is dropped,
     * whichever activity it comes from. Nothing here resets it.
     */
    private static boolean ignored = false;

    public LoginFailedDialogFragment() {

    }

    /**
     * Must be called before the fragment is added, because onCreateDialog reads the field.
     */
    private void setFailure(Synchronizer.SyncListener.SyncError failure) {
        this.failure = failure;
    }

    public static void show(Activity activity, Handler handler, Synchronizer.SyncListener.SyncError failure) {
        // The checks run when the handler reaches this runnable, not at call time. They see the
        // activity and fragment manager as they are at that moment.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ignored) {
                    log.info("Login failure ignored");
                    return;
                }

                // Only a FragmentActivity that is not finishing provides the support
                // FragmentManager that hosts the dialog.
                if (activity.isFinishing() || !(activity instanceof FragmentActivity)) {
                    log.info("Login failure dialog cannot be shown");
                    return;
                }

                FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                // Once state is saved, no dialog is added at all for this failure.
                if (fm.isStateSaved()) {
                    log.info("Login failure dialog cannot be shown");
                    return;
                }

                // The tag acts as a lock: a second failure while the first dialog is still
                // attached is only logged.
                LoginFailedDialogFragment view = (LoginFailedDialogFragment) fm.findFragmentByTag("login_failed");
                if (view != null) {
                    log.info("Login failure dialog already shown");
                    return;
                }

                log.info("Showing login failure dialog to user");

                LoginFailedDialogFragment f = new LoginFailedDialogFragment();
                f.setFailure(failure);
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(f, "login_failed");
                // Added under the same tag that the lookup above searches for.
                ft.commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.info("onCreate");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        log.info("onCreateDialog");

        String message;
        // Only PasswordInvalid gets the account-needs-attention text and the change-password
        // button. Every other error, including a null failure, gets the generic text and Retry.
        if (failure == Synchronizer.SyncListener.SyncError.PasswordInvalid) {
            message = getActivity().getResources().getString(R.string.error_account_needs_attention);
        } else {
            message = getActivity().getResources().getString(R.string.error_account_unknown_failure);
        }

        // Logged when the dialog is built, before any button is pressed.
        Analytics.getInstance().onModalDismissed(Analytics.ModalType.LoginFailed, message);

        Context context = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);

        if (failure == Synchronizer.SyncListener.SyncError.PasswordInvalid) {
            builder.setPositiveButton(context.getString(R.string.modal_positive_change_password), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.LoginFailed, message, "password");

                    // getActivity is null if the fragment was detached before the click, so each
                    // button handler checks it before acting.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        ActivityHelper.openPasswordFragment(activity);
                    }
                }
            });
        } else {
            builder.setPositiveButton(getActivity().getResources().getString(R.string.global_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.LoginFailed, message, "retry");

                    Activity activity = getActivity();
                    if (activity != null) {
                        ((MelroroApp) activity.getApplication()).getSynchronizer().syncNow();
                    }
                }
            });
        }
        builder.setNeutralButton(context.getString(R.string.modal_negative_ignore), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.LoginFailed, message, "ignore");

                // Set before the info message is shown, so the next failure is skipped even if no
                // activity is available here.
                ignored = true;

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ActivityHelper.showSimpleInfo(activity,
                            LoginFailedDialogFragment.this.getString(R.string.error_login_ignore_info),
                            "ignore_login_failure_info");
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.global_quit), new DialogInterface.OnClickListener() {
            private static void openWelcome(FragmentActivity activity) {
                ActivityHelper.openWelcome(activity);
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.LoginFailed, message, "login");

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // A logout progress dialog is shown first. Logout then runs with a callback
                    // that opens the welcome screen on the captured activity.
                    ProgressDialogFragment.showInternal(new DialogRequest(activity, R.string.log_out, "logout"), null, false);
                    AccountHelper.logout((AppHost) activity.getApplication(), () -> openWelcome(activity));
                }
            }
        });

        // Back presses and outside taps cannot dismiss it, so one of the three buttons must be
        // chosen.
        builder.setCancelable(false);
        return builder.create();
    }
}
