/*
 * Shows a modal progress dialog for a request code, which can offer a Cancel button that runs a
 * stored callback. show and showInternal build the fragment from a DialogRequest, keep the
 * callback in a static field and add the fragment under a tag derived from the request code.
 * attachToTarget later finds the fragment by that same tag and rebinds its target fragment.
 * Settings outlive recreation through the saved-state bundle, which onCreate reads back before
 * onCreateDialog builds the dialog from them.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

public class ProgressDialogFragment extends DialogFragment {

    private static final Logging.Logger log = new Logging.Logger("Melroro.ProgressFragment");

    /**
     * The prefix must match the literal in attachToTarget, or the lookup there finds nothing;
     * request code 7 gives "progress_7".
     */
    public static String tagFor(DialogRequest request) {
        return "progress_" + Integer.toString(request.getRequestCode());
    }

    // Shared across instances so a recreated dialog still runs the action on cancel
    protected static Runnable pendingAction;

    /**
     * Always passes true, so dialogs opened through this entry point are cancelable.
     */
    public static ProgressDialogFragment show(DialogRequest request, Runnable errorContinuation) {
        return showInternal(request, errorContinuation, true);
    }

    public static ProgressDialogFragment showInternal(DialogRequest request, Runnable errorContinuation, boolean cancelable) {
        // Returns null without showing anything when there is no host activity and the target
        // fragment is absent or not added, so callers must handle a null result.
        if (request.getHostActivity() == null && (request.getTargetFragment() == null || !request.getTargetFragment().isAdded())) {
            return null;
        }
        log.debug("Show %d", request.getRequestCode());

        // Replaces any callback stored by an earlier show, so only the latest one can run on
        // cancel.
        pendingAction = errorContinuation;
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.cancelable = cancelable;
        // The request code also serves as the string resource id that onCreateDialog passes to
        // getString for the message.
        fragment.messageId = request.getRequestCode();
        fragment.trackerMessage = request.getTag();
        fragment.setTargetFragment(request.getTargetFragment(), request.getRequestCode());
        fragment.show(request.getHostActivity().getSupportFragmentManager(), tagFor(request));
        return fragment;
    }

    public static DialogRequest attachToTarget(Fragment target, int requestCode, String extra) {
        // Runs when the target fragment is created and rebinds an existing dialog to it; a new
        // DialogRequest is returned whether or not a dialog was found.
        ProgressDialogFragment fragment = (ProgressDialogFragment)target.getActivity().getSupportFragmentManager().findFragmentByTag("progress_" + Integer.toString(requestCode));
        if (fragment != null) {
            log.debug("Target fragment created %d", requestCode);
            fragment.setTargetFragment(target, requestCode);
        }
        return new DialogRequest(target, requestCode, extra);
    }

    /**
     * Both the Cancel button and the cancel listener call this; pendingAction is cleared after it
     * runs, so a second call runs nothing.
     */
    private void handleCancelled() {
        log.debug("onCancelled %d", messageId);
        Analytics.getInstance().onRewardedAdEvent(trackerMessage, "cancel");
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected boolean cancelable;
    protected int messageId;
    protected String trackerMessage;
    protected boolean hasProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate %d", messageId);
        // Fields set in showInternal belong to the old instance, so after recreation this bundle
        // is their only source.
        if (savedInstanceState != null) {
            messageId = savedInstanceState.getInt("messageId");
            trackerMessage = savedInstanceState.getString("trackerMessage");
            cancelable = savedInstanceState.getBoolean("cancelable");
            hasProgress = savedInstanceState.getBoolean("hasProgress");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        log.debug("onCreateDialog %d", messageId);
        // Reports the dialog as shown only on first creation, not when it is rebuilt from saved
        // state.
        if (savedInstanceState == null) {
            Analytics.getInstance().onRewardedAdShown(trackerMessage);
        }

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(messageId));

        if (hasProgress) {
            dialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
            dialog.setIndeterminate(false);
            // Progress values for the horizontal bar are on a 0 to 100 scale.
            dialog.setMax(100);
            // Hide the number and percent labels of the horizontal bar
            dialog.setProgressNumberFormat(null);
            dialog.setProgressPercentFormat(null);
        } else {
            dialog.setIndeterminate(true);
        }

        // A non-cancelable dialog gets no Cancel button and no cancel listener, so handleCancelled
        // never runs for it.
        if (cancelable) {
            dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    handleCancelled();
                }
            });
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    handleCancelled();
                }
            });
        }

        // In both modes a touch outside the dialog never cancels it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        log.debug("onDestroyView %d", messageId);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        log.debug("onDismiss %d", messageId);
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        log.debug("onResume %d", messageId);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read back in onCreate.
        outState.putBoolean("cancelable", cancelable);
        outState.putInt("messageId", messageId);
        outState.putString("trackerMessage", trackerMessage);
        outState.putBoolean("hasProgress", hasProgress);
    }
}
