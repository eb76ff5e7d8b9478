package se.melroro;

import static org.junit.Assert.fail;

import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/**
 * Taps and dialogs for the Robolectric tests of the account, settings, premium and help screens.
 */
public final class UiTestSupport {
    private UiTestSupport() {
    }

    /** Taps as a user does: buttons ignore a tap within half a second of the previous one. */
    public static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
        AppTestSupport.waitUntil(() -> true);
    }

    /** The newest app dialog on screen (progress dialogs left out), or null. */
    public static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Waits for a dialog with this message. */
    public static AlertDialog waitForAlert(String message) {
        AppTestSupport.waitUntil(() -> alert() != null && message.equals(message(alert())));
        return alert();
    }

    public static String message(AlertDialog dialog) {
        TextView text = dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /** A tap on a row of a preference screen, found by key or title. */
    public static void tapPreference(PreferenceActivity activity, String keyOrTitle) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference preference = (Preference) adapter.getItem(i);
            if (keyOrTitle.equals(preference.getKey()) || preference.getTitle() != null && keyOrTitle.contentEquals(preference.getTitle())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                AppTestSupport.waitUntil(() -> true);
                return;
            }
        }
        fail("No preference " + keyOrTitle);
    }
}
