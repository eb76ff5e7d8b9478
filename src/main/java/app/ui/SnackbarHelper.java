/*
 * Builds and shows the app's toast-style notices on an activity. Each one is recorded with
 * Analytics before it is shown.
 */
package app.ui;

import android.app.Activity;

import se.melroro.R;
import se.melroro.common.misc.Analytics;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;

public abstract class SnackbarHelper {
    public static void showActionSnackbar(Activity activity, String text, OnClickWrapper action, Analytics.ToastType toastType) {
        Analytics.getInstance().toastShown(toastType);

        SuperActivityToast builder = new SuperActivityToast(activity, SuperToast.Type.BUTTON);
        builder.setDuration(4500);
        // The given text is put into the localized "added" string, and the caller's action handles
        // the button click.
        builder.setText(String.format(activity.getString(R.string.added), text));
        builder.setButtonIcon(SuperToast.Icon.Dark.EDIT, "");
        builder.setTouchToDismiss(true);
        builder.setIcon(R.drawable.ic_check_circle_black_24px, SuperToast.IconPosition.LEFT);

        builder.setOnClickWrapper(action);

        builder.show();
    }

    public static void showSnackbar(Activity activity, String message) {
        // Always recorded as LimitReached, whatever the message says.
        Analytics.getInstance().toastShown(Analytics.ToastType.LimitReached);

        // Show snackbar
        SuperActivityToast builder = new SuperActivityToast(activity, SuperToast.Type.STANDARD);
        // Shown for 3.5 seconds, shorter than the 4.5 seconds of the action variant, and dismissed
        // by a tap.
        builder.setDuration(3500);
        builder.setText(message);
        builder.setTouchToDismiss(true);
        builder.setIcon(R.drawable.ic_check_circle_black_24px, SuperToast.IconPosition.LEFT);
        builder.show();
    }
}
