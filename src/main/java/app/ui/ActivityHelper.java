/*
 * Gathers static UI helpers for Android screens: alert, confirm, info, list, popup and progress
 * dialogs, link-span rewriting, menu tinting, keyboard control, match highlighting,
 * failure-to-dialog mapping and launches of the welcome, premium and store screens. The public
 * overloads and the InfoDialogParams, ConfirmDialogParams, ErrorDialogParams and ServerErrorParams
 * holders feed a few central builders: showConfirmDialog, showErrorDialog, showInfoDialog,
 * createProgressDialog and showFragmentProgressInternal. Those builders report the caller's tag to
 * Analytics when a dialog opens. The listeners then log a short result word with the same tag when
 * it closes. handleError sorts a Throwable into an info dialog or an error dialog that offers a
 * bug report. The class keeps no mutable state of its own. checkVersionChanged and the version
 * history dialog share the "Melroro.se" preferences file.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.button.MaterialButton;

import java.util.List;

import org.joda.time.DateTime;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.account.WelcomeActivity;
import se.melroro.billing.PremiumActivity;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.CrashReporter;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.StringUtils;

import app.dialogs.BugReportDialogFragment;
import app.dialogs.DialogRequest;
import app.dialogs.FeedbackDialogFragment;
import app.dialogs.OptionDialogFragment;
import app.dialogs.ProgressDialogFragment;

public abstract class ActivityHelper {
    /**
     * Logger with a fixed tag; only tintMenuItem, checkVersionChanged and handleError write to it.
     */
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.ActivityHelper");

    /**
     * Returns a copy of the text in which every URLSpan range also carries a NoUnderlineSpan with
     * flags 0. The URLSpans themselves stay, so links remain clickable and only lose their
     * underline when drawn. The input is not changed, and text without links comes back as a plain
     * SpannableString copy.
     */
    public static Spannable underlineLinks(CharSequence text) {
        // Remove the underline from links
        SpannableString newString = new SpannableString(text);
        URLSpan[] urls = newString.getSpans(0, newString.length(), URLSpan.class);
        for (URLSpan span : urls) {
            int start = newString.getSpanStart(span);
            int end = newString.getSpanEnd(span);
            newString.setSpan(new NoUnderlineSpan(), start, end, 0);
        }

        return newString;
    }

    /**
     * Puts the underlineLinks result back into the view. The movement method is left as it is, so
     * this alone does not make links respond to taps.
     */
    public static void underlineTextViewLinks(TextView textView) {
        textView.setText(underlineLinks(textView.getText()));
    }

    /**
     * Tints each item by index. A null context is not checked here; each tintMenuItem call then
     * only logs.
     */
    public static void tintMenu(Context context, Menu menu, int colorResource) {
        for (int i=0; i != menu.size(); i++) {
            tintMenuItem(context, menu.getItem(i), colorResource);
        }
    }

    /**
     * Shorthand for tintMenu with R.color.menu_icon_color.
     */
    public static void tintMenuDefault(Context context, Menu menu) {
        tintMenu(context, menu, R.color.menu_icon_color);
    }

    /**
     * Items without an icon are skipped. The icon is wrapped and mutated before tinting, so the
     * tint lands on this item's own drawable instead of on constant state it may share with other
     * drawables from the same resource. The wrapped drawable is then set back on the item. With a
     * null context nothing is tinted and an info line is logged.
     */
    public static void tintMenuItem(Context context, MenuItem item, int colorResource) {
        if (context != null) {
            Drawable icon = item.getIcon();
            if (icon != null ) {
                icon = DrawableCompat.wrap(icon);
                icon.mutate();
                DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorResource));
                item.setIcon(icon);
            }
        } else {
            LOG.info("setMenuItemColor(): context is null");
        }
    }

    /**
     * Decides per click whether the caller handles a link. Returning true consumes the click;
     * returning false lets the normal URLSpan behaviour open the URL.
     */
    public interface UrlInterceptor {
        boolean shouldIntercept(String url);
    }

    /**
     * URLSpan that asks its interceptor before falling back to standard link handling; only
     * interceptLinks creates it.
     */
    private static class InterceptingUrlSpan extends URLSpan {
        private UrlInterceptor interceptor;

        public InterceptingUrlSpan(String url, UrlInterceptor interceptor) {
            super(url);
            this.interceptor = interceptor;
        }

        @Override
        public void onClick(View view) {
            // A null interceptor behaves exactly like a plain URLSpan. Otherwise the interceptor
            // runs first, and the default open happens only when it returns false.
            if (interceptor == null || !interceptor.shouldIntercept(getURL())) {
                super.onClick(view);
            }
        }
    }

    /**
     * Rebuilds the view's text with each URLSpan replaced by an InterceptingUrlSpan carrying the
     * same URL, range and flags. It then installs LinkMovementMethod if the view lacks it, because
     * spans only receive clicks through it. InterceptingUrlSpan is itself a URLSpan, so a second
     * call replaces the earlier wrappers with ones using the new interceptor instead of nesting
     * them.
     */
    public static void interceptLinks(TextView textView, UrlInterceptor interceptor) {
        // Intercept link clicks
        SpannableString newString = new SpannableString(textView.getText());
        URLSpan[] urls = newString.getSpans(0, newString.length(), URLSpan.class);
        for (URLSpan span : urls) {
            int start = newString.getSpanStart(span);
            int end = newString.getSpanEnd(span);
            int flags = newString.getSpanFlags(span);
            // The old span is removed before the new one is set, so each range keeps a single URL
            // span and one tap opens nothing twice.
            newString.removeSpan(span);
            newString.setSpan(new InterceptingUrlSpan(span.getURL(), interceptor), start, end, flags);
        }

        textView.setText(newString);

        // An existing LinkMovementMethod is kept; any other movement method is replaced by the
        // shared singleton.
        if (!(textView.getMovementMethod() instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Confirmation with the default title and labels, where only OK runs an action. The confirm
     * overloads pass null for what they omit, and showConfirmDialog turns those nulls into
     * defaults.
     */
    public static void showConfirm(final Activity activity, String message, final String tag, final Runnable okAction) {
        showConfirmDialog(activity, null, message, tag, null, okAction, null, null, null, null);
    }

    public static void showConfirmWithCancel(Activity activity, String message, String tag, Runnable okAction, Runnable cancelAction) {
        showConfirmDialog(activity, null, message, tag, null, okAction, null, cancelAction, null, null);
    }

    public static void showTitledConfirm(Activity activity, String title, String message, String tag, Runnable action) {
        showConfirmDialog(activity, title, message, tag, null, action, null, null, null, null);
    }

    public static void showTitledConfirmWithCancel(Activity activity, String title, String message, String tag, Runnable okAction, Runnable cancelAction) {
        showConfirmDialog(activity, title, message, tag, null, okAction, null, cancelAction, null, null);
    }

    /**
     * Central confirm builder behind the overloads and showConfirmParams. A null title, okMessage
     * or cancelMessage falls back to R.string.confirm and the platform OK and Cancel strings. A
     * null otherMessage drops the neutral button entirely, so otherAction then never runs. Each
     * button logs its own result word with the tag before running its optional action. The dialog
     * is shown at once and not returned.
     */
    public static void showConfirmDialog(
            Activity activity,
            String title,
            final String message,
            final String tag,
            String okMessage,
            final Runnable okAction,
            String cancelMessage,
            final Runnable cancelAction,
            String otherMessage,
            final Runnable otherAction) {
        // On a missing or finishing activity nothing is shown and no analytics event is sent.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The tag is reported through onModalDismissed when the dialog is built. The
        // modalDismissedWithMessage calls in the listeners later record how it closed.
        Analytics.getInstance().onModalDismissed(Analytics.ModalType.Confirm, tag);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (title == null) {
            builder.setTitle(R.string.confirm);
        } else {
            builder.setTitle(title);
        }

        builder.setMessage(message);

        if (okMessage == null)
            okMessage = activity.getString(android.R.string.ok);

        builder.setPositiveButton(okMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Confirm, tag, "ok");

                        if (okAction != null) {
                            okAction.run();
                        }
                    }
                });

        if (otherMessage != null) {
            builder.setNeutralButton(otherMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Confirm, tag, "neutral");

                            if (otherAction != null)
                                otherAction.run();
                        }
                    });
        }

        if (cancelMessage == null)
            cancelMessage = activity.getString(android.R.string.cancel);

        builder.setNegativeButton(cancelMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Confirm, tag, "cancel");

                        if (cancelAction != null) {
                            cancelAction.run();
                        }
                    }
                });

        // Special case for cancellations
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancellation, such as the back key, logs the same "cancel" word as the Cancel
                // button and runs the same cancelAction, so callers see no difference between the
                // two.
                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Confirm, tag, "cancel");

                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        });

        builder.show();
    }

    /**
     * Unpacks a ConfirmDialogParams into showConfirmDialog; params must be non-null, and its unset
     * fields get the same defaults as null arguments.
     */
    public static void showConfirmParams(Activity activity, ConfirmDialogParams params) {
        showConfirmDialog(
                activity,
                params.title,
                params.message,
                params.tag,
                params.okMessage,
                params.okAction,
                params.cancelMessage,
                params.cancelAction,
                params.otherMessage,
                params.otherAction
        );
    }

    /**
     * The Spanned goes into the spanned slot with a null plain message. Its links therefore become
     * clickable, but the bug report receives a null message.
     */
    public static void showError(Activity activity, Spanned message, Throwable e, String tag, Runnable cancelAction) {
        showErrorDialog(activity, null, message, e, tag, cancelAction);
    }

    /**
     * Error dialog with an OK button and, on FragmentActivity hosts, a report button. A non-null
     * message wins over spanned; if both are null the dialog has no message. cancelAction runs on
     * OK and on cancellation. On the report path it is handed to the bug report dialog instead of
     * being run here.
     */
    public static void showErrorDialog(final Activity activity, final String message, final Spanned spanned, final Throwable e, final String tag, final Runnable cancelAction) {
        // The time is taken before any check, so the bug report carries the moment the error
        // appeared, not the moment the report button is tapped.
        final DateTime now = DateTime.now();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Analytics.getInstance().onModalDismissed(Analytics.ModalType.Error, tag);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (message != null) {
            builder.setMessage(message);
        } else if (spanned != null) {
            builder.setMessage(spanned);
        }

        builder.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Error, tag, "ok");

                        if (cancelAction != null) {
                            cancelAction.run();
                        }
                    }
                });

        // BugReportDialogFragment.showWithCallback takes a FragmentActivity, so plain Activity
        // hosts get only the OK button.
        if (activity instanceof FragmentActivity) {
            builder.setNegativeButton(
                    R.string.report_error,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Error, tag, "report");

                            BugReportDialogFragment.showWithCallback((FragmentActivity)activity, message, e, now, cancelAction);
                        }
                    });
        }

        // Without a cancelAction no cancel listener is installed, so cancellations of such dialogs
        // are not logged with a result word.
        if (cancelAction != null) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Error, tag, "cancel");
                    cancelAction.run();
                }
            });
        }

        AppCompatDialog dialog = builder.show();

        // Links in a Spanned message respond to taps only once the message view uses
        // LinkMovementMethod. That view exists only after show(), and it is found through the
        // android.R.id.message id of the AlertDialog layout.
        if (spanned != null) {
            TextView view = dialog.findViewById(android.R.id.message);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Plain-text error with no follow-up action.
     */
    public static void showErrorMessage(Activity activity, String message, Throwable e, String tag) {
        showErrorMessageWithAction(activity, message, e, tag, null);
    }

    public static void showErrorMessageWithAction(Activity activity, String message, Throwable e, String tag, Runnable cancelAction) {
        showErrorDialog(activity, message, null, e, tag, cancelAction);
    }

    /**
     * Unpacks an ErrorDialogParams; its error is passed on to the report button.
     */
    public static void showErrorParams(Activity activity, ErrorDialogParams params) {
        showErrorMessageWithAction(activity, params.message, params.error, params.tag, params.cancelAction);
    }

    /**
     * Help menu with seven fixed entries, where the tapped index picks an action in the switch
     * below. The string array order and the case numbers must therefore change together.
     */
    public static void showHelpMenu(final FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Build list of strings for menu items
        String[] stringArray = new String[]{
                activity.getString(R.string.help_manual),
                activity.getString(R.string.help_feedback),
                activity.getString(R.string.help_bug_report),
                activity.getString(R.string.help_about),
                activity.getString(R.string.rate),
                activity.getString(R.string.share),
                activity.getString(R.string.help_version_history)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.help);

        // Set the custom icon
        builder.setIcon(R.drawable.ic_help);

        // The positive button carries the Cancel label and an empty handler, so tapping it only
        // closes the menu.
        builder.setPositiveButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.setItems(stringArray,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the zero-based row index. Adding one maps case 1 to the first
                        // array entry, help_manual, and case 7 to the last, help_version_history.
                        switch (which + 1) {
                            case 1: {
                                // Manual
                                Analytics.getInstance().clicked("faq");
                                // The FAQ address is built from Server.getBaseUrl(), so it follows
                                // whichever server that returns.
                                String url = Server.getBaseUrl() + "faq/";
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                activity.startActivity(i);
                                break;
                            }
                            case 2: {
                                // Feedback
                                Analytics.getInstance().onSheetShown(Analytics.SheetType.Feedback);
                                FeedbackDialogFragment.showFeedback(activity, ServerModels.FeedbackContext.Manual, null);
                                break;
                            }
                            case 3: {
                                // Bug report
                                Analytics.getInstance().onSheetShown(Analytics.SheetType.BugReport);
                                BugReportDialogFragment.show(activity);
                                break;
                            }
                            case 4: {
                                // About
                                Analytics.getInstance().clicked("help_about");

                                // The About page is a bundled asset shown in a WebView that is
                                // placed inside a dialog.
                                WebView view = new WebView(activity);
                                view.loadUrl("file:///android_asset/Contact.htm");
                                view.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                        if (url.startsWith("mailto:")) {
                                            Analytics.getInstance().clicked("email");
                                            Intent i = new Intent(Intent.ACTION_SENDTO);
                                            i.setData(Uri.parse(url));
                                            activity.startActivity(i);
                                        } else {
                                            Analytics.getInstance().clicked(url);
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(url));
                                            activity.startActivity(i);
                                        }
                                        return true;
                                    }
                                });

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.contact_title);
                                builder.setView(view);
                                final AlertDialog aboutDialog = builder.create();
                                // The button is set on the created dialog instead of on the
                                // builder. Its handler only records the click, and the dialog
                                // closes as it does for any AlertDialog button.
                                aboutDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.contact_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Analytics.getInstance().clicked("ok");
                                    }
                                });
                                aboutDialog.show();
                                break;
                            }
                            case 5: {
                                // Rate
                                Analytics.getInstance().clicked("rate");
                                ActivityHelper.rateApp(activity);
                                break;
                            }
                            case 6: {
                                // Tell friends
                                Analytics.getInstance().clicked("tell_friends");
                                // The shared text comes from a string resource, and the chooser
                                // gets no title.
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.tell_your_friends_text));
                                sendIntent.setType("text/plain");
                                activity.startActivity(Intent.createChooser(sendIntent, null));
                                break;
                            }
                            case 7: {
                                // Version history
                                Analytics.getInstance().clicked("version_history");
                                Context context = activity;
                                // The version history dialog gets the same "Melroro.se"
                                // preferences file that checkVersionChanged writes.
                                VersionHistoryDialog versionDialog = new VersionHistoryDialog(context, context.getSharedPreferences("Melroro.se", Context.MODE_PRIVATE));
                                versionDialog.createDialog().show();
                                break;
                            }
                        }
                    }
                });

        builder.show();
    }

    /**
     * Requests the soft keyboard for view with SHOW_IMPLICIT; a null context does nothing. The
     * view normally has to hold focus for the request to take effect.
     */
    public static void showKeyboard(Context context, View view) {
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * A detached fragment yields a null activity, which showKeyboard treats as a no-op.
     */
    public static void showKeyboardForFragment(Fragment fragment, View view) {
        showKeyboard(fragment.getActivity(), view);
    }

    /**
     * Callbacks for showListDialog. onItemSelected receives the adapter position; onCanceled is
     * called only from the Cancel button.
     */
    public interface ListDialogListener {
        void onItemSelected(int which);
        void onCanceled();
    }

    /**
     * Shows the adapter rows in a titled dialog with a Cancel button. listener must be non-null,
     * since both handlers call it directly. There is no activity check and no cancel listener, so
     * dismissing with the back key calls neither listener method and logs no result.
     */
    public static void showListDialog(Context context, String title,  final String tag, ListAdapter adapter, final ListDialogListener listener) {
        Analytics.getInstance().onModalDismissed(Analytics.ModalType.List, tag);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        builder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.List, tag, "cancel");
                        listener.onCanceled();
                    }
                });

        builder.setAdapter(
                adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.List, tag, "item");
                        listener.onItemSelected(which);
                        // The dismiss comes after the callback, so the listener runs while the
                        // dialog is still up.
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * Shows the adapter rows in a modal popup anchored to view, sized from the measured rows
     * instead of from the anchor. filter decides for each tapped index whether the popup closes,
     * so some rows can act while leaving it open. filter must be non-null.
     */
    public static void showPopupList(final Activity activity, View view, ListAdapter adapter, int width, final ItemClickFilter filter) {
        ListPopupWindow popup = new ListPopupWindow(activity);
        popup.setAnchorView(view);
        popup.setDropDownGravity(width);
        popup.setModal(true);
        popup.setAdapter(adapter);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView adapterView, View view, int index, long id) {
                if (filter.shouldDismissOnItemClick(index)) {
                    // popup is a local the listener captures, which Java allows because it is
                    // never reassigned.
                    popup.dismiss();
                }
            }
        });

        // Measure all items to find the preferred size
        int desiredWidth = 0;
        int desiredHeight = 0;
        // UNSPECIFIED specs let each row report its natural size without a parent limit.
        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int itemType = 0;

        View child = null;

        // One view is reused across consecutive rows of the same view type, as a list reuses its
        // convertView. For example, types 0,0,1,1 measure rows 0 and 1 with one view. At row 2 the
        // view is reset to null, so the adapter inflates a type-1 view instead of rebinding a
        // type-0 one.
        for (int i = 0; i < adapter.getCount(); i++) {
            int type = adapter.getItemViewType(i);

            if (type != itemType) {
                // Force child to be recreated
                child = null;
                itemType = type;
            }

            child = adapter.getView(i, child, null);
            // Rows built without a parent may lack layout params, so WRAP_CONTENT params are given
            // to measure each row at its content size.
            if (child.getLayoutParams() == null) {
                child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            child.measure(measureSpecWidth, measureSpecHeight);
            // Width is the widest row; height is the sum of all row heights.
            desiredWidth = Math.max(desiredWidth, child.getMeasuredWidth());
            desiredHeight += child.getMeasuredHeight();
        }

        // Limit width to two thirds of the screen
        desiredWidth = Math.min(desiredWidth, activity.getWindow().getDecorView().getWidth()*2/3);

        // The width cap is two thirds of the decor view width. For a 1080-pixel decor view the cap
        // is 720, so a 900-pixel row is cut to 720 while a 500-pixel row keeps 500.
        popup.setContentWidth(desiredWidth);

        int maxSpaceAvailable = activity.getWindow().getDecorView().getHeight()*2/3;

        // The height is capped only when the content height exceeds two thirds of the screen.
        // Example: decor height 1800 gives a limit of 1200; content of 1300 is capped to 1200,
        // while content of 700 is left to the popup.
        if (desiredHeight > maxSpaceAvailable) {
            // For longer lists, limit height to two thirds of the screen
            popup.setHeight(maxSpaceAvailable);
        }

        popup.show();
    }

    /**
     * Info dialog without an extra button. Returns the shown dialog, or null when the activity is
     * missing or finishing.
     */
    public static AlertDialog showInfo(Activity activity, String message, Spanned spanned, String title, String tag, final Runnable okAction) {
        return showInfoDialog(activity, message, spanned, title, tag, okAction, null, null);
    }

    /**
     * Central info builder. A non-null message wins over spanned, and a null title leaves the
     * dialog untitled. The positive label is the literal "Ok", not a resource. otherTitle adds a
     * negative button that runs otherRunnable. Returns the shown AlertDialog so callers can
     * dismiss it, or null when nothing was shown.
     */
    public static AlertDialog showInfoDialog(Activity activity, String message, Spanned spanned, String title, final String tag, final Runnable okRunnable, String otherTitle, final Runnable otherRunnable) {
        if (activity != null && !activity.isFinishing()) {
            Analytics.getInstance().onModalDismissed(Analytics.ModalType.Information, tag);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            if (title != null) {
                builder.setTitle(title);
            }

            if (message != null) {
                builder.setMessage(message);
            } else if (spanned != null) {
                builder.setMessage(spanned);
            }

            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Information, tag, "ok");
                            if (okRunnable != null) {
                                okRunnable.run();
                            }
                        }
                    });

            if (otherTitle != null) {
                builder.setNegativeButton(otherTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Information, tag, "other");
                        if (otherRunnable != null) {
                            otherRunnable.run();
                        }
                    }
                });
            }

            // Special case for cancellations
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling counts as acknowledging, so okRunnable runs here too, although
                    // the logged word is "cancel".
                    Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Information, tag, "cancel");

                    if (okRunnable != null) {
                        okRunnable.run();
                    }
                }
            });

            AlertDialog dialog = builder.show();

            // As in showErrorDialog, link handling is switched on after show(), because the
            // message view only exists then.
            if (spanned != null) {
                TextView view = (TextView) dialog.findViewById(android.R.id.message);
                view.setMovementMethod(LinkMovementMethod.getInstance());
            }

            return dialog;
        }

        return null;
    }

    /**
     * Titled plain-text info with no extra button.
     */
    public static AlertDialog showTitledInfo(Activity activity, String message, String title, String tag, Runnable okAction) {
        return showInfo(activity, message, null, title, tag, okAction);
    }

    /**
     * Titled info with a second, negative button labelled otherTitle that runs otherAction.
     */
    public static AlertDialog showTitledInfoWithOther(
            Activity activity,
            String message,
            String title,
            String tag,
            Runnable okAction,
            String otherTitle,
            Runnable otherAction) {
        return showInfoDialog(activity, message, null, title, tag, okAction, otherTitle, otherAction);
    }

    /**
     * Unpacks InfoDialogParams. checkServerConnection returns such params, or null when there is
     * nothing to show.
     */
    public static AlertDialog showInfoParams(final Activity activity, final InfoDialogParams params) {
        return showInfoDialog(
                activity,
                params.message,
                params.spanned,
                params.title,
                params.tag,
                params.okAction,
                params.otherTitle,
                params.otherAction
        );
    }

    /**
     * Untitled info whose Spanned message gets clickable links; the returned dialog is dropped.
     */
    public static void showInfoMessage(final Activity activity, final Spanned spanned, final String tag, final Runnable okAction) {
        showInfo(activity, null, spanned, null, tag, okAction);
    }

    public static void showSimpleInfo(Activity activity, String message, String tag) {
        showTaggedInfo(activity, message, tag, null);
    }

    /**
     * True only for a non-null fragment that is added and whose activity exists and is not
     * finishing.
     */
    public static boolean isFragmentActive(androidx.fragment.app.DialogFragment fragment) {
        if (fragment != null) {
            if (!fragment.isAdded() || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static void showTaggedInfo(Activity activity, String message, String tag, Runnable okAction) {
        showInfo(activity, message, null, null, tag, okAction);
    }

    /**
     * True when the app's Server reports a network connection. Otherwise it shows the
     * must_have_internet info and returns false. The activity's Application must be a MelroroApp,
     * or the cast throws ClassCastException.
     */
    public static boolean ensureInternet(Activity activity) {
        if (((MelroroApp) activity.getApplication()).getServer().isNetworkConnected()) {
            return true;
        }

        showSimpleInfo(activity, activity.getString(R.string.must_have_internet), "must_have_internet");
        return false;
    }

    /**
     * Progress dialog the user cannot cancel; no cancel action is attached.
     */
    public static ProgressDialog showProgress(Activity activity, int resId, String tag) {
        return createProgressDialog(activity, resId, false, tag, null);
    }

    /**
     * Runs the same test as ensureServerConnection, needing both network and a logged-in session,
     * for code that holds only the Application. Returns null when both hold. Otherwise it returns
     * InfoDialogParams with the server-connection message and tag, to be shown later through
     * showInfoParams.
     */
    public static InfoDialogParams checkServerConnection(Application app) {
        Server server = ((MelroroApp)app).getServer();
        if (server.isNetworkConnected() && server.isLoggedIn()) {
            return null;
        } else {
            InfoDialogParams builder = new InfoDialogParams();
            builder.message = app.getString(R.string.must_have_server_connection);
            builder.tag = "must_have_server_connection";
            return builder;
        }
    }

    /**
     * Reports the source, then opens PremiumActivity. REORDER_TO_FRONT brings an existing instance
     * in the task forward instead of stacking a new one.
     */
    public static void startPremium(Context context, Analytics.PremiumSource source) {
        Analytics.getInstance().premiumShown(source);

        Intent intent = new Intent(context, PremiumActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Needs both network and a logged-in session. A logged-out user with network still gets the
     * server-connection message and false.
     */
    public static boolean ensureServerConnection(Activity activity) {
        Server server = ((MelroroApp) activity.getApplication()).getServer();
        if (server.isNetworkConnected() && server.isLoggedIn()) {
            return true;
        }

        showSimpleInfo(activity, activity.getString(R.string.must_have_server_connection), "must_have_server_connection");
        return false;
    }

    /**
     * Shared by showProgress and showCancelableTaskProgress. The tag is reported through
     * onRewardedAdShown when the dialog is created. Later events record the ending: "cancel" from
     * the button or a cancellation, "auto" from any other dismissal. The dialog is returned even
     * when the activity is finishing and it was never shown.
     */
    private static ProgressDialog createProgressDialog(Activity activity, int resId, boolean cancelable, final String tag, final Runnable cancelAction) {
        Analytics.getInstance().onRewardedAdShown(tag);

        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(resId));
        // A one-element array, so the anonymous listeners can change the flag; a captured local
        // must stay unchanged. The button and cancel handlers set it before the dismiss listener
        // reads it.
        final Boolean[] cancelled = new Boolean[] { false };

        if (cancelable) {
            progressDialog.setButton(
                    ProgressDialog.BUTTON_NEGATIVE,
                    activity.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Analytics.getInstance().onRewardedAdEvent(tag, "cancel");

                            cancelled[0] = true;

                            if (cancelAction != null) {
                                cancelAction.run();
                            }
                        }
                    });
        }

        // A non-cancelable dialog ignores the back key, so only code can close it.
        progressDialog.setCancelable(cancelable);

        // The cancel listener exists only with a cancelAction. A cancelable dialog without one
        // would log "auto" on a back-key cancel, because the flag stays false.
        if (cancelAction != null) {
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelled[0] = true;
                    Analytics.getInstance().onRewardedAdEvent(tag, "cancel");

                    if (cancelAction != null) {
                        cancelAction.run();
                    }
                }
            });
        }

        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!cancelled[0]) {
                    Analytics.getInstance().onRewardedAdEvent(tag, "auto");
                }
            }
        });

        if (!activity.isFinishing()) {
            progressDialog.show();
        }

        return progressDialog;
    }

    /**
     * Holder for showInfoParams; null fields behave like null arguments to showInfoDialog.
     */
    public static class InfoDialogParams {
        public String message;
        public Spanned spanned;
        public String title;
        public String tag;
        public String otherTitle;
        public Runnable otherAction;
        public Runnable okAction;
    }

    /**
     * Holder for showConfirmParams. Null labels take the showConfirmDialog defaults, and a null
     * otherMessage drops the neutral button even when otherAction is set.
     */
    public static class ConfirmDialogParams {
        public String title;
        public String message;
        public String okMessage;
        public String cancelMessage;
        public String otherMessage;
        public String tag;
        public Runnable okAction;
        public Runnable otherAction;
        public Runnable cancelAction;
    }

    /**
     * Replaces the intent's action with an empty string, so later getIntent().getAction() reads no
     * longer see the starting action. Extras and data stay untouched.
     */
    public static void clearIntentAction(Activity activity) {
        activity.getIntent().setAction("");
    }

    /**
     * Cancelable, because it goes through showCancelableTaskProgress: cancelling calls
     * task.cancel(true), with no further action.
     */
    public static ProgressDialog showTaskProgress(Activity activity, final AsyncTask task, int resId, String tag) {
        return showCancelableTaskProgress(activity, task, resId, tag, null);
    }

    /**
     * Builds a coloured copy of text. With a null or empty match, or an index of -1 from
     * StringUtils.indexOfWord, the whole text takes the disabled colour. With a match, the parts
     * before and after it take colorPrimary_80 and the match keeps the default colour. For
     * example, a 3-character match at index 4 of a 9-character text colours 0–4 and 7–9 and leaves
     * 4–7 plain.
     */
    public static Spanned highlightMatch(Context context, final String text, final String match) {
        int index = -1;

        if (match != null && match.length() != 0) {
            index = StringUtils.indexOfWord(text, match);
        }

        SpannableString ss = new SpannableString(text);

        if (index == -1) {
            // No match
            ss.setSpan(new ForegroundColorSpan(context.getColor(R.color.text_disabled)), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Match somewhere in word
            ss.setSpan(new ForegroundColorSpan(context.getColor(R.color.colorPrimary_80)), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(context.getColor(R.color.colorPrimary_80)), index+match.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ss;
    }

    /**
     * Cancelable progress. A cancel by button or back key first calls task.cancel(true), which may
     * interrupt the task's thread, then runs the optional cancelAction.
     */
    public static ProgressDialog showCancelableTaskProgress(Activity activity, final AsyncTask task, int resId, String tag, final Runnable cancelAction) {
        return createProgressDialog(activity, resId, true, tag, new Runnable() {
            @Override
            public void run() {
                task.cancel(true);

                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        });
    }

    /**
     * HTML counterpart of highlightMatch. Without a match the whole text sits in one coloured
     * span. With a match there is an optional coloured prefix, the match in a heavy font-weight
     * span, and an optional coloured suffix. For a 3-character match at index 4 of a 9-character
     * text, the spans hold characters 0–3, the match, then 7–8. The bold span holds match itself,
     * not the text's own characters at that place.
     */
    public static String highlightMatchHtml(String text, String match) {
        int index = -1;

        if (match != null && match.length() != 0) {
            index = StringUtils.indexOfWord(text, match);
        }

        StringBuilder builder = new StringBuilder();

        if (index == -1) {
            // No match
            builder.append("<span style='color:#565656;'>");
            // The text is appended as given, inside the fixed colour span.
            builder.append(text);
            builder.append("</span>");
        } else {
            // Match somewhere in word
            if (index != 0) {
                // Prefix and suffix spans are written only when they are non-empty: index 0 skips
                // the prefix, and a match ending the text skips the suffix.
                builder.append("<span style='color:#565656;'>");
                builder.append(text.substring(0, index));
                builder.append("</span>");
            }

            builder.append("<span style='font-weight: 900;'>");
            builder.append(match);
            builder.append("</span>");

            if (index+match.length() < text.length()) {
                builder.append("<span style='color:#565656;'>");
                builder.append(text.substring(index + match.length()));
                builder.append("</span>");
            }
        }

        return builder.toString();
    }

    /**
     * Fragment-based progress that the user cannot cancel.
     */
    public static ProgressDialogFragment showFragmentProgress(FragmentActivity activity, int resId, String tag) {
        return showFragmentProgressInternal(activity, resId, false, tag, null);
    }

    /**
     * Returns a click listener that toggles editText between visible and hidden text and swaps the
     * button's icon; the lambda holds on to both views.
     */
    public static View.OnClickListener passwordToggleListener(final EditText editText, final MaterialButton button) {
        return view -> togglePasswordVisibility(editText, button, view);
    }

    /**
     * Fragment-based progress; cancelable and cancelAction are passed on to
     * ProgressDialogFragment.showInternal.
     */
    public static ProgressDialogFragment showCancelableFragmentProgress(FragmentActivity activity, int resId, String tag, Runnable cancelAction) {
        return showFragmentProgressInternal(activity, resId, true, tag, cancelAction);
    }

    /**
     * Dismisses only a dialog that exists and is showing. Any exception thrown by dismiss is
     * caught and ignored, so the caller continues.
     */
    public static void dismissSafely(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }

        try {
            dialog.dismiss();
        } catch (Exception ignored) {
            // Best effort only
        }
    }

    /**
     * Reports the tag through onRewardedAdShown, as createProgressDialog does, then wraps
     * activity, message resource and tag in a DialogRequest for ProgressDialogFragment.
     */
    private static ProgressDialogFragment showFragmentProgressInternal(FragmentActivity activity, int resId, boolean cancelable, String tag, Runnable cancelAction) {
        Analytics.getInstance().onRewardedAdShown(tag);
        return ProgressDialogFragment.showInternal(new DialogRequest(activity, resId, tag), cancelAction, cancelable);
    }

    /**
     * Converts dp to pixels with the system display metrics, not a context's, rounding to the
     * nearest pixel. For example, 16 dp is 48 px at 480 dpi (factor 3) and 42 px at 420 dpi
     * (factor 2.625).
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.densityDpi / 160f));
        return px;
    }

    /**
     * Fragment-based counterpart of showTaskProgress: cancelable, and cancelling calls
     * task.cancel(true).
     */
    public static ProgressDialogFragment showFragmentTaskProgress(FragmentActivity activity, final AsyncTask task, int resId, String tag) {
        return showCancelableFragmentTaskProgress(activity, task, resId, tag, null);
    }

    /**
     * Compares the app's versionCode with the value stored under key in the "Melroro.se"
     * preferences, stores the current value when they differ, and returns the previous one. A
     * first run returns 0. For example, stored 41 and current 42 returns 41 and stores 42, and the
     * next call returns 42. If the package lookup fails, the current version counts as 0 and that
     * is stored.
     */
    public static int checkVersionChanged(Context context, String key) {
        int currentVersion = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.error("could not get version code from manifest!");
            CrashReporter.getInstance().recordException(e);
        }

        SharedPreferences preferences = context.getSharedPreferences("Melroro.se", Context.MODE_PRIVATE);
        int lastVersion = preferences.getInt(key, 0);
        if (lastVersion != currentVersion) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, currentVersion);
            // apply writes in the background, so the return does not wait for the disk write.
            editor.apply();
        }
        return lastVersion;
    }

    /**
     * The wrapping Runnable always exists, so the fragment dialog gets a non-null cancel action
     * even when cancelAction is null.
     */
    public static ProgressDialogFragment showCancelableFragmentTaskProgress(FragmentActivity activity, final AsyncTask task, int resId, String tag, final Runnable cancelAction) {
        return showCancelableFragmentProgress(activity, resId, tag, new Runnable() {
            @Override
            public void run() {
                task.cancel(true);

                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        });
    }

    /**
     * Compares the default display's pixel width and height, and a square display counts as
     * landscape. For example, 1080x2340 is portrait and 2340x1080 is landscape.
     */
    public static int getScreenOrientation(Activity activity)
    {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (dm.widthPixels >= dm.heightPixels) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Shows an OptionDialogFragment with the premium icon under the tag "requires_premium". A
     * result listener is registered on the same fragment manager and bound to lifecycleOwner. With
     * offerSharing there are two buttons and results go to onPremiumResult; otherwise there is one
     * button and results go to onPremiumDenied. A non-empty config.title becomes the title and the
     * default text moves to the message. An empty or null title leaves the default text as the
     * title, with no message.
     */
    public static void showPremiumRequired(
            final Context context,
            androidx.lifecycle.LifecycleOwner lifecycleOwner,
            FragmentManager fragmentManager,
            final DialogConfig config)
    {
        Analytics.getInstance().onModalDismissed(Analytics.ModalType.Information, "requires_premium");

        OptionDialogFragment.DialogArgs args = new OptionDialogFragment.DialogArgs();
        args.iconRes = R.drawable.ic_premium;

        if (config.offerSharing) {
            args.firstButton = context.getString(R.string.requires_sharing_or_premium);
            args.secondButton = context.getString(R.string.either_shared_or_purchased_premium);
            if (StringUtils.isNullOrEmpty(config.title)) {
                args.title = context.getString(R.string.invite_friend_to_shared_list);
            } else {
                args.title = config.title;
                args.message = context.getString(R.string.invite_friend_to_shared_list);
            }
            OptionDialogFragment.showDialog(fragmentManager, args, "requires_premium");
            // The result is cast to DialogResult, so the fragment must deliver that type. config
            // and context stay captured until the result arrives.
            OptionDialogFragment.setResultListener(fragmentManager, lifecycleOwner, result -> onPremiumResult(config, context, (OptionDialogFragment.DialogResult) result));
        } else {
            args.firstButton = context.getString(R.string.either_shared_or_purchased_premium);
            if (StringUtils.isNullOrEmpty(config.title)) {
                args.title = context.getString(R.string.start_trial);
            } else {
                args.title = config.title;
                args.message = context.getString(R.string.start_trial);
            }

            OptionDialogFragment.showDialog(fragmentManager, args, "requires_premium");
            OptionDialogFragment.setResultListener(fragmentManager, lifecycleOwner, result -> onPremiumDenied(context, config, (OptionDialogFragment.DialogResult) result));
        }
    }

    /**
     * True when at least one activity matches the intent. A null package manager, or a null or
     * empty result list, gives false.
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            if (activities != null && activities.size() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The fragment serves as lifecycle owner and supplies its child fragment manager, so the
     * dialog and its result belong to that fragment. A detached fragment gets nothing.
     */
    public static void showPremiumRequiredForFragment(Fragment fragment, DialogConfig config) {
        if (fragment.getActivity() != null) {
            showPremiumRequired(fragment.getActivity(), fragment, fragment.getChildFragmentManager(), config);
        }
    }

    /**
     * Hides the keyboard through the focused view's window token. With a null activity or no
     * focused view nothing happens.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Handles reason with the built-in client messages and no follow-up action.
     */
    public static void showServerError(Activity activity, Throwable reason) {
        handleError(activity, reason, 0, 0, null);
    }

    /**
     * Holder for showErrorParams; only cancelAction can change after construction.
     */
    public static class ErrorDialogParams {
        public final String message;
        public final Throwable error;
        public final String tag;
        public Runnable cancelAction;

        public ErrorDialogParams(String message, Throwable e, String tag, Runnable cancelAction) {
            this.message = message;
            this.error = e;
            this.tag = tag;
            this.cancelAction = cancelAction;
        }
    }

    /**
     * Dialog version of hideKeyboard, using the dialog's context and its focused view; without
     * focus nothing is called.
     */
    public static void hideKeyboardForDialog(Dialog dialog) {
        InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = dialog.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Turns a failure into a dialog. Server client errors show an error dialog: with a code,
     * messageIdClient formats it; without one, messageIdClientFallback is used; zero in either
     * picks the built-in string. Service-unavailable errors show an info dialog. Other server
     * errors and any unrecognised throwable go to CrashReporter and show as errors, and a
     * NetworkException shows info. A null activity does nothing.
     */
    public static void handleError(
            Activity activity,
            Throwable reason,
            int messageIdClient,
            int messageIdClientFallback,
            Runnable cancelAction)
    {
        if (activity != null) {
            if (reason instanceof Server.ServerException) {
                Server.ServerException e = (Server.ServerException) reason;

                // Client errors are tested before service unavailability, so an exception that
                // reports both takes the client branch.
                if (e.isClientError()) {
                    if (e.getErrorCode() != null && !e.getErrorCode().isEmpty()) {
                        // Client error
                        if (messageIdClient != 0) {
                            // The code is the single format argument of the chosen string; a
                            // resource without a placeholder simply leaves it out.
                            showErrorMessageWithAction(activity, activity.getString(messageIdClient, e.getErrorCode()), reason, "api_client_error", cancelAction);
                        } else {
                            showErrorMessageWithAction(activity, activity.getString(R.string.client_request_failed_with_code, e.getErrorCode()), reason, "api_client_error", cancelAction);
                        }
                    } else {
                        if (messageIdClientFallback != 0) {
                            showErrorMessageWithAction(activity, activity.getString(messageIdClientFallback), reason, "api_client_error", cancelAction);
                        } else {
                            showErrorMessageWithAction(activity, activity.getString(R.string.client_request_failed), reason, "api_client_error", cancelAction);
                        }
                    }
                } else if (e.isServiceUnavailable()) {
                    if (e.getErrorCode() != null && !e.getErrorCode().isEmpty()) {
                        // Shown as info rather than error, so there is no report button, and
                        // cancelAction runs on Ok or cancellation as okRunnable does in
                        // showInfoDialog.
                        showTaggedInfo(activity, activity.getString(R.string.service_unavailable_with_code, e.getErrorCode()), "api_service_unavailable", cancelAction);
                    } else {
                        showTaggedInfo(activity, activity.getString(R.string.service_unavailable), "api_service_unavailable", cancelAction);
                    }
                } else {
                    // Only this branch and the unknown-error branch reach CrashReporter; client,
                    // unavailable and network cases are not recorded there.
                    CrashReporter.getInstance().recordException(reason);
                    showErrorMessageWithAction(activity, activity.getString(R.string.server_bug_detected), reason, "api_server_error", cancelAction);
                }
            } else if (reason instanceof Server.NetworkException) {
                showTaggedInfo(activity, activity.getString(R.string.cannot_connect_to_server), "network_error", cancelAction);
            } else {
                // A null reason also lands here, because instanceof is false for null.
                LOG.logException(reason, "Reporting unknown error");
                CrashReporter.getInstance().recordException(reason);
                showErrorMessageWithAction(activity, activity.getString(R.string.unknown_error), reason, "unknown_error", cancelAction);
            }
        }
    }

    /**
     * Does nothing when the fragment is detached, since hideKeyboard ignores a null activity.
     */
    public static void hideKeyboardForFragment(Fragment fragment) {
        hideKeyboard(fragment.getActivity());
    }

    /**
     * Built-in messages, with cancelAction run when the resulting dialog closes.
     */
    public static void handleErrorWithAction(Activity activity, Throwable reason, Runnable cancelAction) {
        handleError(activity, reason, 0, 0, cancelAction);
    }

    /**
     * Uses the given view's window token instead of the focused view; a detached fragment does
     * nothing.
     */
    public static void hideKeyboardForView(Fragment fragment, View view) {
        if (fragment.getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Unpacks ServerErrorParams; zero message ids select the built-in strings.
     */
    public static void handleServerError(Activity activity, ServerErrorParams builder) {
        handleError(activity, builder.error, builder.messageIdClient, builder.messageIdClientFallback, builder.cancelAction);
    }

    /**
     * Span whose only effect is to clear underlining: it runs the UnderlineSpan drawing update,
     * then turns the underline off. underlineLinks places it over each link.
     */
    public static class NoUnderlineSpan extends UnderlineSpan {
        @Override
        public void updateDrawState(TextPaint textPaint) {
            super.updateDrawState(textPaint);
            textPaint.setUnderlineText(false);
        }
    }

    /**
     * For a tapped row of showPopupList, decides whether the popup closes.
     */
    public interface ItemClickFilter {
        boolean shouldDismissOnItemClick(int index);
    }

    /**
     * Checks for an activity that handles a bare intent with this action under MATCH_DEFAULT_ONLY.
     * Unlike isIntentResolvable, it takes only an action and does not guard against a null package
     * manager.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Holder for handleServerError; a message id of 0 selects the built-in text.
     */
    public static class ServerErrorParams {
        public Throwable error;
        public int messageIdClient;
        public int messageIdClientFallback;
        public Runnable cancelAction;
    }

    /**
     * Yes/No dialog with no title. Both actions must be non-null, because their handlers call run
     * directly. A cancellation only logs "cancel" and runs neither action.
     */
    public static void showYesNo(final Activity activity, String message, final String tag, final Runnable yesAction, final Runnable noAction) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Analytics.getInstance().onModalDismissed(Analytics.ModalType.Confirm, tag);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);

        builder.setPositiveButton(
                R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Confirm, tag, "yes");
                        yesAction.run();
                    }
                });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Confirm, tag, "no");
                noAction.run();
            }
        });

        // Special case for cancellations
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Confirm, tag, "cancel");
            }
        });

        builder.show();
    }

    /**
     * An input type of exactly TYPE_CLASS_TEXT means the text is visible, so it switches to a
     * password type with the visibility-off icon. Every other input type, including other text
     * variations, switches to plain visible text with the visibility icon and the roboto_mono
     * font. The cursor is then placed at the end of the text.
     */
    private static void togglePasswordVisibility(EditText editText, MaterialButton button, View view) {
        if (editText.getInputType() == InputType.TYPE_CLASS_TEXT) {
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            button.setIconResource(R.drawable.ic_visibility_off);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            button.setIconResource(R.drawable.ic_visibility);
            editText.setTypeface(ResourcesCompat.getFont(editText.getContext(), R.font.roboto_mono));
        }
        editText.setSelection(editText.getText().length());
    }

    /**
     * Welcome screen without the deleted-account notice.
     */
    public static void openWelcome(Activity activity) {
        openWelcomeWithDeletedNotice(activity, false);
    }

    /**
     * Handles the two-button sharing variant. The first button runs shareAction, which must be
     * non-null here. Otherwise the second button opens premium, and positiveAction then runs
     * whether or not the second button was chosen.
     */
    private static void onPremiumResult(DialogConfig config, Context context, OptionDialogFragment.DialogResult result) {
        if (result.firstChosen) {
            config.shareAction.run();
        } else {
            if (result.secondChosen) {
                startPremium(context, Analytics.PremiumSource.PremiumRequiredMessage);
            }
            if (config.positiveAction != null) {
                config.positiveAction.run();
            }
        }
    }

    /**
     * Starts WelcomeActivity as the root of a fresh task, clearing every activity beneath it, then
     * finishes this one with no transition animation. The show_deleted_account_dialog extra is
     * added only when the notice is wanted, so its absence means no notice.
     */
    public static void openWelcomeWithDeletedNotice(Activity activity, boolean showDeletedNotice) {
        Intent i = new Intent(activity, WelcomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (showDeletedNotice) {
            i.putExtra("show_deleted_account_dialog", true);
        }

        activity.startActivity(i);
        activity.finish();
        // Placed right after startActivity and finish, so the zero animations apply to this
        // transition.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Handles the one-button variant: the first button opens premium, and any other result runs
     * the optional positiveAction.
     */
    private static void onPremiumDenied(Context context, DialogConfig config, OptionDialogFragment.DialogResult result) {
        if (result.firstChosen) {
            startPremium(context, Analytics.PremiumSource.PremiumRequiredMessage);
        } else {
            if (config.positiveAction != null) {
                config.positiveAction.run();
            }
        }
    }

    /**
     * Opens WelcomeActivity in the current task with the show_password_fragment extra; this
     * activity stays open beneath it.
     */
    public static void openPasswordFragment(Activity activity) {
        Intent i = new Intent(activity, WelcomeActivity.class);
        i.putExtra("show_password_fragment", true);
        activity.startActivity(i);
    }

    /**
     * Opens WelcomeActivity for a result with request code 13, which comes back to this activity's
     * onActivityResult.
     */
    public static void openLoginFragment(Activity activity) {
        Intent i = new Intent(activity, WelcomeActivity.class);
        i.putExtra("show_login_fragment", true);
        activity.startActivityForResult(i, 13);
    }

    /**
     * Builds a market: URI for this app's package name and opens it only when some app resolves
     * it. Otherwise it shows a short toast on the application context.
     */
    public static void rateApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));

        if (isIntentResolvable(activity, intent)) {
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.not_supported_message, Toast.LENGTH_SHORT).show();
        }
    }
}
