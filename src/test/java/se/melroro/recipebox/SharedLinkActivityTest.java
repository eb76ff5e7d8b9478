/*
 * Robolectric tests of the activity that receives shared text. Each test synchronizes one Pasta
 * recipe, then sends the text to SharedLinkActivity as ACTION_SEND of type text/plain. It checks
 * either that a link in the text becomes a new recipe, which is then opened, or that text without
 * a link gets a dialog and adds nothing.
 */
package se.melroro.recipebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.recipebox.RecipeTestSupport.pressDialogButton;
import static se.melroro.UiTestSupport.waitFor;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.melroro.common.backend.ServerModels;

@RunWith(RobolectricTestRunner.class)
public class SharedLinkActivityTest {
    private final RecipeTestSupport s = new RecipeTestSupport();

    @After
    public void tearDown() {
        s.stop();
    }

    private SharedLinkActivity share(String text) {
        // With one recipe already present, a new one shows up as the count going from 1 to 2.
        s.sync(s.recipe("Pasta", "200 g pasta", "Boil.", 2, 15));
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text).setType("text/plain");
        return Robolectric.buildActivity(SharedLinkActivity.class, intent).setup().get();
    }

    @Test
    public void sharedLinkBecomesARecipe() {
        SharedLinkActivity activity = share("Try this: https://www.food.example/recipes/12/creamy-tomato-soup.html!");
        Intent[] started = new Intent[1];
        // Polls until the activity has started the next screen.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        ServerModels.RecipeBox box = s.server.getRecipeBox();
        assertEquals(2, box.recipes.size());
        // The new recipe is taken to be the one with the highest id.
        int id = box.recipes.stream().mapToInt(r -> r.id).max().getAsInt();
        assertEquals("se.melroro://recipeview/view/" + id, started[0].getDataString());
        // The expected title is the link's last path segment with the extension dropped, dashes as
        // spaces and the first letter capitalised.
        assertEquals("Creamy tomato soup", s.app.getShoppingDatabase().getRecipeDetail(id).title);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void textWithoutALinkIsRefused() {
        // Copied text that starts with spaces and holds no link.
        SharedLinkActivity activity = share("  see the cookbook, page 12");
        // Confirms the refusal dialog; the activity then finishes, and the server still holds only
        // Pasta.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(1, s.server.getRecipeBox().recipes.size());
    }
}
