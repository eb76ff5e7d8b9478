/*
 * Robolectric tests of the recipe box screen. Each test gets its own backend and account with two
 * recipes: Tomato soup (tags soup and dinner, 30 minutes) and Pasta (tags pasta and dinner).
 * open() synchronizes both into the app before building the activity with the given intent, which
 * is often null. Tests drive search, tag chips, tag links, sorting, menus and confirmation
 * dialogs. They poll the view tree by text until it matches. The last test calls TagHistoryManager
 * directly, with an executor whose tasks it runs by hand.
 */
package se.melroro.recipebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.click;
import static se.melroro.UiTestSupport.findText;
import static se.melroro.UiTestSupport.pickPopupItem;
import static se.melroro.recipebox.RecipeTestSupport.pressDialogButton;
import static se.melroro.UiTestSupport.waitFor;
import static se.melroro.UiTestSupport.waitForText;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.ui.BaseActivity;
import se.melroro.R;
import se.melroro.common.backend.ServerModels;
import se.melroro.recipeedit.RecipeEditActivity;

@RunWith(RobolectricTestRunner.class)
public class RecipeBoxActivityTest {
    private final RecipeTestSupport s = new RecipeTestSupport();
    /**
     * Both recipes are created on the server when the test instance is built, soup before pasta.
     * That order matters where the box lists the newest first.
     */
    private final ServerModels.Recipe soup = s.recipe("Tomato soup", "2 tomatoes", "Simmer.", 4, 30, "soup", "dinner");
    private final ServerModels.Recipe pasta = s.recipe("Pasta", "200 g pasta", "Boil.", 2, 15, "pasta", "dinner");

    @After
    public void tearDown() {
        s.stop();
    }

    private RecipeBoxActivity open(Intent intent) {
        // Waits until the app's database holds both recipes, so the screen starts with them.
        s.sync(soup, pasta);
        return Robolectric.buildActivity(RecipeBoxActivity.class, intent).setup().get();
    }

