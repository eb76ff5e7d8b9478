/*
 * Shows a non-cancelable form for reporting a bug and sends it to the server. A caller can pass an
 * error message, a Throwable and a time. The static show methods set these fields on a new
 * instance. onCreate restores them from saved state, and onCreateDialog builds the view and
 * prefills the contact email. onStart replaces the OK handler with one that calls submit, which
 * validates the inputs and hands a BackgroundAction to a progress dialog. That action's execute
 * builds and sends the report, and its onSuccess shows thanks, closes the dialog and runs the
 * optional onDone callback, which Cancel also runs.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.ActivityHelper;
import app.ui.BackgroundAction;
import app.ui.FunctionTaskProgressDialogFragment;
import app.ui.ThrottledClickListener;

import com.google.android.material.textfield.TextInputLayout;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.joda.time.DateTime;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

public class BugReportDialogFragment extends DialogFragment {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.BugReportDialogFragment");

    /**
     * Fragment manager tag used by showWithCallback when adding the dialog.
     */
    public static String TAG = "bugreport";
    private MelroroApp app;
    private Server server;
    private Synchronizer dataSource;

    private String message;
    /**
     * Time of the problem, defaulted to now when the caller passes null; it becomes the report
     * time and is passed to getLog to choose the log content.
     */
    private DateTime at;
    private Throwable exception;
    /**
     * Runs after a successful send or on Cancel; it is only held in this field and is not written
     * to the saved bundle, so it is null after the fragment is recreated.
     */
    private Runnable onDone;

    private EditText descriptionInput;
    private TextInputLayout descriptionLayout;
    private SwitchCompat includeLogSwitch;
    private EditText emailInput;
    private TextInputLayout emailLayout;
    private SwitchCompat useEmailSwitch;
    /**
     * Progress dialog request registered in onCreate and shown by submit while the report is being
     * sent.
     */
    private DialogRequest sendingRequest;
    private DialogRequest feedbackEmailRequest;
    private TextView noEmailHint;

    /**
     * When the switch is visible its state alone decides. When it was hidden because no stored
     * email or username exists, contact is allowed exactly when something was typed: hidden switch
     * and "" gives false, hidden switch and "a@b" gives true.
     */
    private boolean canContact(String email) {
        if (useEmailSwitch.getVisibility() == View.VISIBLE) {
            return useEmailSwitch.isChecked();
        }
        return !email.isEmpty();
    }

    private String readEmail() {
        return emailInput.getText().toString().trim();
    }

    /**
     * Opens the form with no message, exception or callback; the time defaults to now.
     */
    public static void show(@NonNull FragmentActivity parent) {
        showWithDetails(parent, null, null, null);
    }

    public static void showWithDetails(@NonNull FragmentActivity parent, String message, Exception exception, DateTime at) {
        showWithCallback(parent, message, exception, at, null);
    }

    /**
     * Fields are set directly on the new instance before it is added, so they are available in
     * onCreate and onCreateDialog of this first instance.
     */
    public static void showWithCallback(@NonNull FragmentActivity parent, String message, Throwable exception, DateTime at, Runnable onDone) {
        LOG.info("Show");
        BugReportDialogFragment fragment = new BugReportDialogFragment();

        fragment.message = message;
        fragment.exception = exception;
        if (at == null) {
            fragment.at = DateTime.now();
        } else {
            fragment.at = at;
        }
        fragment.onDone = onDone;
        fragment.show(parent.getSupportFragmentManager(), TAG);
    }

    /**
     * Inputs are read once into finals so the background action captures a fixed snapshot. A
     * description is required only when neither a message nor an exception was supplied: opened
     * via show() with an empty box, the error is set and nothing is sent.
     */
    private void submit() {
        String description = descriptionInput.getText().toString().trim();
        String email = readEmail();
        final boolean canContact = canContact(email);
        final boolean includeLog = includeLogSwitch.isChecked();

        boolean valid = true;

        // validate description
        if (message != null || exception != null || !description.isEmpty()) {
            descriptionLayout.setError(null);
        } else {
            descriptionLayout.setError(getString(R.string.bugreport_description_validate_missing));
            valid = false;
        }

        // validate email
        if (canContact && email.isEmpty() && emailLayout.getVisibility() == View.VISIBLE) {
            emailLayout.setError(getString(R.string.common_validate_email));
            valid = false;
        } else {
            emailLayout.setError(null);
        }

        if (!valid) {
            return;
        }

        // The typed email is stored before sending, so the next report form prefills it even if
        // this send fails.
        if (!email.isEmpty()) {
            AccountHelper.saveContactEmail(getActivity(), email);
        }

        FunctionTaskProgressDialogFragment.show(sendingRequest, new BackgroundAction() {
            @Override
            public void onError(Exception e) {
                LOG.error(e, "Failed to send bug report");
                // The server error is only shown while the fragment is still added, so a dismissed
                // or detached dialog is not touched.
                if (target != null && ((BugReportDialogFragment) target).isAdded()) {
                    ActivityHelper.showServerError(getTargetActivity(), e);
                }
            }

            @Override
            public void execute() {
                ServerModels.BugReport report = new ServerModels.BugReport();
                report.description = description;
                // Without contact permission, canContact and email are left at their defaults and
                // the typed address is not sent.
                if (canContact) {
                    report.canContact = canContact;
                    report.email = email;
                }
                if (includeLog) {
                    report.log = getApp().getAppHelper().getLog(at);
                }

                // Device info
                report.packageName = getApp().getPackageName();
                // If the package lookup fails, both version fields stay unset and the report is
                // still sent.
                try {
                    PackageInfo packageInfo = getApp().getPackageManager().getPackageInfo(report.packageName, 0);
                    report.appVersionCode = Integer.toString(packageInfo.versionCode);
                    report.appVersionName = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    //ignore
                }
                report.os = "Android";
                report.osVersion = Build.VERSION.RELEASE;
                report.device = Build.MANUFACTURER + " " + Build.MODEL;
                report.at = at;

                // Crash details
                if (exception != null) {
                    // Class name, full stack trace (printed into a StringWriter) and message are
                    // sent as separate fields.
                    report.exception = exception.getClass().getName();
                    StringWriter stringWriter = new StringWriter();
                    exception.printStackTrace(new PrintWriter(stringWriter));
                    report.exceptionStackTrace = stringWriter.toString();
                    report.exceptionMessage = exception.getMessage();
                }

                // Sent even when null, as after show.
                report.errorMessage = message;

                server.sendBugReport(report);
            }

            @Override
            public void onSuccess() {
                // UI work is skipped if the fragment is no longer added; otherwise thanks are
                // shown, the dialog is dismissed and then onDone runs.
                Object current = target;
                if (current != null && ((BugReportDialogFragment) current).isAdded()) {
                    Toast.makeText(getTargetActivity(), R.string.bugreport_thanks, Toast.LENGTH_LONG).show();
                    ActivityHelper.dismissSafely(((BugReportDialogFragment) target).getDialog());
                    if (((BugReportDialogFragment) target).onDone != null) {
                        onDone.run();
                    }
                }
            }
        }, true);
    }

    // Events
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.info("onCreate");
        // Needs an attached activity; the server is fetched here once and used later by the
        // background action.
        app = (MelroroApp) getActivity().getApplication();
        server = app.getServer();
        dataSource = app.getSynchronizer();

        // Both progress requests are attached to this fragment under fixed tags.
        sendingRequest = ProgressDialogFragment.attachToTarget(this, R.string.bugreport_sending, "bugreport_sending");
        feedbackEmailRequest = ProgressDialogFragment.attachToTarget(this, R.string.feedback_sending, "feedback_fb_email");

        // Initialize fields
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("mMessage");
            at = (DateTime) savedInstanceState.getSerializable("mAt");
            exception = (Throwable) savedInstanceState.getSerializable("mException");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LOG.info("onCreateDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Together with setCanceledOnTouchOutside(false) below, only the buttons close the dialog.
        builder.setCancelable(false);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_bugreport, null);
        builder.setView(view);

        // Description entry
        descriptionInput = view.findViewById(R.id.bugreport_description);
        descriptionLayout = view.findViewById(R.id.bugreport_description_layout);

        // Include log
        includeLogSwitch = view.findViewById(R.id.bugreport_include_log);
        view.findViewById(R.id.bugreport_include_log_info_button).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityHelper.showSimpleInfo(getActivity(), getString(R.string.bugreport_include_log_info), "bugreport_send_log_info");
            }
        });

        // Email entry
        emailInput = view.findViewById(R.id.bugreport_email);
        emailLayout = view.findViewById(R.id.bugreport_email_layout);
        useEmailSwitch = view.findViewById(R.id.bugreport_use_email);
        noEmailHint = view.findViewById(R.id.bugreport_noemail_text);

        // Prefill runs only on first creation, in order: stored contact email, else the login
        // name, else the switch is hidden and a hint shown. For example, with no stored email and
        // username "kim", the input gets "kim" and the switch is turned on.
        if (savedInstanceState == null) {
            String email = AccountHelper.getContactEmail(getActivity());
            if (email == null || email.length() == 0) {
                String loginName = null;
                if (AccountHelper.hasUsername(getActivity())) {
                    loginName = AccountHelper.getUsername(getActivity());
                }

                // Use login name as default value
                if (loginName != null && loginName.length() != 0) {
                    emailInput.setText(loginName);
                    useEmailSwitch.setChecked(true);
                } else {
                    useEmailSwitch.setVisibility(View.GONE);
                    noEmailHint.setVisibility(View.VISIBLE);
                }
            } else {
                emailInput.setText(email);
                useEmailSwitch.setChecked(true);
            }
        }

        // Email entry is only editable while contacting is allowed
        useEmailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                emailInput.setEnabled(isChecked);
                emailInput.setInputType(isChecked ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) : InputType.TYPE_NULL);
                emailLayout.setEnabled(isChecked);
            }
        });

        // Replaced in onStart() so that the dialog stays open on validation errors
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Cancel sends nothing; it hides the keyboard and still runs onDone.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityHelper.hideKeyboardForDialog(getDialog());
                if (onDone != null) {
                    onDone.run();
                }
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Keeps the soft keyboard closed when the dialog first appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        Analytics.getInstance().sheetDismissed(Analytics.SheetType.BugReport);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Message, time and exception are stored so a recreated fragment can still send them;
        // Throwable and Joda DateTime are both Serializable.
        super.onSaveInstanceState(outState);
        LOG.info("Save instance state");
        outState.putString("mMessage", message);
        outState.putSerializable("mAt", at);
        outState.putSerializable("mException", exception);
    }

    @Override
    public void onStart() {
        super.onStart();

        Analytics.getInstance().navigateToSheetPublic(Analytics.SheetType.BugReport);

        // After super.onStart the dialog is shown and its buttons exist. A listener set on the
        // button view replaces the dialog's own click handling, which would otherwise dismiss it
        // before validation.
        final AlertDialog alertDialog = (AlertDialog) getDialog();
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Clicks are throttled so repeated taps do not start several sends.
                ActivityHelper.hideKeyboardForDialog(alertDialog);
                String email = readEmail();
                canContact(email);
                submit();
            }
        });
    }

}
