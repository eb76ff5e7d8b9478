/*
 * Robolectric tests for the recipe viewing screen: layout and view history, the photo offer for
 * unpaid accounts, pinch zoom, changing servings, ingredient and timer links, timer notifications
 * and removal. open syncs both recipes, builds the activity from createViewIntent and waits for
 * the title to appear. Timer tests start a timer through startTimer, then check notifications
 * through the notification manager's shadow and look timers up through RecipeTimerHelper by their
 * description. Several tests advance the main looper clock with idleFor so delayed work runs.
 */
package se.melroro.recipeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.click;
import static se.melroro.recipebox.RecipeTestSupport.clickLink;
import static se.melroro.UiTestSupport.pickPopupItem;
import static se.melroro.recipebox.RecipeTestSupport.pressDialogButton;
import static se.melroro.UiTestSupport.waitFor;
import static se.melroro.UiTestSupport.waitForDialog;
import static se.melroro.UiTestSupport.waitForPremiumSheet;
import static se.melroro.recipebox.RecipeTestSupport.waitForDialogText;
import static se.melroro.UiTestSupport.waitForText;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.recipeview.RecipeTimer;
import app.recipeview.RecipeTimerHelper;
import se.melroro.R;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.items.datamodels.Items;
import se.melroro.misc.ZoomableScrollView;
import se.melroro.recipebox.RecipeTestSupport;

@RunWith(RobolectricTestRunner.class)
public class RecipeViewActivityTest {
    private final RecipeTestSupport s = new RecipeTestSupport();
    private final ServerModels.Recipe soup = s.recipe("Tomato soup", "400 g tomatoes\n1 onion",
            "Chop the onion.\nSimmer the soup for 10 minutes.", 4, 30, "soup");
    private final ServerModels.Recipe pasta = s.recipe("Pasta", "200 g pasta", "Boil.", 2, 15, "pasta");

    @After
    public void tearDown() {
        s.stop();
    }

    /** Synchronizes first, which takes the account's (unpaid) state from the server, then pays. */
    private void premium() {
        s.sync(soup, pasta);
        s.app.setPremium(true);
    }

    private RecipeViewActivity open(ServerModels.Recipe recipe) {
        // Waiting for the title ensures the recipe has loaded before the test acts on it.
        s.sync(soup, pasta);
        RecipeViewActivity activity = Robolectric.buildActivity(RecipeViewActivity.class,
                RecipeViewActivity.createViewIntent(s.app, recipe.id)).setup().get();
        waitForText(activity, recipe.title);
        return activity;
    }

