package se.melroro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Taps, texts, waits and dialogs for the Robolectric tests of the app's screens.
 */
public final class UiTestSupport {
    private UiTestSupport() {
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
        waitFor(() -> alert() != null && message.equals(message(alert())));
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
                waitFor(() -> true);
                return;
            }
        }
        fail("No preference " + keyOrTitle);
    }

    /**
     * Runs the main looper until the condition holds; background work (server calls, the
     * synchronizer) runs on its own threads meanwhile.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        }
    }

    /** The first shown view whose text is the given one, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static TextView waitForText(Activity activity, String text) {
        TextView[] found = new TextView[1];
        waitFor(() -> (found[0] = findText(activity.getWindow().getDecorView(), text)) != null);
        return found[0];
    }

    /** Clicks the view and gives the click listener's throttle time to pass. */
    public static void click(View view) {
        assertNotNull(view);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last, once it is showing. */
    public static Dialog waitForDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The sheet that asks for premium or an ad, once the fragment shows it. */
    public static DialogFragment waitForPremiumSheet(Fragment host) {
        waitFor(() -> host.getChildFragmentManager().findFragmentByTag("requires_premium") != null);
        return (DialogFragment) host.getChildFragmentManager().findFragmentByTag("requires_premium");
    }

    /** The row view (the direct child of a list) that holds the view. */
    public static View rowOf(View view) {
        View row = view;
        while (!(row.getParent() instanceof android.widget.AbsListView) && !(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Picks the item at the index in the popup menu shown last, as a tap does: the popup closes. */
    public static void pickPopupItem(int index) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(index));
        popup.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
