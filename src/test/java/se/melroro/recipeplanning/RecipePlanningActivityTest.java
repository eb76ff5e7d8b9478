/*
 * Robolectric tests for the screen that lists planned recipes, grouped as purchased or still to
 * buy. plan() builds the server state directly: soup planned with its tomatoes and a note, pasta
 * planned and marked purchased. It then syncs and waits for the app's active-recipe cache to hold
 * both entries. Tests open the screen, act through row popup menus, dialogs or the search box, and
 * check the rows or the server, calling syncNow where local changes must reach the server.
 */
package se.melroro.recipeplanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.click;
import static se.melroro.UiTestSupport.findText;
import static se.melroro.UiTestSupport.pickPopupItem;
import static se.melroro.recipebox.RecipeTestSupport.pressDialogButton;
import static se.melroro.UiTestSupport.waitFor;
import static se.melroro.UiTestSupport.waitForDialog;
import static se.melroro.UiTestSupport.waitForText;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.melroro.R;
import se.melroro.common.backend.ServerModels;
import se.melroro.recipebox.RecipeTestSupport;

// A tall screen, so every row of the plan is laid out at once.
@Config(qualifiers = "h1600dp")
@RunWith(RobolectricTestRunner.class)
public class RecipePlanningActivityTest {
    private final RecipeTestSupport s = new RecipeTestSupport();
    private final ServerModels.Recipe soup = s.recipe("Tomato soup", "2 tomatoes\n1 onion", "Simmer.", 4, 30, "soup");
    private final ServerModels.Recipe pasta = s.recipe("Pasta", "200 g pasta", "Boil.", 2, 15, "pasta");

    @After
    public void tearDown() {
        s.stop();
    }

    /** Plans both recipes (the pasta purchased) and opens the plan. */
    private RecipePlanningActivity open(Intent intent) {
        // Planning happens before the activity is built, so both rows can appear when it first
        // loads.
        plan();
        return Robolectric.buildActivity(RecipePlanningActivity.class, intent).setup().get();
    }

    private void plan() {
        ServerModels.IngredientToAdd tomatoes = new ServerModels.IngredientToAdd();
        tomatoes.text = "2 tomatoes";
        tomatoes.isSelected = true;
        // Plans the soup for four portions with the tomatoes selected; the last argument is the
        // note that the to-buy row shows.
        s.server.planRecipe(soup.id, "4", s.list.id, List.of(tomatoes), "Friday", "For the guests");
        s.server.planRecipe(pasta.id, null, s.list.id, null, null, null);
        // Marking the pasta purchased puts it in the purchased group, which the row-order test
        // expects first.
        s.server.markActiveRecipePurchased(activeId(pasta));
        s.sync(soup, pasta);
        // Re-reads the cache's current value on each poll until both active recipes have arrived
        // from the sync.
        waitFor(() -> s.app.getSynchronizer().getActiveRecipeCache().getObservable().blockingFirst().size() == 2);
    }

    private int activeId(ServerModels.Recipe recipe) {
        // An active recipe has its own id, separate from its recipe id; get() throws if the recipe
        // was not planned.
        return s.server.getActiveRecipes().list.stream().filter(a -> a.recipeId == recipe.id).findFirst().get().id;
    }

    /** The menu button of the row that shows the recipe title. */
    private View menuOf(RecipePlanningActivity activity, String title) {
        // Climbs from the title text to the RecyclerView's direct child, which is the row, so the
        // title must sit inside a list row.
        View view = waitForText(activity, title);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view.findViewById(R.id.menu_button);
    }

    @Test
    public void showsPurchasedAndToBuyGroups() {
        RecipePlanningActivity activity = open(null);
        RecyclerView list = activity.findViewById(android.R.id.list);
        // Four rows: two group headers, each followed by its one recipe.
        waitFor(() -> list.getChildCount() == 4);
        assertNotNull(findText(list.getChildAt(0), "Purchased"));
        assertNotNull(findText(list.getChildAt(1), "Pasta"));
        assertNotNull(findText(list.getChildAt(2), "To buy"));
        assertNotNull(findText(list.getChildAt(3), "Tomato soup"));
        assertNotNull(findText(list.getChildAt(3), "For the guests"));
    }

