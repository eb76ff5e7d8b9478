/*
 * Robolectric tests that drive the recipe editing screen through its form fields, done menu item,
 * back button and photo button, then check what reached the server held by the support object and
 * the app's local database. Each test instance builds its own support object with two recipes. The
 * open helper syncs both recipes before the activity is built, and tearDown stops the support
 * object afterwards. Saving, image loading and camera processing run asynchronously, so tests poll
 * with waitFor rather than asserting straight after an action.
 */
package se.melroro.recipeedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.click;
import static se.melroro.recipebox.RecipeTestSupport.pressDialogButton;
import static se.melroro.UiTestSupport.waitFor;
import static se.melroro.UiTestSupport.waitForText;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import androidx.recyclerview.widget.RecyclerView;

import app.recipeedit.ImageSelectorDialogFragment;
import app.recipeedit.RecipeEditResult;
import se.melroro.R;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.misc.JsonSerializer;
import se.melroro.recipebox.RecipeTestSupport;

@RunWith(RobolectricTestRunner.class)
public class RecipeEditActivityTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own support object,
     * server state and recipe pair.
     */
    private final RecipeTestSupport s = new RecipeTestSupport();
    /**
     * Both recipes exist on the server from construction, which is why a test that saves nothing
     * still sees exactly two recipes there; the app only learns of them when open syncs.
     */
    private final ServerModels.Recipe soup = s.recipe("Tomato soup", "2 tomatoes", "Simmer.", 4, 30, "soup");
    private final ServerModels.Recipe pasta = s.recipe("Pasta", "200 g pasta", "Boil.", 2, 15, "pasta");

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so the support object is stopped even when
        // an assertion throws.
        s.stop();
    }

    /**
     * Syncing first lets an id passed in the intent resolve locally; setup() takes the activity
     * through creation up to resumed and visible before it is returned.
     */
    private RecipeEditActivity open(Intent intent) {
        s.sync(soup, pasta);
        return Robolectric.buildActivity(RecipeEditActivity.class, intent).setup().get();
    }

    /**
     * Sets the text directly without key events, and the cast requires the id to name an EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void savesANewRecipe() {
        // An intent without a recipe id opens an empty form for a new recipe; the assertions below
        // show which numbered fields carry the title, portions and cook time.
        RecipeEditActivity activity = open(new Intent());
        type(activity, R.id.form_eleventh_input, "Pancakes");
        type(activity, R.id.form_second_input, "6");
        type(activity, R.id.form_seventh_input, "20");
        type(activity, R.id.form_fourth_input, "3 eggs\n5 dl milk");
        type(activity, R.id.form_tenth_input, "breakfast, sweet");
        shadowOf(activity).clickMenuItem(R.id.menuDone);
        // The save completes off the calling thread, so the test waits for the activity to finish
        // before reading its result.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The ".output" extra holds a RecipeEditResult as JSON; its recipeId is looked up on both
        // the server and the local database, so both sides must hold the new title.
        RecipeEditResult result = JsonSerializer.getInstance().getGson()
                .fromJson(shadowOf(activity).getResultIntent().getStringExtra(".output"), RecipeEditResult.class);
        ServerModels.Recipe saved = s.server.getRecipe(result.recipeId);
        assertEquals("Pancakes", saved.title);
        assertEquals(6, saved.portions);
        assertEquals(20, saved.cookTime);
        assertEquals("Pancakes", s.app.getShoppingDatabase().getRecipeDetail(result.recipeId).title);
    }

    @Test
    public void aBlankNameSavesNothing() {
        RecipeEditActivity activity = open(new Intent());
        type(activity, R.id.form_eleventh_input, "   ");
        type(activity, R.id.form_fourth_input, "3 eggs");
        shadowOf(activity).clickMenuItem(R.id.menuDone);
        waitFor(() -> true);
        // A save shows its progress at once, then runs on the computation scheduler: none started.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("saving"));
        assertFalse(activity.isFinishing());
        // Still only soup and pasta, so the blank name created nothing on the server.
        assertEquals(2, s.server.getRecipeBox().recipes.size());
    }

    @Test
    public void backAsksBeforeDroppingChanges() {
        // Without edits, back finishes the activity at once and no dialog is shown.
        RecipeEditActivity unchanged = open(new Intent().putExtra(RecipeEditActivity.EXTRA_RECIPE_ID, soup.id));
        waitForText(unchanged, "Tomato soup");
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        // Built directly instead of through open, since both recipes were already synced by the
        // first activity.
        RecipeEditActivity activity = Robolectric.buildActivity(RecipeEditActivity.class,
                new Intent().putExtra(RecipeEditActivity.EXTRA_RECIPE_ID, soup.id)).setup().get();
        type(activity, R.id.form_eleventh_input, "Tomato soup deluxe");
        activity.onBackPressed();
        // After an edit, back leaves the activity open and shows a dialog instead.
        assertFalse(activity.isFinishing());
        // The negative button finishes the activity without saving, which the unchanged server
        // title confirms.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor(activity::isFinishing);
        assertEquals("Tomato soup", s.server.getRecipe(soup.id).title);
    }

    @Test
    public void editingTheTextKeepsThePhoto() {
        // The trailing byte array gives the cake an image, so the saved recipe can be checked for
        // keeping it.
        ServerModels.Recipe cake = s.server.addRecipe("Cake", null, null, null, 8, null, 40, 0, "3 eggs", "Bake.", null, null, new byte[] {1, 2, 3});
        // Syncs the cake on its own, since open only syncs soup and pasta.
        s.sync(cake);
        RecipeEditActivity activity = open(new Intent().putExtra(RecipeEditActivity.EXTRA_RECIPE_ID, cake.id));
        waitForText(activity, "Cake");
        type(activity, R.id.form_fourth_input, "4 eggs");
        shadowOf(activity).clickMenuItem(R.id.menuDone);
        waitFor(activity::isFinishing);
        assertEquals("4 eggs", s.server.getRecipe(cake.id).ingredients);
        // Saving a text-only change must leave the image list on the server non-empty.
        assertFalse(s.server.getRecipe(cake.id).imageUrls.isEmpty());
    }

    @Test
    public void theStoredPhotoIsShownWithoutASpinner() {
        ServerModels.Recipe cake = s.server.addRecipe("Cake", null, null, null, 8, null, 40, 0, "3 eggs", "Bake.", null, null, new byte[] {1, 2, 3});
        s.sync(cake);
        RecipeEditActivity activity = open(new Intent().putExtra(RecipeEditActivity.EXTRA_RECIPE_ID, cake.id));
        waitForText(activity, "Cake");
        // Glide has placed the photo.
        waitFor(() -> ((android.widget.ImageView) activity.findViewById(R.id.image)).getDrawable() != null);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.image).getVisibility());
        // Once the drawable is set, the progress view must no longer be visible.
        assertNotEquals(android.view.View.VISIBLE, activity.findViewById(R.id.image_progress).getVisibility());
    }

    @Test
    public void picksOneOfAnImportedRecipesImages() {
        ServerModels.Recipe imported = s.server.addRecipeFromUrl("https://example.com/recipes/creamy-tomato-soup.html");
        // The server offers three candidate images for this imported page, which the sheet below
        // shows as three rows.
        assertEquals(3, imported.possibleImageUrls.size());
        s.sync(imported);
        RecipeEditActivity activity = open(new Intent().putExtra(RecipeEditActivity.EXTRA_RECIPE_ID, imported.id));
        click(activity.findViewById(R.id.photo_button));
        // A one-element array lets the polling lambda store the fragment it finds, since a lambda
        // can only capture effectively final locals.
        ImageSelectorDialogFragment[] sheet = new ImageSelectorDialogFragment[1];
        // Waits for both the fragment and its view, because the fragment can be found by tag
        // before its view is created.
        waitFor(() -> (sheet[0] = (ImageSelectorDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ImageSelectorDialogFragment")) != null && sheet[0].getView() != null);
        RecyclerView images = sheet[0].getView().findViewById(R.id.recycler_view);
        waitFor(() -> images.getChildCount() == 3);
        // Picks the second candidate, index 1, which must become the recipe's first image URL once
        // saved.
        click(images.getChildAt(1).findViewById(R.id.card_view));

        shadowOf(activity).clickMenuItem(R.id.menuDone);
        waitFor(activity::isFinishing);
        assertEquals(imported.possibleImageUrls.get(1),
                s.server.getRecipe(imported.id).imageUrls.stream().map(i -> i.url).findFirst().orElse(null));
    }

    @Test
    public void cameraPhotoIsResizedAndSaved() throws Exception {
        // Registers an app for picking and one for capturing, so the photo button has activities
        // to offer; for example, "android.intent.action.PICK" gives the package
        // "example.android_intent_action_pick".
        for (String action : new String[] {Intent.ACTION_PICK, MediaStore.ACTION_IMAGE_CAPTURE}) {
            ResolveInfo app = new ResolveInfo();
            app.activityInfo = new ActivityInfo();
            app.activityInfo.packageName = "example." + action.toLowerCase().replace('.', '_');
            app.activityInfo.name = "Main";
            // The pick entry is registered with the external images URI and the capture entry with
            // the bare action.
            shadowOf(s.app.getPackageManager()).addResolveInfoForIntent(action.equals(Intent.ACTION_PICK)
                    ? new Intent(action, MediaStore.Images.Media.EXTERNAL_CONTENT_URI) : new Intent(action), app);
        }
        RecipeEditActivity activity = open(new Intent());
        // Camera permission is granted before the photo button is tapped.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        type(activity, R.id.form_eleventh_input, "Pancakes");
        click(activity.findViewById(R.id.photo_button));
        // Both sources are wrapped in a single chooser that is started for a result.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        // The camera writes a large picture into the file it was given.
        File[] taken = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file exists, the one handed to the camera before the chooser started.
        assertEquals(1, taken.length);
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3000, 2000, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", taken[0]);
        // The result carries no data intent, so the activity has to use the file it created
        // itself.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // The picture is scaled down so that its longer side is 1920 pixels.
        waitFor(() -> activity.findViewById(R.id.image_progress).getVisibility() != android.view.View.VISIBLE);
        java.awt.image.BufferedImage resized = javax.imageio.ImageIO.read(taken[0]);
        // 3000 x 2000 scaled by 1920 / 3000 = 0.64 gives 1920 x 1280, keeping the 3:2 aspect.
        assertEquals(1920, resized.getWidth());
        assertEquals(1280, resized.getHeight());

        shadowOf(activity).clickMenuItem(R.id.menuDone);
        waitFor(activity::isFinishing);
        // The new recipe is found as the largest id on the server, which relies on new ids being
        // larger than those of soup and pasta.
        int id = s.server.getRecipeBox().recipes.stream().mapToInt(r -> r.id).max().getAsInt();
        assertNotNull(s.server.getRecipe(id).imageUrls);
        assertFalse(s.server.getRecipe(id).imageUrls.isEmpty());
    }
}
