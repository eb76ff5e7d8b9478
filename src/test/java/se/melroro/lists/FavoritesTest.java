/*
 * Robolectric tests of the favourites screen and of the premium gate in front of it. Setup adds
 * Eggs twice, which the backend turns into an automatic favourite, and sets Coffee and Tea as
 * manual favourites. It then opens the screen and waits until Coffee shows. Tests type, tap, hide
 * or drag rows by dispatching touch events to the recycler view. They then poll the backend's
 * manual favourite data until it holds the expected texts in order.
 */
package se.melroro.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.click;
import static se.melroro.UiTestSupport.rowOf;
import static se.melroro.UiTestSupport.waitFor;
import static se.melroro.UiTestSupport.waitForPremiumSheet;
import static se.melroro.UiTestSupport.waitForText;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.melroro.MelroroActivity;
import se.melroro.R;
import se.melroro.common.backend.ServerModels;
import se.melroro.favoriteitems.FavoriteItemsActivity;
import se.melroro.items.MyListFragment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private ListsTestSupport t;
    private FavoriteItemsActivity activity;

    @Before
    public void setUp() {
        t = new ListsTestSupport().withItems("Eggs", "Eggs");
        t.server.setManualFavoriteTexts(Arrays.asList("Coffee", "Tea"));
        activity = Robolectric.buildActivity(FavoriteItemsActivity.class).setup().get();
        waitForText(activity, "Coffee");
    }

    @After
    public void tearDown() {
        t.stop();
    }

    private ServerModels.ManualFavoriteData serverData() {
        // Reads the favourite data straight from the backend; the null argument is passed as it
        // is.
        return t.server.getManualFavoriteData(null).value;
    }

    @Test
    public void manualAndAutomaticFavouritesAreShown() {
        waitForText(activity, "Your favourites");
        waitForText(activity, "Tea");
        waitForText(activity, "Often added");
        waitForText(activity, "Eggs");
    }

    @Test
    public void typingAddsAManualFavourite() {
        EditText input = activity.findViewById(R.id.search_view);
        input.setText("Juice");
        // Sending the Done editor action submits the typed text without any button press.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);

        waitForText(activity, "Juice");
        // The new manual favourite is appended after the existing ones.
        waitFor(() -> serverData().manualFavoriteTexts.equals(Arrays.asList("Coffee", "Tea", "Juice")));
    }

    @Test
    public void deletingAManualFavourite() {
        click(rowOf(waitForText(activity, "Coffee")).findViewById(R.id.item_image_button));

        waitFor(() -> serverData().manualFavoriteTexts.equals(List.of("Tea")));
    }

    /**
     * Builds one touch event at the current uptime, with the same down and event time and
     * metaState 0, and dispatches it to the list before calling waitFor.
     */
    private static void touch(RecyclerView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        waitFor(() -> true);
    }

    @Test
    public void draggingAManualFavouriteDownByItsHandleMovesIt() {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View coffee = rowOf(waitForText(activity, "Coffee"));
        View handle = coffee.findViewById(R.id.drag_handle);
        // Coordinates are the handle's centre in the list's own space: the row offset plus the
        // handle offset inside the row.
        float x = coffee.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = coffee.getTop() + handle.getTop() + handle.getHeight() / 2f;

        // Down on the handle starts the drag; moving past the next row (Tea) swaps the two.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Six moves of a quarter row each carry the finger one and a half rows down; with
        // 100-pixel rows that ends 150 pixels below the start, past Tea's middle.
        for (int step = 1; step <= 6; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + step * coffee.getHeight() / 4f);
        }
        touch(list, MotionEvent.ACTION_UP, x, y + 1.5f * coffee.getHeight());

        waitFor(() -> serverData().manualFavoriteTexts.equals(Arrays.asList("Tea", "Coffee")));
    }

    @Test
    public void draggingAManualFavouritePastTwoRowsAtOnceMovesItTwoPlaces() {
        t.server.setManualFavoriteTexts(Arrays.asList("Coffee", "Tea", "Juice"));
        activity = Robolectric.buildActivity(FavoriteItemsActivity.class).setup().get();
        waitForText(activity, "Juice");

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View coffee = rowOf(waitForText(activity, "Coffee"));
        View handle = coffee.findViewById(R.id.drag_handle);
        float x = coffee.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = coffee.getTop() + handle.getTop() + handle.getHeight() / 2f;

        // One move of two and a half rows drops Coffee straight onto Juice, past Tea.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // A small first move starts the drag before the single jump of two and a half rows.
        touch(list, MotionEvent.ACTION_MOVE, x, y + coffee.getHeight() / 4f);
        touch(list, MotionEvent.ACTION_MOVE, x, y + 2.5f * coffee.getHeight());
        touch(list, MotionEvent.ACTION_UP, x, y + 2.5f * coffee.getHeight());

        // Coffee lands after Juice, so Tea and Juice each move up one place.
        waitFor(() -> serverData().manualFavoriteTexts.equals(Arrays.asList("Tea", "Juice", "Coffee")));
    }

    @Test
    public void withoutPremiumTheListOffersPremiumInsteadOfFavouriteSettings() {
        MelroroActivity main = Robolectric.buildActivity(MelroroActivity.class).setup().get();
        waitForText(main, "Eggs");

        click(main.findViewById(R.id.list_edit_button));
        // The favourites menu; its last entry opens the favourites screen.
        ListView favourites = (ListView) shadowOf(t.app).getLatestPopupWindow().getContentView();
        // Clicks position count minus one, the last entry, which would open the favourites screen.
        favourites.performItemClick(null, favourites.getAdapter().getCount() - 1, 0);

        // The premium sheet belongs to the list fragment, so that fragment is found among the
        // activity's fragments by its type.
        Fragment list = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MyListFragment).findFirst().get();
        waitForPremiumSheet(list);
        // No activity was started, so the favourites screen stayed closed.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void hidingAnAutomaticFavourite() {
        // Tapping the text button of the automatic favourite's row hides it.
        click(rowOf(waitForText(activity, "Eggs")).findViewById(R.id.item_text_button));

        // The hidden flag is polled on the first automatic favourite, whose text is then checked
        // to be Eggs.
        waitFor(() -> serverData().automaticFavorites.get(0).isHidden);
        assertEquals("Eggs", serverData().automaticFavorites.get(0).text);
    }
}
