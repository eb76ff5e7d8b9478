/*
 * Shows a modal feedback form with a required message and an optional reply email, checks both,
 * and sends a Feedback record to the server inside a progress-dialog task. showFeedback creates
 * the fragment, passes it a context and listener through setup, and shows it under TAG. onCreate
 * takes the server from the MelroroApp and attaches the progress tasks. onCreateDialog builds the
 * form and fills in the email, and onStart replaces the OK handler so submit runs without closing
 * the dialog. Cancel reports onCancelled, while a send that succeeds or fails reports onSent.
 */
package app.dialogs;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import app.ui.ActivityHelper;
import app.ui.BackgroundAction;
import app.ui.FunctionTaskProgressDialogFragment;
import app.ui.ThrottledClickListener;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

public class FeedbackDialogFragment extends DialogFragment {
    private final static Logging.Logger LOG = new Logging.Logger("Melroro.FeedbackDialogFragment");
    /**
     * Used as the fragment tag in showFeedback, and by PeriodicDialogs to find a surviving
     * instance after the activity is recreated.
     */
    public static String TAG = "feedback";

    private Server server;
    private Synchronizer session;
    /**
     * Progress-dialog handle attached in onCreate; submit runs the network send through it.
     */
    private DialogRequest sendingTask;
    private DialogRequest fbEmailTask;
    private MelroroApp app;

    private EditText messageInput;
    private TextInputLayout messageLayout;
    private EditText emailInput;
    private TextInputLayout emailLayout;

    /**
     * Context and listener come only from setup and are not written to the saved state, so after
     * recreation they stay null until setup is called again.
     */
    private ServerModels.FeedbackContext feedbackContext;
    private FeedbackListener listener;

    /**
     * Callers pass text from getEmail, which trims a toString result and so is never null.
     */
    private boolean isNotEmpty(String s) {
        return s.length() != 0;
    }

    /**
     * Static and built only from the Application, so the send task can call it without the
     * fragment. If the package lookup fails, the version fields are left unset and the other
     * fields are still filled.
     */
    public static ServerModels.Feedback buildFeedback(Application app) {
        ServerModels.Feedback fb = new ServerModels.Feedback();
        fb.packageName = app.getPackageName();
        try {
            PackageInfo pInfo = app.getPackageManager().getPackageInfo(fb.packageName, 0);
            // The integer version code is stored as text, so a code of 42 becomes "42".
            fb.appVersionCode = Integer.toString(pInfo.versionCode);
            fb.appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            // Ignore
        }
        fb.os = "Android";
        fb.osVersion = Build.VERSION.RELEASE;
        // Manufacturer and model are joined with one space into a single device string.
        fb.device = Build.MANUFACTURER + " " + Build.MODEL;
        return fb;
    }

    private String getEmail() {
        return emailInput.getText().toString().trim();
    }

