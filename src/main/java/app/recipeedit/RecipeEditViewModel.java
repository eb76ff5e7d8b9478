/*
 * Drives a recipe create or edit screen. The constructor loads the recipe from the local store, or
 * starts a blank recipe owned by the user when no ID is given. Form values reach submit(), which
 * runs the server call and local store update on the injected scheduler. The view observes
 * LiveData for the image preview state. Completion and failure go out on two Rx subjects. A result
 * event is emitted only after both markSubmitted() and a successful save have happened, in either
 * order, guarded by this object's monitor.
 */
package app.recipeedit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.RecipeDetails;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.CrashReporter;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.StringUtils;
import se.melroro.recipeedit.RecipeEditActivity;

public class RecipeEditViewModel extends AndroidViewModel {

  private static final Logging.Logger LOG = new Logging.Logger("Cartwise.RecipeEditViewModel");

  /**
   * A BehaviorSubject replays its latest value, so the "recipe gone" event emitted during
   * construction still reaches an activity that subscribes later.
   */
  private final io.reactivex.rxjava3.subjects.Subject events = io.reactivex.rxjava3.subjects.BehaviorSubject.create();
  /**
   * A PublishSubject does not replay, so save errors reach only observers that are subscribed at
   * that moment.
   */
  private final io.reactivex.rxjava3.subjects.Subject errors = io.reactivex.rxjava3.subjects.PublishSubject.create();

  private final Scheduler executor;
  private final Synchronizer backend;
  private final Server server;
  private final ShoppingDatabase recipeStore;

  private final androidx.lifecycle.MutableLiveData photoVisible = new androidx.lifecycle.MutableLiveData<Integer>();
  private final androidx.lifecycle.MutableLiveData progressVisible = new androidx.lifecycle.MutableLiveData<Integer>();
  private final androidx.lifecycle.MutableLiveData imageBlockVisible = new androidx.lifecycle.MutableLiveData<Integer>();
  private final androidx.lifecycle.MutableLiveData imageUrl = new androidx.lifecycle.MutableLiveData<String>();
  private final androidx.lifecycle.MutableLiveData saving = new androidx.lifecycle.MutableLiveData();

  /**
   * Stays RESULT_CANCELED unless finishIfSaved runs after a completed save.
   */
  private int result = Activity.RESULT_CANCELED;
  private RecipeDetails recipe;
  private File imageFile;
  private int recipeId;
  private boolean saveDone;
  private boolean submitRequested;
  /**
   * Null means no image has been chosen, and the empty string means the image was removed;
   * updateImagePreview and getImageList both rely on this distinction.
   */
  private String pendingImageUrl;

  public RecipeEditViewModel(MelroroApp application, Intent intent,
      Analytics analytics, Scheduler executor) {
    super(application);
    this.executor = executor;

    // An ID of 0 (the default when the extra is absent) marks a new recipe; saveRecipeInternal
    // replaces it with the server-assigned ID.
    recipeId = intent.getIntExtra(RecipeEditActivity.EXTRA_RECIPE_ID, 0);
    recipeStore = application.getShoppingDatabase();
    server = application.getServer();
    backend = application.getSynchronizer();

    if (recipeId == 0) {
      recipe = new RecipeDetails();
      recipe.isOwn = true;
    } else {
      recipe = recipeStore.getRecipeDetail(recipeId);

      // The recipe may have been deleted locally since the screen was opened; an empty result
      // tells the observer to finish, and recipe stays null, so image state is not initialised.
      if (recipe == null) {
        LOG.info("Recipe not found anymore - finishing");
        events.onNext(new RecipeEditResult());
      }
    }

    if (recipe != null) {
      updateImageVisibility();
      updateImagePreview();
    }
  }

