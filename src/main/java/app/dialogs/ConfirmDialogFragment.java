/*
 * Asks the user to confirm or cancel an action and reports the choice to a ConfirmCallback, which
 * receives the target fragment. createRequest builds a DialogRequest and re-targets an instance
 * already added under the tag "confirm_" plus the request code. show checks that the target is
 * still added, stores callback, request code and tag, and adds the dialog under that same tag. The
 * request code also serves as the string resource of the message. The instance is retained across
 * configuration changes, so the callback field stays set.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import se.melroro.R;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

/**
 * Dialog used to confirm or cancel operations.
 */

public class ConfirmDialogFragment extends DialogFragment {

    private static final Logging.Logger LOG = new Logging.Logger("Melroro.ConfirmDialogFragment");

    /**
     * Doubles as the string resource id passed to setMessage, so callers use a message resource as
     * their request code.
     */
    private int requestCode;
    private String tag;
    private ConfirmCallback callback;

    public static void show(DialogRequest request, ConfirmCallback callback) {
        if (request.getTargetFragment() == null || !request.getTargetFragment().isAdded()) {
            return;
        }

        LOG.info("Show %s", request.getRequestCode());
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.callback = callback;
        dialog.requestCode = request.getRequestCode();
        dialog.tag = request.getTag();
        dialog.setTargetFragment(request.getTargetFragment(), request.getRequestCode());
        // The tag derives from the request code, allowing one dialog per code and letting
        // createRequest find it again.
        dialog.show(request.getTargetFragment().getActivity().getSupportFragmentManager(), "confirm_" + Integer.toString(request.getRequestCode()));
    }

    public static DialogRequest createRequest(Fragment targetFragment, int requestCode, String tag) {
        FragmentManager fragmentManager = targetFragment.getActivity().getSupportFragmentManager();

        String fragmentName = "confirm_" + Integer.toString(requestCode);

        ConfirmDialogFragment fragmentFound = (ConfirmDialogFragment) fragmentManager.findFragmentByTag(fragmentName);
        if (fragmentFound != null) {
            LOG.info("Target fragment created %d", requestCode);
            // Only the target fragment is replaced here; the callback set by show is kept.
            fragmentFound.setTargetFragment(targetFragment, requestCode);
        }

        return new DialogRequest(targetFragment, requestCode, tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.info("onCreate %d", requestCode);
        // Retaining keeps the callback and request code fields, which are not written to a bundle.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        LOG.info("onDestroyView %d", requestCode);

        // Clears the dismiss message, to prevent double onCancel()
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LOG.info("onCreateDialog %d", requestCode);
        if (savedInstanceState != null) {
            // Something is up, do not show dialog
            setShowsDialog(false);
            return null;
        }

        Analytics.getInstance().onModalDismissed(Analytics.ModalType.Confirm, tag);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_base_confirm_content);
        builder.setMessage(requestCode);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Confirm, tag, "ok");
                callback.onConfirm(getTargetFragment());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Confirm, tag, "cancel");
                // Cancel and the cancel listener both call onCancel, passing the same target
                // fragment as onConfirm would.
                callback.onCancel(getTargetFragment());
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Confirm, tag, "cancel");
                callback.onCancel(getTargetFragment());
            }
        });

        return builder.create();
    }
}
