package scanner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.dialogs.DialogRequest;

import se.melroro.R;
import se.melroro.common.misc.Analytics;

/**
 * Asks for the name of an item whose barcode the server does not know. The dialog survives
 * recreation: requestFor points a showing dialog at the new fragment, and the callback gets the
 * current fragment as its userData instead of holding the old one.
 */
public class DialogRequestHelper {
    private static final String TAG = "new_barcode_name";

    /**
     * Only one naming dialog shows at a time, so the pending callback is kept here across
     * recreation, like FunctionTaskProgressDialogFragment keeps its task.
     */
    private static Callback pendingCallback;

    public interface Callback {
        void onCancel(Object userData);

        void onNameChosen(Object userData, String name);
    }

    public static DialogRequest requestFor(Fragment target) {
        NameDialogFragment dialog = (NameDialogFragment) target.getActivity().getSupportFragmentManager().findFragmentByTag(TAG);
        if (dialog != null) {
            dialog.setTargetFragment(target, 0);
        }
        return new DialogRequest(target, 0, TAG);
    }

    /**
     * Shows the dialog for the request's fragment; the callback runs once, on a name or a cancel.
     */
    public static void attachCallback(DialogRequest request, Callback callback) {
        pendingCallback = callback;

        NameDialogFragment dialog = new NameDialogFragment();
        dialog.setTargetFragment(request.getTargetFragment(), request.getRequestCode());
        dialog.show(request.getTargetFragment().getActivity().getSupportFragmentManager(), TAG);
    }

    private static void finish(Fragment target, String name) {
        Callback callback = pendingCallback;
        pendingCallback = null;
        if (callback == null) {
            return;
        }
        // A blank name adds nothing, the same as a cancel.
        if (name == null || name.trim().length() == 0) {
            callback.onCancel(target);
        } else {
            callback.onNameChosen(target, name.trim());
        }
    }

    public static class NameDialogFragment extends DialogFragment {
        private EditText input;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Analytics.getInstance().onModalShown(Analytics.ModalType.NewBarcode);

            input = new EditText(getActivity());
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            input.setHint(R.string.item_text_placeholder);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.barcode_name_title)
                    .setMessage(R.string.barcode_name_message)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        Analytics.getInstance().modalDismissed(Analytics.ModalType.NewBarcode, "ok");
                        finish(getTargetFragment(), input.getText().toString());
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        Analytics.getInstance().modalDismissed(Analytics.ModalType.NewBarcode, "cancel");
                        finish(getTargetFragment(), null);
                    })
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            Analytics.getInstance().modalDismissed(Analytics.ModalType.NewBarcode, "cancel");
            finish(getTargetFragment(), null);
        }
    }
}