  /**
   * Runs on the executor thread with synchronization paused for the whole server call and local
   * store write. Unpause and waitForSynchronize run after the catch, so they happen on both
   * success and failure.
   */
  private void saveRecipeInternal(
      String name, String description, String source, List<String> tags,
      int portions, String portionDenomination,
      int cookingTimeMinutes, int difficulty,
      String category, String notes, String author, String url) {

    try {
      backend.pause();

      byte[] image = null;
      // A zero-length or absent file leaves image null, so no image bytes are sent.
      if (imageFile != null && imageFile.length() != 0) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(imageFile))) {
          image = new byte[(int) imageFile.length()];
          in.readFully(image);
        } catch (IOException e) {
          LOG.warning(e, "Failed to read recipe image");
          CrashReporter.getInstance().recordException(e);
        }
      }

      if (recipeId == 0) {
        ServerModels.Recipe serverRecipe = server.addRecipe(name, description, source, tags,
            portions, portionDenomination,
            cookingTimeMinutes, difficulty, category, notes, author, url, image);
        recipeId = serverRecipe.id;
        recipeStore.insertRecipe(serverRecipe);
      } else {
        // When the source field is hidden (the recipe has a sourceUrl), null is sent for source
        // instead of the form value.
        ServerModels.Recipe serverRecipe = server.editRecipe(
            recipeId, name, description, getEditVisibility() == View.GONE ? null : source, tags,
            portions, portionDenomination, cookingTimeMinutes, difficulty, category, notes, author,
            url, image, pendingImageUrl);
        recipeStore.updateRecipe(serverRecipe);
      }

      // Shares the monitor with markSubmitted, so whichever of the two finishes second sees both
      // flags set and emits exactly once.
      synchronized (this) {
        saveDone = true;
        finishIfSaved();
      }

    } catch (Exception e) {
      LOG.error(e, "Failed to update/create recipe");
      errors.onNext(e);
    }

    backend.unpause();
    backend.waitForSynchronize();

    // postValue is used because this runs off the main thread.
    saving.postValue(false);
  }

  /**
   * Picks the preview URL by priority: pending URL (empty meaning none), then the locally captured
   * file, then the recipe's original image. For example, pendingImageUrl "" with sourceUrl set and
   * possibleImageUrls null gives url null, which hides the image block.
   */
  private void updateImagePreview() {
    String url = null;

    if (pendingImageUrl != null) {
      if (!pendingImageUrl.isEmpty()) {
        url = pendingImageUrl;
      }
    } else {
      if (imageFile != null) {
        // Image has been taken but is not yet saved.
        // Use local version for preview.
        url = "file://" + imageFile.getAbsolutePath();
      } else {
        url = recipe.originalImageUrl;
      }
    }

    if (url != null || (recipe.sourceUrl == null) || recipe.possibleImageUrls != null) {
      photoVisible.setValue(View.INVISIBLE);
      progressVisible.setValue(View.INVISIBLE);
      imageUrl.setValue(url);
      imageBlockVisible.setValue(View.VISIBLE);
    } else {
      imageBlockVisible.setValue(View.GONE);
      progressVisible.setValue(View.GONE);
    }
  }

  /**
   * Both callers hold this object's lock, so the two flags are read consistently.
   */
  private void finishIfSaved() {
    if (submitRequested && saveDone) {
      result = Activity.RESULT_OK;
      RecipeEditResult result = new RecipeEditResult();
      result.recipeId = recipeId;
      events.onNext(result);
    }
  }

  /**
   * The photo control is shown only for recipes without a sourceUrl or with candidate image URLs.
   */
  private void updateImageVisibility() {
    photoVisible.setValue((recipe.sourceUrl == null) || recipe.possibleImageUrls != null ? View.VISIBLE : View.GONE);
  }

  //***************************** Public API *****************************

  // Runs the save on behalf of the background task started by submit().
  public static void saveRecipe(RecipeEditViewModel viewModel, String name, String description,
      String source, List<String> tags, int portions, String portionDenomination,
      int cookingTimeMinutes, int difficulty, String category, String notes, String author,
      String url) {
    viewModel.saveRecipeInternal(name, description, source, tags, portions, portionDenomination,
        cookingTimeMinutes, difficulty, category, notes, author, url);
  }

  /**
   * Compares the form values field by field with the loaded recipe using null-safe equality,
   * except tags, which must be non-null. Any captured image file counts as a change.
   */
  public boolean isUnchanged(String name, String description, String source, List<String> tags,
      int portions, String portionDenomination, int cookingTimeMinutes, int difficulty,
      String category, String notes, String author, String url) {

    return java.util.Objects.equals(name, recipe.title)
        && java.util.Objects.equals(description, recipe.description)
        && java.util.Objects.equals(source, recipe.sourceText)
        && tags.equals(recipe.tags)
        && portions == recipe.portions
        && java.util.Objects.equals(portionDenomination, recipe.portionType)
        && cookingTimeMinutes == recipe.cookTime
        && difficulty == recipe.rating
        && java.util.Objects.equals(category, recipe.ingredients)
        && java.util.Objects.equals(notes, recipe.instructions)
        && java.util.Objects.equals(author, recipe.advice)
        && java.util.Objects.equals(url, recipe.notes)
        && imageFile == null;
  }

  public void submit(
      String name, String description, String source, List<String> tags,
      int portions, String portionDenomination,
      int cookingTimeMinutes, int difficulty,
      String category, String notes, String author, String url) {

    // The click is recorded before validation, so blank submissions are counted too.
    Analytics.getInstance().firstTimeClicked("done");

    // Whitespace-only names return silently, with no save and no change to the saving state.
    if (name.trim().length() == 0) {
      return;
    }

    // setValue runs on the calling thread before the background save starts, so the view sees
    // saving=true first.
    saving.setValue(true);

    executor.scheduleDirect(
        () -> saveRecipe(this, name, description, source, tags, portions, portionDenomination,
            cookingTimeMinutes, difficulty, category, notes, author, url));
  }

  public void setImageEnabled(boolean value) {
    if (value) {
      updateImagePreview();
    } else {
      // Turning the image off discards any captured file; the preview is not refreshed here.
      deleteTempImage();
    }
  }

  public void showProgress() {
    imageBlockVisible.setValue(View.GONE);
    progressVisible.setValue(View.VISIBLE);
    updateImageVisibility();
  }

  public void restoreImageUrl(String key, Bundle bundle) {
    // A bundle without the key sets pendingImageUrl to null, so the preview falls back to the
    // captured file or the original image.
    pendingImageUrl = bundle.getString("image_url");
    updateImagePreview();
  }

  /**
   * Synchronized on the same monitor as the block in saveRecipeInternal, so a save that already
   * finished triggers the result now.
   */
  public synchronized void markSubmitted() {
    submitRequested = true;
    finishIfSaved();
  }

  public void deleteTempImage() {
    if (imageFile != null) {
      if (imageFile.exists()) {
        // The reference is cleared whether or not deletion succeeds.
        imageFile.delete();
      }
      imageFile = null;
    }
  }

  public LiveData<Boolean> getSaving() {
    return saving;
  }

  @Override
  protected void onCleared() {
    // Removes any captured photo that was never saved once the view model is discarded.
    deleteTempImage();
    super.onCleared();
  }

  public boolean createImageFile() {
    try {
      // createTempFile appends its own unique characters after the timestamp prefix, so two
      // captures in the same second still get distinct files.
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
      imageFile = File.createTempFile(
          "recipe_" + timeStamp + "_", ".jpg",
          getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
      );
      return true;

    } catch (IOException e) {
      LOG.error("Could not create image file for capture");
      CrashReporter.getInstance().recordException(e);
      // On failure imageFile keeps its previous value, because the assignment is never reached.
      return false;
    }
  }

  private boolean isOtherImageUrl(String url) {
    // url must be non-null; a null pendingImageUrl makes every URL count as other.
    return !url.equals(pendingImageUrl);
  }

  private boolean matchesOriginalImage(String url) {
    return url.equals(recipe.originalImageUrl);
  }

  private boolean differsFromOriginalImage(String url) {
    return !url.equals(recipe.originalImageUrl);
  }

  //***************************** Getters *****************************

  public LiveData<Integer> getPhotoVisible() {
    return photoVisible;
  }

  /**
   * Returns the recipe's images minus the one currently shown, plus an "" entry when an image is
   * shown. For example, imageUrls [a,b,c] with imageUrl b and no pending URL gives [a,c,""]. These
   * branches need recipe.possibleImageUrls to be non-null, and the subList branch needs it to be
   * non-empty.
   */
  public ArrayList getImageList() {
    ArrayList<String> imageUrls;

    if (pendingImageUrl != null) {
      imageUrls = recipe.possibleImageUrls.stream()
          .filter(url -> isOtherImageUrl(url))
          .collect(Collectors.toCollection(ArrayList::new));
    } else if (recipe.possibleImageUrls.stream().anyMatch(url -> matchesOriginalImage(url))) {
      imageUrls = recipe.possibleImageUrls.stream()
          .filter(url -> differsFromOriginalImage(url))
          .collect(Collectors.toCollection(ArrayList::new));
    } else if (recipe.originalImageUrl != null) {
      // When the original image is not among the candidates, the first candidate is dropped; this
      // throws if the list is empty.
      imageUrls =
          new ArrayList<String>(recipe.possibleImageUrls.subList(1, recipe.possibleImageUrls.size()));
    } else {
      imageUrls = new ArrayList<>(recipe.possibleImageUrls);
    }

    if ((pendingImageUrl != null && !pendingImageUrl.isEmpty()
        || pendingImageUrl == null && recipe.originalImageUrl != null)) {
      imageUrls.add("");
    }

    return imageUrls;
  }

  public Observable<RecipeEditResult> getEvents() {
    return events;
  }

  public File getImageFile() {
    return imageFile;
  }

  public LiveData<Integer> getImageBlockVisible() {
    return imageBlockVisible;
  }

  public LiveData<String> getImageUrl() {
    return imageUrl;
  }

  public LiveData<Integer> getProgressVisible() {
    return progressVisible;
  }

  public RecipeDetails getRecipe() {
    return recipe;
  }

  public int getResult() {
    return result;
  }

  public Observable<Throwable> getErrors() {
    return errors;
  }

  public int getEditVisibility() {
    // Recipes that have a sourceUrl hide the editable source; the same value decides whether
    // saveRecipeInternal sends the source.
    return (recipe.sourceUrl == null) ? View.VISIBLE : View.GONE;
  }

  public int getTitleResId() {
    // recipeId becomes non-zero after the first successful save of a new recipe, which switches
    // the title to the edit variant.
    return recipeId == 0
        ? R.string.recipe_edit_title_new
        : R.string.recipe_edit_title_edit;
  }
}
