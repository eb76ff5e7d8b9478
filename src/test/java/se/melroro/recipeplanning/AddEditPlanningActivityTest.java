/*
 * Robolectric tests for the planning screen, opened either with an existing recipe id or with only
 * a free-text title. After the ok menu item finishes the activity, they check the server's active
 * recipes, shopping items and recipe box.
 */
package se.melroro.recipeplanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.waitFor;
import static se.melroro.UiTestSupport.waitForText;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.melroro.R;
import se.melroro.common.backend.ServerModels;
import se.melroro.recipebox.RecipeTestSupport;

@RunWith(RobolectricTestRunner.class)
public class AddEditPlanningActivityTest {
    private final RecipeTestSupport s = new RecipeTestSupport();
    /**
     * The soup has three ingredient lines, so the screen shows three ingredient rows.
     */
    private final ServerModels.Recipe soup = s.recipe("Tomato soup", "2 tomatoes\n1 onion\nsalt", "Simmer.", 4, 30, "soup");
    private final ServerModels.Recipe pasta = s.recipe("Pasta", "200 g pasta", "Boil.", 2, 15, "pasta");

    @After
    public void tearDown() {
        s.stop();
    }

    private AddEditPlanningActivity open(Intent intent) {
        s.sync(soup, pasta);
        return Robolectric.buildActivity(AddEditPlanningActivity.class, intent).setup().get();
    }

    @Test
    public void plansARecipeWithTheChosenIngredients() {
        AddEditPlanningActivity activity = open(new Intent().putExtra(AddEditPlanningActivity.EXTRA_RECIPE_ID, soup.id));
        waitForText(activity, "Tomato soup");
        LinearLayout rows = activity.findViewById(R.id.ingredient_layout);
        assertEquals(3, rows.getChildCount());
        // Salt is not "probably needed"; the onion is left out by hand.
        assertFalse(((CheckBox) rows.getChildAt(2).findViewWithTag("select_ingredient")).isChecked());
        ((CheckBox) rows.getChildAt(1).findViewWithTag("select_ingredient")).setChecked(false);
        ((EditText) activity.findViewById(R.id.occasion_input)).setText("Saturday");
        shadowOf(activity).clickMenuItem(R.id.ok);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ServerModels.ActiveRecipe planned = s.server.getActiveRecipes().list.get(0);
        assertEquals(soup.id, planned.recipeId);
        assertEquals("Saturday", planned.occasion);
        // Exactly one item reaches the list: the single ingredient still ticked.
        assertEquals(1, s.server.getItems().list.size());
        assertEquals("2 tomatoes", s.server.getItems().list.get(0).text);
    }

    @Test
    public void plansAFreeTextRecipe() {
        // Only a title is passed, so no recipe exists yet and saving has to create one.
        AddEditPlanningActivity activity = open(new Intent().putExtra(AddEditPlanningActivity.EXTRA_TITLE, "Fish tacos"));
        waitForText(activity, "Fish tacos");
        ((EditText) activity.findViewById(R.id.recipe_name_input)).setText("Grandma's notebook");
        shadowOf(activity).clickMenuItem(R.id.ok);
        waitFor(activity::isFinishing);
        // The recipe box is searched by fetching each recipe by id and matching the title; get()
        // throws if the new recipe is missing.
        ServerModels.Recipe tacos = s.server.getRecipeBox().recipes.stream()
                .map(r -> s.server.getRecipe(r.id)).filter(r -> "Fish tacos".equals(r.title)).findFirst().get();
        assertEquals("Grandma's notebook", tacos.source.text);
        // The new recipe must also be planned, not merely created.
        assertTrue(s.server.getActiveRecipes().list.stream().anyMatch(a -> a.recipeId == tacos.id));
    }
}