    private View root(RecipeBoxActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The card (row) that shows the recipe title. */
    private View card(RecipeBoxActivity activity, String title) {
        View view = waitForText(activity, title);
        // Climbs from the title's text view to the RecyclerView's direct child, which is the row,
        // so views inside the row can be found by id.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void showsEveryRecipe() {
        RecipeBoxActivity activity = open(null);
        waitForText(activity, "Tomato soup");
        waitForText(activity, "Pasta");
    }

    @Test
    public void searchKeepsMatchingRecipes() {
        RecipeBoxActivity activity = open(null);
        waitForText(activity, "Pasta");
        // The search field is the action view of the toolbar's search item.
        SearchView search = (SearchView) ((BaseActivity) activity).getToolbar().getMenu().findItem(R.id.action_search).getActionView();
        // Passing false sets the query without submitting it; the list still filters while typing.
        search.setQuery("soup", false);
        waitFor(() -> findText(root(activity), "Pasta") == null);
        assertNotNull(findText(root(activity), "Tomato soup"));
    }

    @Test
    public void tagChipFilters() {
        s.sync(soup, pasta);
        // After the first synchronization, which takes the account's (unpaid) state from the server.
        s.app.setPremium(true);
        RecipeBoxActivity activity = open(null);
        // Clicks the lower-case tag chip "pasta", not the recipe title "Pasta".
        click(waitForText(activity, "pasta"));
        waitFor(() -> findText(root(activity), "Tomato soup") == null);
        assertNotNull(findText(root(activity), "Pasta"));
    }

    @Test
    public void tagLinkOpensFilteredBox() {
        // The path segment after search-by-tag names the tag, so only soup matches.
        RecipeBoxActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("se.melroro://recipebox/search-by-tag/soup")));
        waitForText(activity, "Tomato soup");
        assertNull(findText(root(activity), "Pasta"));
    }

    @Test
    public void tagLinkWithoutATagShowsEveryRecipe() {
        // With no tag segment the box is left unfiltered.
        RecipeBoxActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("se.melroro://recipebox/search-by-tag")));
        waitForText(activity, "Tomato soup");
        waitForText(activity, "Pasta");
    }

    @Test
    public void searchIntentFiltersTheOpenBox() {
        s.sync(soup, pasta);
        // Built here rather than with open() so the controller is kept, because newIntent needs
        // it.
        ActivityController<RecipeBoxActivity> controller = Robolectric.buildActivity(RecipeBoxActivity.class, null).setup();
        RecipeBoxActivity activity = controller.get();
        waitForText(activity, "Pasta");
        // Delivers ACTION_SEARCH with the query to the activity that is already running.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "soup"));
        waitFor(() -> findText(root(activity), "Pasta") == null);
        assertNotNull(findText(root(activity), "Tomato soup"));
    }

    @Test
    public void selectedTagSurvivesRestore() {
        s.sync(soup, pasta);
        s.app.setPremium(true);
        ActivityController<RecipeBoxActivity> first = Robolectric.buildActivity(RecipeBoxActivity.class, null).setup();
        click(waitForText(first.get(), "pasta"));
        waitFor(() -> findText(root(first.get()), "Tomato soup") == null);
        Bundle saved = new Bundle();
        // The saved bundle holds the selected tag. The new activity can only hide Tomato soup if
        // it restores that selection from the bundle.
        first.saveInstanceState(saved);
        RecipeBoxActivity activity = Robolectric.buildActivity(RecipeBoxActivity.class, null).setup(saved).get();
        waitForText(activity, "Pasta");
        waitFor(() -> true);
        assertNull(findText(root(activity), "Tomato soup"));
    }

    @Test
    public void sortsAlphabetically() {
        // A third recipe with no tags, added after the first two.
        ServerModels.Recipe bread = s.recipe("Zucchini bread", "1 zucchini", "Bake.", 8, 60);
        s.sync(bread);
        RecipeBoxActivity activity = open(null);
        RecyclerView list = activity.findViewById(android.R.id.list);
        // Newest first: the bread was added last.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && findText(list.getChildAt(0), "Zucchini bread") != null);
        ((BaseActivity) activity).getToolbar().getMenu().performIdentifierAction(SortOrder.Alphabetical.ordinal() + 1, 0);
        // After choosing Alphabetical (menu item id is the enum's ordinal plus one), Pasta is
        // first and Tomato soup second.
        waitFor(() -> findText(list.getChildAt(0), "Pasta") != null && findText(list.getChildAt(1), "Tomato soup") != null);
        // The choice is stored by its enum name in the "Melroro.se" preferences under
        // recipe_box_sorting.
        assertEquals("Alphabetical", activity.getSharedPreferences("Melroro.se", Context.MODE_PRIVATE).getString("recipe_box_sorting", null));
    }

    @Test
    public void reopenedBoxKeepsItsSortOrder() {
        RecipeBoxActivity first = open(null);
        waitForText(first, "Pasta");
        ((BaseActivity) first).getToolbar().getMenu().performIdentifierAction(SortOrder.Alphabetical.ordinal() + 1, 0);
        // A second, separate activity must show Alphabetical checked, which it can only get from
        // the stored choice.
        RecipeBoxActivity activity = open(null);
        waitFor(() -> ((BaseActivity) activity).getToolbar().getMenu().findItem(SortOrder.Alphabetical.ordinal() + 1).isChecked());
    }

    @Test
    public void cookTimeShowsItsUnit() {
        // The soup's cook time of 30 is shown with its minutes unit.
        waitForText(open(null), "30 min");
    }

    @Test
    public void tagPanelHidesAndShows() {
        RecipeBoxActivity activity = open(null);
        waitForText(activity, "soup");
        View panel = activity.findViewById(R.id.tag_scroll);
        // Each click on the button flips the tag panel: the first hides it, the second shows it
        // again.
        click(activity.findViewById(R.id.tag_panel_button));
        assertEquals(View.GONE, panel.getVisibility());
        click(activity.findViewById(R.id.tag_panel_button));
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void cardOpensRecipe() {
        RecipeBoxActivity activity = open(null);
        // Clicking Pasta's card starts the recipe view by a URI that ends in the recipe's id.
        click(card(activity, "Pasta").findViewById(R.id.card_view));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("se.melroro://recipeview/view/" + pasta.id), started.getData());
    }

    @Test
    public void removingAPlannedRecipeRemovesThePlanFirst() {
        // Plans the soup on the account's list, so removing it meets the server's refusal.
        s.server.planRecipe(soup.id, null, s.list.id, null, null, null);
        RecipeBoxActivity activity = open(null);
        click(card(activity, "Tomato soup").findViewById(R.id.recipe_menu_button));
        // The entry at index 2 of the card's menu starts the removal, and the first positive
        // button confirms it.
        pickPopupItem(2);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The server refuses (409) while the recipe is planned; confirming removes the plan too.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The soup must leave the local database, and the server must have no active plan left, so
        // the plan went too.
        waitFor(() -> !s.app.getShoppingDatabase().hasRecipe(soup.id));
        assertTrue(s.server.getActiveRecipes().list.isEmpty());
        waitFor(() -> findText(root(activity), "Tomato soup") == null);
    }

    @Test
    public void addOpensTheRecipeEditor() {
        RecipeBoxActivity activity = open(null);
        waitForText(activity, "Pasta");
        ((BaseActivity) activity).getToolbar().getMenu().performIdentifierAction(R.id.menu_add, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecipeEditActivity.class.getName(), started.getComponent().getClassName());
        // No recipe id in the intent means the editor starts a new recipe.
        assertFalse(started.hasExtra(RecipeEditActivity.EXTRA_RECIPE_ID));
    }

    @Test
    public void tagAddedBeforeTheHistoryHasLoadedIsKeptWithIt() {
        String path = s.app.getFilesDir() + "/taghistory";
        // A first manager with a synchronous executor stores "soup" in the file at once.
        new TagHistoryManager(path, Runnable::run).addTag("soup");
        // The load waits on the executor while a tag is added.
        List<Runnable> pending = new ArrayList<>();
        // This manager queues its tasks in pending, so its load has not run when "pasta" is added.
        TagHistoryManager history = new TagHistoryManager(path, pending::add);
        history.addTag("pasta");
        // Runs the queued tasks in order, including any they queue, until none remain.
        while (!pending.isEmpty()) {
            pending.remove(0).run();
        }
        // The new tag comes first and the loaded one after, both in memory and in the file, as a
        // third manager reads it.
        assertEquals(Arrays.asList("pasta", "soup"), history.getTags());
        assertEquals(Arrays.asList("pasta", "soup"), new TagHistoryManager(path, Runnable::run).getTags());
    }
}