    public static void showFeedback(FragmentActivity activity, ServerModels.FeedbackContext feedbackContext, FeedbackListener listener) {
        LOG.info("Show");
        FeedbackDialogFragment fbf = new FeedbackDialogFragment();
        fbf.setup(feedbackContext, listener);
        fbf.show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Shows every validation error in one pass before deciding whether to send. An empty message
     * is always rejected. A non-empty email such as "abc" is rejected only while the email field
     * is visible, and an empty email simply means no reply address. Fields that pass have their
     * errors cleared.
     */
    private void submit() {
        // Validity depends on email permissions
        String email = getEmail();
        final boolean canContact = isNotEmpty(email);

        // Check if message is valid
        final String message = messageInput.getText().toString().trim();
        boolean valid = !message.isEmpty();
        if (!valid) {
            messageLayout.setError(getString(R.string.feedback_text_required));
        } else {
            messageLayout.setError(null);
        }

        if (canContact && !Patterns.EMAIL_ADDRESS.matcher(email).matches() && emailLayout.getVisibility() == View.VISIBLE) {
            valid = false;

            emailLayout.setError(getString(R.string.feedback_invalid_email));
        } else {
            emailLayout.setError(null);
        }

        // Attempt to send feedback
        if (valid) {
            // Save email address
            if (!email.isEmpty()) {
                // Stored before the send starts, so the address is filled in next time even if the
                // send fails.
                AccountHelper.saveContactEmail(getActivity(), email);
            }

            // The callbacks reach the fragment through target instead of the enclosing instance.
            // They touch the UI only while that fragment is still added.
            FunctionTaskProgressDialogFragment.show(sendingTask, new BackgroundAction() {
                @Override
                public void execute() {
                    ServerModels.Feedback feedback = buildFeedback(getApp());
                    feedback.context = feedbackContext;
                    feedback.text = message;

                    if (canContact) {
                        // Reached only when canContact is true, so the flag is set to true and the
                        // email goes with it; otherwise both are left at their defaults.
                        feedback.canContact = canContact;
                        feedback.email = email;
                    }

                    server.sendFeedback(feedback);
                }

                @Override
                public void onSuccess() {
                    // Shows the thank-you toast, closes the dialog and reports onSent, but only
                    // while the fragment is attached.
                    if (target != null && ((FeedbackDialogFragment) target).isAdded()) {
                        Toast.makeText(getTargetActivity(), R.string.feedback_thank_you, Toast.LENGTH_LONG).show();
                        ActivityHelper.dismissSafely(((FeedbackDialogFragment) target).getDialog());

                        if (((FeedbackDialogFragment) target).listener != null) {
                            ((FeedbackDialogFragment) target).listener.onSent();
                        }
                    }
                }

                @Override
                public void onError(Exception ex) {
                    // The server error is shown only if the fragment is attached. onSent is still
                    // called here without that check, so a failed send also counts as sent for the
                    // listener.
                    LOG.error(ex, "Failed to send feedback");

                    if (target != null && ((FeedbackDialogFragment) target).isAdded())
                        ActivityHelper.showServerError(getTargetActivity(), ex);

                    if (target != null && ((FeedbackDialogFragment) target).listener != null) {
                        ((FeedbackDialogFragment) target).listener.onSent();
                    }
                }
            }, true);
        }
    }

    /**
     * Must run before show, and again on a restored instance, because neither value survives
     * recreation.
     */
    public void setup(ServerModels.FeedbackContext feedbackContext, FeedbackListener listener) {
        this.feedbackContext = feedbackContext;
        this.listener = listener;
    }

    public interface FeedbackListener {
        void onCancelled();
        void onSent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.info("onCreate");

        // Requires the Application to be a MelroroApp; otherwise the cast throws.
        app = (MelroroApp) getActivity().getApplication();
        server = app.getServer();
        session = app.getSynchronizer();

        // Each task gets its own tag, so the two progress dialogs can be found apart after
        // recreation.
        sendingTask = ProgressDialogFragment.attachToTarget(this, R.string.feedback_sending, "feedback_sending");
        fbEmailTask = ProgressDialogFragment.attachToTarget(this, R.string.err_fb_find_email, "feedback_fb_email");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LOG.info("onCreateDialog");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // With the builder non-cancelable, back presses do not close the form, and neither do
        // outside touches (see setCanceledOnTouchOutside below). Only the buttons close it.
        dialogBuilder.setCancelable(false);

        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_feedback, null);
        dialogBuilder.setView(dialogView);

        messageInput = (EditText) dialogView.findViewById(R.id.feedback_text);
        messageLayout = (TextInputLayout) dialogView.findViewById(R.id.feedback_text_layout);
        emailInput = (EditText) dialogView.findViewById(R.id.feedback_email);
        emailLayout = (TextInputLayout) dialogView.findViewById(R.id.feedback_email_layout);
        // Filled in only on first creation. A saved contact email wins, and otherwise the username
        // is used if the account has one.
        if (savedInstanceState == null) {
            String contactEmail = AccountHelper.getContactEmail(getActivity());
            if (contactEmail != null && contactEmail.length() != 0) {
                emailInput.setText(contactEmail);
            } else {
                String username = null;
                if (AccountHelper.hasUsername(getActivity())) {
                    // If username is set, suggest that as reply address
                    username = AccountHelper.getUsername(getActivity());
                }

                if (username != null && username.length() != 0) {
                    emailInput.setText(username);
                }
            }
        }

        // Configure buttons
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Ignore. Overridden next to not automatically dismiss
            }
        });
        // Cancel keeps the standard auto-dismiss. It hides the keyboard and tells the listener the
        // form was abandoned.
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ActivityHelper.hideKeyboardForDialog(getDialog());

                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });

        final AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Opens with the keyboard hidden until a field is tapped.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Analytics.getInstance().sheetDismissed(Analytics.SheetType.Feedback);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        LOG.info("Save instance state");
    }

    @Override
    public void onStart() {
        super.onStart();

        Analytics.getInstance().navigateToSheetPublic(Analytics.SheetType.Feedback);

        // Override button presses and handle events here
        final AlertDialog dialog = (AlertDialog) getDialog();
        // getButton returns the button only after the dialog is shown, which is why this is done
        // in onStart and not in onCreateDialog.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityHelper.hideKeyboardForDialog(dialog);
                submit();
            }
        });
    }
}