    private NotificationManager notifications() {
        // The app's notification manager, whose Robolectric shadow lists the posted notifications.
        return (NotificationManager) s.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps the timer link and starts a timer of the given seconds in the picker. */
    private void startTimer(RecipeViewActivity activity, int seconds) {
        // The link sits in the instructions text, inside "Simmer the soup for 10 minutes."
        clickLink(activity.findViewById(R.id.info_text1), "10 minutes");
        // The seconds are split across the two pickers: 600 gives 10 minutes 0 seconds and 2 gives
        // 0 minutes 2 seconds.
        Dialog picker = waitForDialog();
        ((NumberPicker) picker.findViewById(R.id.minutes)).setValue(seconds / 60);
        ((NumberPicker) picker.findViewById(R.id.seconds)).setValue(seconds % 60);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search that returns the first ZoomableScrollView in the tree, or null if there
     * is none.
     */
    private static ZoomableScrollView zoomView(View view) {
        if (view instanceof ZoomableScrollView) {
            return (ZoomableScrollView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i != ((ViewGroup) view).getChildCount(); i++) {
                ZoomableScrollView found = zoomView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds the view's bounds in screen coordinates from its on-screen location and its size.
     */
    private static Rect onScreen(RecipeViewActivity activity, int id) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void showsTheRecipeAndRecordsTheView() {
        RecipeViewActivity activity = open(soup);
        waitForText(activity, "About Tomato soup");
        assertTrue(((TextView) activity.findViewById(R.id.rating_label)).getText().toString().contains("400 g tomatoes"));
        // The title, the servings line, the ingredients and the instructions each have their own place.
        int[] ids = {R.id.delivery_text, R.id.unit_text, R.id.rating_label, R.id.info_text1};
        // Compares each pair once, with j starting after i: four ids give six pairs, none of which
        // may overlap.
        for (int i = 0; i != ids.length; i++) {
            for (int j = i + 1; j != ids.length; j++) {
                assertFalse(Rect.intersects(onScreen(activity, ids[i]), onScreen(activity, ids[j])));
            }
        }
        // The cursor is closed by try-with-resources; its first row must hold the soup's id in
        // column 0.
        try (Cursor viewed = s.app.getShoppingDatabase().getRecentlyViewedRecipes()) {
            assertTrue(viewed.moveToFirst());
            assertEquals(soup.id, viewed.getInt(0));
        }
    }

    @Test
    public void tappingThePhotoOffersAnAdFirst() {
        // The trailing byte array gives the cake a photo to tap.
        ServerModels.Recipe cake = s.server.addRecipe("Cake", null, null, null, 8, null, 40, 0, "3 eggs", "Bake.", null, null, new byte[] {1, 2, 3});
        s.sync(cake);
        RecipeViewActivity activity = open(cake);
        click(activity.findViewById(R.id.badge_image));
        // Unpaid: the full-screen photo waits behind the offer to watch an ad or get premium.
        Fragment recipe = activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        waitForPremiumSheet(recipe);
        // The full-screen photo view stays invisible while the offer is shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gesture_image).getVisibility());
    }

    @Test
    public void pinchZoomIsKept() {
        premium();
        RecipeViewActivity activity = open(soup);
        // The zoom view is searched from the decor view, because its id is not used here.
        View text = zoomView(activity.getWindow().getDecorView());
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        // Six events 20 ms apart: step 0 puts the second pointer down with index 1 shifted into
        // the action, then moves spread the fingers from 100 px apart (300, 400) to 500 px apart
        // (100, 600).
        for (int step = 0; step != 6; step++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 300 - step * 40;
            at[0].y = 400;
            at[1].x = 400 + step * 40;
            at[1].y = 400;
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Two pointers with no meta or button state, x and y precision of 1, and zero device,
            // edge flags, source and flags.
            text.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Advances the main looper clock two seconds so posted and delayed work runs before the
        // preferences are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Takes the first key with the scale prefix and falls back to 1.0, so the assertion fails
        // if no scale was stored.
        float saved = activity.getSharedPreferences("Grocerly.example", Context.MODE_PRIVATE)
                .getAll().entrySet().stream().filter(e -> e.getKey().startsWith("recipe_view.scale_factor."))
                .map(e -> (Float) e.getValue()).findFirst().orElse(1.0f);
        assertTrue(saved > 1.0f);
    }

    @Test
    public void changingServingsRecalculatesTheRecipeAndItsPlan() {
        // Plans the soup for four portions so the servings change can be checked on the plan as
        // well.
        s.server.planRecipe(soup.id, "4", s.list.id, null, null, null);
        RecipeViewActivity activity = open(soup);
        click(activity.findViewById(R.id.unit_text));
        // The third popup entry sets eight portions, as the waits below check.
        pickPopupItem(2);
        waitFor(() -> "8".equals(s.app.getShoppingDatabase().getRecipeDetail(soup.id).selectedPortions));
        assertEquals("8", s.server.getActiveRecipes().list.get(0).portions);
        waitFor(() -> ((TextView) activity.findViewById(R.id.unit_text)).getText().toString().startsWith("8"));
        // Doubling from four to eight servings turns 400 g into 800 g.
        assertTrue(((TextView) activity.findViewById(R.id.rating_label)).getText().toString().contains("800 g tomatoes"));
    }

    @Test
    public void ingredientLinkAddsItToTheList() {
        RecipeViewActivity activity = open(soup);
        clickLink(activity.findViewById(R.id.rating_label), "400 g tomatoes");
        // blockingFirst reads the store's current items, so the link must already have added the
        // line.
        Items items = (Items) s.app.getSynchronizer().getItemStore().getItemsPublisher().blockingFirst();
        assertTrue(items.items.stream().anyMatch(i -> "400 g tomatoes".equals(i.text_local)));
    }

    @Test
    public void timerLinkStartsATimer() {
        premium();
        RecipeViewActivity activity = open(soup);
        startTimer(activity, 600);
        // The notification is titled with the full instruction sentence that held the link.
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Simmer the soup for 10 minutes.", shown.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(RecipeTimerHelper.getInstance().findByDescription("Simmer the soup for 10 minutes."));
    }

    @Test
    public void finishedTimerShowsAnAlert() {
        premium();
        RecipeViewActivity activity = open(soup);
        startTimer(activity, 2);
        // Advancing three seconds takes the clock past the two-second timer's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForDialogText("Time is up!");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the alert leaves no timer under that description.
        assertNull(RecipeTimerHelper.getInstance().findByDescription("Simmer the soup for 10 minutes."));
    }

    @Test
    public void notificationStopsAndExtendsTheTimer() throws Exception {
        premium();
        RecipeViewActivity activity = open(soup);
        startTimer(activity, 600);
        RecipeTimer timer = RecipeTimerHelper.getInstance().findByDescription("Simmer the soup for 10 minutes.");
        long end = timer.endTime;
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        // The second action extends the end by 60 000 ms, one minute; the first action below
        // removes the timer and its notification.
        shown.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(end + 60_000, timer.endTime);
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(RecipeTimerHelper.getInstance().getTimer(timer.timerId));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void eachTimerNotificationOpensItsOwnTimer() {
        premium();
        RecipeViewActivity activity = open(soup);
        startTimer(activity, 600);
        // Starts a second timer directly, ending 300 000 ms (five minutes) from now.
        RecipeTimerHelper.getInstance().showTimer(soup.id, SystemClock.elapsedRealtime() + 300_000, "Chop the onion.", 0);
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification timer : shown) {
            // Each notification's content intent must carry the same timer_id as its first action;
            // the different defaults, -1 and -2, make a missing extra on both sides fail.
            Intent[] opened = shadowOf(timer.contentIntent).getSavedIntents();
            assertEquals(shadowOf(timer.actions[0].actionIntent).getSavedIntent().getIntExtra("timer_id", -1),
                    opened[opened.length - 1].getIntExtra("timer_id", -2));
        }
    }

    @Test
    public void menuRemovesTheRecipe() {
        RecipeViewActivity activity = open(pasta);
        shadowOf(activity).clickMenuItem(R.id.remove);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(activity::isFinishing);
        assertTrue(s.server.getRecipeBox().recipes.stream().noneMatch(r -> r.id == pasta.id));
        // Removing the pasta leaves the soup's local detail in place.
        assertNotEquals(null, s.app.getShoppingDatabase().getRecipeDetail(soup.id));
    }
}