    @Test
    public void showsTheRecipesThatUseAListItem() {
        // Plans without opening, since the intent needs the server id of the item that planning
        // creates.
        plan();
        int itemId = s.server.getItems().list.stream().filter(i -> "2 tomatoes".equals(i.text)).findFirst().get().id;
        // The activity is only opened once the local item store holds that server id.
        waitFor(() -> s.app.getSynchronizer().getItemStore().findItemByServerId(itemId).isPresent());
        RecipePlanningActivity activity = Robolectric.buildActivity(RecipePlanningActivity.class,
                new Intent().putExtra("show_ingredients_for_item", itemId)).setup().get();
        waitForText(activity, "Recipes that use");
        TextView ingredient = waitForText(activity, "2 tomatoes");
        assertEquals(View.VISIBLE, ingredient.getVisibility());
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void scrollsToTheRecipeThatUsesTheListItem() {
        plan();
        int itemId = s.server.getItems().list.stream().filter(i -> "2 tomatoes".equals(i.text)).findFirst().get().id;
        waitFor(() -> s.app.getSynchronizer().getItemStore().findItemByServerId(itemId).isPresent());
        RecipePlanningActivity activity = Robolectric.buildActivity(RecipePlanningActivity.class,
                new Intent().putExtra("show_ingredients_for_item", itemId)).setup().get();
        // Too short to show the soup row until the list scrolls to it.
        waitForText(activity, "Recipes that use");
        waitForText(activity, "Tomato soup");
    }

    @Test
    public void searchBoxPlansAFreeTextRecipe() {
        plan();
        // After the first synchronization, which takes the account's (unpaid) state from the server.
        s.app.setPremium(true);
        RecipePlanningActivity activity = Robolectric.buildActivity(RecipePlanningActivity.class).setup().get();
        waitForText(activity, "Pasta");
        shadowOf(activity).clickMenuItem(R.id.menu_item_search);
        EditText box = activity.findViewById(R.id.search_view);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setText("Fish tacos");
        // The done action starts the planning screen with the typed text as its title, as the next
        // assertions check.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddEditPlanningActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Fish tacos", started.getStringExtra(AddEditPlanningActivity.EXTRA_TITLE));
    }

    @Test
    public void rowMenuMarksARecipePurchased() {
        RecipePlanningActivity activity = open(null);
        click(menuOf(activity, "Tomato soup"));
        // The first popup entry of a to-buy row marks it purchased.
        pickPopupItem(0);
        RecyclerView list = activity.findViewById(android.R.id.list);
        // Both recipes are now in the purchased group; the "to buy" header is gone.
        waitFor(() -> list.getChildCount() == 3 && findText(list, "To buy") == null);
        // Pushes the local purchase to the server so that every active recipe there is purchased.
        s.app.getSynchronizer().syncNow();
        waitFor(() -> s.server.getActiveRecipes().list.stream().allMatch(a -> a.isPurchased));
    }

    @Test
    public void cookedDialogRecordsTheCooking() {
        RecipePlanningActivity activity = open(null);
        click(menuOf(activity, "Pasta"));
        // For the purchased pasta, the first popup entry opens the dialog that records cooking.
        pickPopupItem(0);
        waitForDialog();
        ((RatingBar) waitForDialog().findViewById(R.id.rating)).setRating(4);
        ((EditText) waitForDialog().findViewById(R.id.cook_time)).setText("25");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The cook time is stored locally as soon as the positive button is pressed, before any
        // sync.
        assertEquals(25, s.app.getShoppingDatabase().getRecipeDetail(pasta.id).cookTime);
        s.app.getSynchronizer().syncNow();
        // After syncing, only the soup remains planned and the pasta's cook count on the server is
        // one.
        waitFor(() -> s.server.getActiveRecipes().list.size() == 1);
        assertTrue(s.server.getRecipe(pasta.id).cookCount == 1);
    }
}
