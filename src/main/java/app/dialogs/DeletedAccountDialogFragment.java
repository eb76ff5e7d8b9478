/*
 * Asks a user whose account was deleted why they left, using three checkboxes and a free text
 * field. On OK the answers are sent as feedback in the DeleteAccount context. The thanks toast
 * appears at once and the send runs on the IO executor, so the dialog closes without waiting. A
 * failed send is only logged and recorded with the crash reporter. Cancel hides the keyboard and
 * sends nothing.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.binding.EditDialogBinding;
import app.ui.ActivityHelper;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.CrashReporter;
import se.melroro.common.misc.Logging;

public class DeletedAccountDialogFragment extends DialogFragment {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.DeletedAccountDialogFragment");

    public static String TAG = "deleted_account";

    private MelroroApp app;
    private Server server;
    private Synchronizer dataSource;

    private EditDialogBinding binding;

    /**
     * Text is one "* key" line per checked box followed by the free text, then trimmed: first and
     * third checked with text "slow" gives "* ads", "* not_suitable" and "slow" on three lines.
     */
    private void sendFeedback() {
        ServerModels.Feedback feedback = FeedbackDialogFragment.buildFeedback(app);
        feedback.context = ServerModels.FeedbackContext.DeleteAccount;
        feedback.text = "";

        if (binding.checkFirst.isChecked()) feedback.text += "* ads\n";
        if (binding.checkSecond.isChecked()) feedback.text += "* no_need\n";
        if (binding.checkThird.isChecked()) feedback.text += "* not_suitable\n";
        feedback.text += binding.input.getText().toString();
        feedback.text = feedback.text.trim();

        // Runs on the IO thread; exceptions are caught so they neither reach the executor nor the
        // user.
        try {
            server.sendFeedback(feedback);
        } catch (final Exception e) {
            LOG.error(e, "Failed to send bug report");
            CrashReporter.getInstance().recordException(e);
        }
    }

    private void scheduleSend() {
        // Send data, not in an UI-thread
        Toast.makeText(getActivity(), R.string.feedback_thanks, Toast.LENGTH_LONG).show();

        // The toast is shown before sending, regardless of how the send turns out; sendFeedback
        // reads app and server on the background thread.
        ArchTaskExecutor.getIOThreadExecutor().execute(this::sendFeedback);
    }

    public static void show(@NonNull FragmentActivity parent) {
        LOG.info("Show");
        DeletedAccountDialogFragment fragment = new DeletedAccountDialogFragment();
        fragment.show(parent.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.info("onCreate");
        app = (MelroroApp) getActivity().getApplication();
        server = app.getServer();
        dataSource = app.getSynchronizer();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LOG.info("onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // With setCanceledOnTouchOutside(false) below, only the two buttons close the dialog.
        builder.setCancelable(false);

        // set view
        binding = EditDialogBinding.inflate(getActivity().getLayoutInflater(), null, false);
        builder.setView(binding.getRoot());

        // The keyboard is hidden first, then the send is queued; the dialog closes after the click
        // as usual.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityHelper.hideKeyboardForDialog(getDialog());
                scheduleSend();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityHelper.hideKeyboardForDialog(getDialog());
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismissal and display are reported under the BugReport sheet type, the same one the bug
        // report dialog uses.
        Analytics.getInstance().sheetDismissed(Analytics.SheetType.BugReport);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.getInstance().navigateToSheetPublic(Analytics.SheetType.BugReport);
    }

}
