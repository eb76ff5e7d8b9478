package app.ui;

import android.app.Activity;

import se.melroro.R;
import se.melroro.common.misc.Analytics;

import snackbar.SnackbarBuilder;
import snackbar.SnackbarIcon;
import snackbar.SnackbarType;

import snackbaraction.SnackbarAction;

public abstract class SnackbarHelper {
    /**
     * R.string.added must hold one format placeholder, which receives text.
     */
    public static void showActionSnackbar(Activity activity, String text, SnackbarAction action, Analytics.ToastType toastType) {
        // Analytics is recorded before the snackbar is built, even if showing it fails.
        Analytics.getInstance().toastShown(toastType);

        SnackbarBuilder builder = new SnackbarBuilder(activity, SnackbarType.BUTTON);
        builder.setDuration(4500);
        builder.setText(String.format(activity.getString(R.string.added), text));
        builder.setIcon(SnackbarIcon.DEFAULT, "");
        builder.setDismissible(true);
        builder.setIconRes(R.drawable.ic_check_circle_black_24px);

        builder.setAction(action);

        builder.show();
    }

    public static void showSnackbar(Activity activity, String message) {
        // Every message shown here is recorded as LimitReached, whatever its text.
        Analytics.getInstance().toastShown(Analytics.ToastType.LimitReached);

        // Show snackbar
        SnackbarBuilder builder = new SnackbarBuilder(activity, SnackbarType.STANDARD);
        builder.setDuration(3500);
        builder.setText(message);
        builder.setDismissible(true);
        builder.setIconRes(R.drawable.ic_check_circle_black_24px);
        builder.show();
    }
}
