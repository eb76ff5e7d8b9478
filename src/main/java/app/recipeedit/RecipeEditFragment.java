/*
 * Drives the recipe edit form: it fills the inputs from the view model's recipe, reads them back
 * when saving or leaving, and finishes the host activity with a JSON result. Image choice takes
 * one of two routes. Recipes with a source URL pick from the view model's image list through
 * ImageSelectorDialogFragment, whose "image_selected" result feeds restoreImageUrl. Other recipes
 * launch camera or gallery intents, and a background task then decodes, copies and downscales the
 * picture into the view model's image file. View model LiveData controls visibility, image loading
 * and the saving dialog, while its event and error streams finish the screen and show errors.
 */
package app.recipeedit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import se.melroro.R;
import se.melroro.ads.InterstitialAdsLoader;
import se.melroro.common.backend.Server;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.CrashReporter;
import se.melroro.common.misc.JsonSerializer;
import se.melroro.common.misc.Logging;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import app.binding.DetailFormBinding;
import app.dialogs.ProgressDialogFragment;
import app.ui.ActivityHelper;
import app.ui.BackPressHandler;
import app.ui.BaseActivity;
import app.ui.ThrottledClickListener;

public class RecipeEditFragment extends Fragment implements BaseActivity.BackHandler, BackPressHandler {

    private static final Logging.Logger LOG = new Logging.Logger("Acme.RecipeEditFragment");

    private CompositeDisposable disposables = new CompositeDisposable();
    private RecipeEditViewModel viewModel;

    private ProgressDialogFragment progressDialog;

    private DetailFormBinding binding;

    private InterstitialAdsLoader adView;

    /**
     * Adds one copy of the intent for each activity that can handle it, pinned to that activity's
     * package. filterEquals compares action, data, type, class, package and categories but not
     * extras. So two handlers in one package produce equal copies, and only the first is kept.
     */
    private void addResolvedIntents(Intent intent, List<Intent> result) {
        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> pm = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : pm) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetIntent = new Intent(intent);
            targetIntent.setPackage(packageName);

            boolean isDuplicate = false;
            for (Intent alreadyAddedIntent: result) {
                if (alreadyAddedIntent.filterEquals(targetIntent)) {
                    isDuplicate = true;
                    break;
                }
            }

            if (!isDuplicate) {
                result.add(targetIntent);
            }
        }
    }

    /**
     * The outcome is decided by the view model's result code, not by the argument. Only RESULT_OK
     * attaches the JSON-serialized result under ".output", which RecipeEditContract.parseResult
     * reads; any other code is sent without data. Nothing happens when the fragment is no longer
     * attached to an activity.
     */
    private void finishWithResult(RecipeEditResult result) {
        Activity activity = getActivity();
        if (activity != null) {
            if (this.viewModel.getResult() == Activity.RESULT_OK) {
                String json = JsonSerializer.getInstance().getGson().toJson(result);
                Intent intent = new Intent();
                intent.putExtra(".output", json);
                activity.setResult(Activity.RESULT_OK, intent);
            } else {
                activity.setResult(this.viewModel.getResult());
            }
            activity.finish();
        }
    }

    /**
     * Blank, non-numeric or out-of-range text such as "", "two" or "99999999999" yields 0. That is
     * the same value onCreateView treats as unset when it fills the form.
     */
    private int readPortions() {
        String textValue = this.binding.secondInput.getText().toString();
        try {
            return Integer.parseInt(textValue);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Splits on commas, trims each piece and drops empty ones, so " soup, ,vegan " gives [soup,
     * vegan] and an empty field gives an empty list. This reverses the ", " joining done by
     * showTags.
     */
    private List<String> readTags() {
        List<String> result = new ArrayList<>();
        String textValue = this.binding.tenthInput.getText().toString();
        String[] tags = textValue.split(",");
        for (String tag : tags) {
            tag = tag.trim();
            if (!tag.isEmpty()) {
                result.add(tag);
            }
        }
        return result;
    }

    /**
     * Uses the same parsing rule as readPortions: unparsable text becomes 0, the value that leaves
     * the field blank when the form is filled.
     */
    private int readCookingTime() {
        String textValue = this.binding.seventhInput.getText().toString();
        try {
            return Integer.parseInt(textValue);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The cast truncates, so a rating of 3.5 stars is read as 3.
     */
    private int readRating() {
        float ratingValue = this.binding.ratingBar.getRating();
        return (int) ratingValue;
    }

    /**
     * Calls finishWithResult with an empty result. Whether that result is attached depends only on
     * the view model's result code.
     */
    private void discardAndFinish() {
        finishWithResult(new RecipeEditResult());
    }

    private void finishWithRecipe(RecipeEditResult editResult) {
        finishWithResult(editResult);
    }

    /**
     * The arguments go in the same order as in the isUnchanged call in onBackPressed, so both read
     * the form the same way. The outcome arrives later through the view model: its saving state
     * drives setSavingState, and its events stream calls finishWithRecipe.
     */
    private void saveRecipe() {
        ActivityHelper.hideKeyboardForFragment(this);
        this.viewModel.submit(
                this.binding.eleventhInput.getText().toString(),
                this.binding.thirdInput.getText().toString(),
                this.binding.ninthInput.getText().toString(),
                readTags(),
                readPortions(),
                this.binding.eighthInput.getText().toString(),
                readCookingTime(),
                readRating(),
                this.binding.fourthInput.getText().toString(),
                this.binding.fifthInput.getText().toString(),
                this.binding.firstInput.getText().toString(),
                this.binding.sixthInput.getText().toString());
    }

    /**
     * A null or empty URL shows the placeholder fitted inside a light grey background; otherwise
     * the image is cropped to fill the view. Both listener methods return false, so Glide still
     * applies the drawable or error itself. Only a successful load calls showProgress.
     */
    private void showImage(String imageUrl) {
        Context context = getContext();
        if (context != null) {
            RequestBuilder glideRequest;
            if (imageUrl == null || imageUrl.isEmpty()) {
                glideRequest = (RequestBuilder) Glide.with(getContext()).load(R.drawable.missing_image).centerInside();
                this.binding.image.setBackgroundColor(context.getColor(R.color.imgLightGrey));
            } else {
                glideRequest = (RequestBuilder) Glide.with(getContext()).load(imageUrl).centerCrop();
            }
            glideRequest.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    viewModel.showProgress();
                    return false;
                }
            }).into(binding.image);
        }
    }

    /**
     * Recipes without a source URL get the camera or gallery. If the camera permission is missing,
     * it is requested first, and onRequestPermissionsResult continues under request code 1.
     * Recipes that have a source URL open the selector sheet over the view model's image list
     * instead.
     */
    private void pickImage() {
        Analytics.getInstance().firstTimeClicked("image");
        ActivityHelper.hideKeyboardForFragment(this);
        if (this.viewModel.getRecipe().sourceUrl == null) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED) {
                //Already got permission
                launchImageIntent();
            } else {
                Analytics.getInstance().permissionRequested(Analytics.PermissionType.Camera);
                // Asking for permission will trigger onRequestPermissionsResult
                LOG.debug("Asking for Camera permission");
                this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
        } else {
            ImageSelectorDialogFragment.newInstance(getActivity().getSupportFragmentManager(), this.viewModel.getImageList());
        }
    }

    /**
     * Client errors from the server show a message built from their error code; all other errors
     * use the generic server error dialog. Errors that arrive while the fragment is detached are
     * dropped, because getString and getActivity need it attached.
     */
    private void showError(Throwable error) {
        if (this.isAdded()) {
            if (error instanceof Server.ServerException && ((Server.ServerException)error).isClientError()) {
                Server.ServerException serverError = (Server.ServerException)error;
                ActivityHelper.showErrorMessage(getActivity(),
                        getString(R.string.server_client_error, serverError.getErrorCode()), error, "recipe_edit_client_error");
            } else {
                ActivityHelper.showServerError(getActivity(), error);
            }
        }
    }

    /**
     * A true value opens a progress dialog. A false value closes the dialog only if one is open,
     * so false before any save is ignored. Closing also shows the interstitial with markSubmitted
     * passed as its callback.
     */
    private void setSavingState(Boolean saving) {
        if (saving) {
            this.progressDialog = ActivityHelper.showFragmentProgress(getActivity(), R.string.recipe_edit_saving, "saving");
        } else if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;

            this.adView.show(viewModel::markSubmitted);
        }
    }

    private void showTags() {
        // The capacity of ten characters per tag is only an initial size, and the builder grows as
        // needed.
        StringBuilder concat = new StringBuilder(this.viewModel.getRecipe().tags.size()*10);
        for (String tag: this.viewModel.getRecipe().tags) {
            if (concat.length() != 0) {
                concat.append(", ");
            }
            concat.append(tag);
        }
        this.binding.tenthInput.setText(concat.toString());
    }

    /**
     * Collects gallery pick handlers first. Then, if the view model can create a temporary image
     * file, it adds camera handlers that write into that file through the FileProvider authority
     * "<package>.fileprovider". If file creation fails, no intent is started at all. A single
     * handler is launched directly and several go through a chooser, both with request code 12,
     * which onActivityResult expects.
     */
    private void launchImageIntent() {

        // Image pick
        List<Intent> imageIntents = new ArrayList<>();
        addResolvedIntents(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                imageIntents);

        if (this.viewModel.createImageFile()) {
            // Camera picture
            LOG.debug("Starting image capture with file " + this.viewModel.getImageFile().getPath());

            // The permission is checked again here because onRequestPermissionsResult calls this
            // method even after a denial. In that case only the gallery handlers are offered.
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                        getActivity(),
                        getActivity().getApplicationInfo().packageName + ".fileprovider",
                        this.viewModel.getImageFile()));

                // Camera apps that do not read this extra ignore it.
                intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // Lets the chosen camera app write the picture into the FileProvider URI.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                addResolvedIntents(intent, imageIntents);
            } else {
                LOG.debug("Camera permission not granted");
            }

            if (!imageIntents.isEmpty()) {
                // The last handler becomes the chooser's main target and the rest are passed as
                // initial intents. With three handlers, the third is the target and the first two
                // are the extras, so all three are listed.
                if (imageIntents.size() > 1) {
                    // Add picker
                    Intent pickerIntent = Intent.createChooser(imageIntents.remove(
                            imageIntents.size() - 1), getString(R.string.recipe_edit_picker_title));
                    pickerIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, imageIntents.toArray(new Parcelable[imageIntents.size()]));
                    LOG.debug("Starting image chooser activity");
                    startActivityForResult(pickerIntent, 12);
                } else {
                    LOG.debug("Starting single image intent");
                    startActivityForResult(imageIntents.get(0), 12);
                }
            } else {
                LOG.warn("No image intents found");
                // No handler will ever write the temporary file, so it is removed right away.
                this.viewModel.deleteTempImage();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 12 from launchImageIntent is handled. On cancel or failure the
        // temporary file is removed.
        if (requestCode == 12) {
            Analytics.getInstance().imageTaken(resultCode == Activity.RESULT_OK);
            if (resultCode == Activity.RESULT_OK) {
                // Camera and resize on background thread

                binding.progressBar.setVisibility(View.VISIBLE);
                binding.image.setVisibility(View.INVISIBLE);

                final Uri imageUri;
                if (data != null && (data.getAction() == null ||
                        !data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))) {
                    // THIS HAPPENS WHEN USING THE GALLERY DIRECTLY INSTEAD OF CAMERA
                    imageUri = data.getData();
                } else {
                    // A camera capture returns either no data or the capture action, because the
                    // picture was written straight into the image file. A null URI tells the
                    // background task to decode that file.
                    imageUri = null;
                }

                // Decoding, copying and scaling run off the main thread. The task returns null on
                // success or the exception to report, and onPostExecute passes that to
                // handleResult on the main thread.
                new AsyncTask<Void, Void, Exception>() {

                    @Override
                    protected Exception doInBackground(Void... params) {
                        Bitmap bitmap;
                        try {

                            if (imageUri == null) {
                                LOG.debug("Decoding image capture with file " + viewModel.getImageFile().getPath());
                                bitmap = BitmapFactory.decodeFile(viewModel.getImageFile().getPath());
                                int repeats  = 0;
                                // The file may not be fully written yet, so decoding is retried up
                                // to 10 more times, 200 ms apart, about two seconds in all, before
                                // giving up.
                                while (bitmap == null && repeats != 10) {
                                    try {
                                        LOG.debug("Bitmap is null, sleeping...");
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        // Don't care
                                    }
                                    bitmap = BitmapFactory.decodeFile(viewModel.getImageFile().getPath());
                                    ++repeats;
                                }
                                if (bitmap == null) {
                                    RuntimeException exception = new RuntimeException(
                                            "Failed to load the picture from " +
                                                    viewModel.getImageFile().getAbsolutePath());
                                    LOG.error(exception, "%s", exception.getMessage());
                                    CrashReporter.getInstance().recordException(exception);
                                    return exception;
                                }

                            } else {
                                LOG.debug("Getting bitmap from uri %s", imageUri);
                                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),
                                        imageUri);
                                if (bitmap != null) {
                                    // Start by saving the original image
                                    viewModel.getImageFile().createNewFile();
                                    FileOutputStream out = new FileOutputStream(viewModel.getImageFile());
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                                    out.close();
                                } else {
                                    RuntimeException exception = new RuntimeException(
                                            "Failed to load the picture from " + imageUri);
                                    LOG.error(exception, "%s", exception.getMessage());
                                    CrashReporter.getInstance().recordException(exception);
                                    return exception;
                                }
                            }

                            if (bitmap != null) {
                                LOG.debug("File 1 length: %d Width: %d Height: %d",
                                        viewModel.getImageFile().length(), bitmap.getWidth(), bitmap.getHeight());

                                // Pictures larger than 1920 pixels on either side are scaled by
                                // the larger ratio, so the longer side becomes 1920. For example,
                                // 4000×3000 gives scale 4000/1920 ≈ 2.083 and a 1920×1440 result,
                                // which overwrites the file. Smaller pictures keep the file as it
                                // was written.
                                if (bitmap.getWidth() > 1920 || bitmap.getHeight() > 1920) {
                                    float scale = Math.max(bitmap.getWidth() / 1920.0f,
                                            bitmap.getHeight() / 1920.0f);
                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                                            Math.round(bitmap.getWidth() / scale),
                                            Math.round(bitmap.getHeight() / scale), true);

                                    // Overwrite the original file with resized image
                                    viewModel.getImageFile().createNewFile();
                                    FileOutputStream out = new FileOutputStream(viewModel.getImageFile());
                                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                                    out.close();

                                    LOG.debug("File 2 length: %d Width: %d Height: %d",
                                            viewModel.getImageFile().length(),
                                            scaledBitmap.getWidth(), scaledBitmap.getHeight());
                                    scaledBitmap.recycle();
                                }

                                bitmap.recycle();
                            }
                        } catch (Exception e) {
                            // Any failure, including IO errors while writing, is wrapped with the
                            // file path, logged, reported, and returned instead of thrown.
                            RuntimeException exception = new RuntimeException(
                                    "Failed to scale the picture from " +
                                            viewModel.getImageFile().getAbsolutePath(), e);
                            LOG.error(exception, "%s", exception.getMessage());
                            CrashReporter.getInstance().recordException(exception);
                            return exception;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Exception exception) {
                        handleResult(exception);
                    }

                    // An exception shows its message in an error dialog. setImageEnabled receives
                    // true only when the task finished without an exception.
                    protected void handleResult(Exception exception) {
                        if (exception != null) {
                            String message = getString(R.string.recipe_edit_failed_image_load, exception.getMessage());
                            ActivityHelper.showErrorMessage(getActivity(), message, exception, "image_failure");
                        }
                        viewModel.setImageEnabled(exception == null);
                    }
                }.execute();
            } else {
                this.viewModel.deleteTempImage();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        ActivityHelper.hideKeyboardForFragment(this);
        boolean hasChanges = !this.viewModel.isUnchanged(
                this.binding.eleventhInput.getText().toString(),
                this.binding.thirdInput.getText().toString(),
                this.binding.ninthInput.getText().toString(),
                readTags(),
                readPortions(),
                this.binding.eighthInput.getText().toString(),
                readCookingTime(),
                readRating(),
                this.binding.fourthInput.getText().toString(),
                this.binding.fifthInput.getText().toString(),
                this.binding.firstInput.getText().toString(),
                this.binding.sixthInput.getText().toString());

        if (hasChanges) {
            ActivityHelper.showYesNo(getActivity(),
                    getString(R.string.recipe_edit_has_changes), "edit_recipe_has_changes", this::saveRecipe, this::discardAndFinish);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.debug("Creating");
        this.setHasOptionsMenu(true);
        // Using this fragment as the owner keeps the same view model instance across configuration
        // changes.
        this.viewModel = ViewModelProviders.of(this, new RecipeEditViewModelFactory(getActivity(), getActivity().getIntent()))
                .get(RecipeEditViewModel.class);

        // Each result the view model emits ends the screen through finishWithResult. The
        // subscription is held in the shared disposables.
        this.disposables.add(this.viewModel.getEvents().observeOn(AndroidSchedulers.mainThread()).subscribe((i) -> finishWithRecipe(i)));

        // Receives the URL chosen in ImageSelectorDialogFragment under the same "image_selected"
        // key. Passing this fragment as the lifecycle owner delays delivery until it is at least
        // started.
        this.getParentFragmentManager().setFragmentResultListener("image_selected", this, this.viewModel::restoreImageUrl);

        this.adView = new InterstitialAdsLoader(getActivity(), "ca-app-pub-0000000000000000/0000000000");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_recipe_edit, menu);
        ActivityHelper.tintMenuDefault(getContext(), menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null leaves binding unset. That happens when there is no container or when the
        // view model found no recipe to edit.
        if (container == null) {
            LOG.debug("Not creating view");
            return null;
        } else if (this.viewModel.getRecipe() == null) {
            LOG.debug("Not creating view since recipe is not found");
            return null;
        }

        this.binding = DetailFormBinding.inflate(inflater, container, false);

        this.viewModel.getPhotoVisible().observe(getViewLifecycleOwner(), binding.actionButton::setVisibility);

        // imageBlockVisible drives the spinner and progressVisible the image: the spinner shows while
        // the image loads, and showProgress swaps the two once it is ready.
        this.viewModel.getImageBlockVisible().observe(getViewLifecycleOwner(), binding.progressBar::setVisibility);

        this.viewModel.getProgressVisible().observe(getViewLifecycleOwner(), binding.image::setVisibility);

        // Every new URL from the view model, including one set through restoreImageUrl, reloads
        // the image.
        this.viewModel.getImageUrl().observe(getViewLifecycleOwner(), this::showImage);

        this.viewModel.getSaving().observe(getViewLifecycleOwner(), this::setSavingState);

        // Errors are observed on the main thread because showError opens dialogs.
        this.disposables.add(this.viewModel.getErrors().observeOn(AndroidSchedulers.mainThread()).subscribe((e) -> showError(e)));

        this.binding.actionButton.setOnClickListener(ThrottledClickListener.fromRunnable(this::pickImage));

        this.binding.eleventhInput.setText(this.viewModel.getRecipe().title);
        this.binding.thirdInput.setText(this.viewModel.getRecipe().description);
        this.binding.ninthInput.setText(this.viewModel.getRecipe().sourceText);

        // Both views follow the view model's edit visibility, so the label and the source text
        // input are shown or hidden together.
        this.binding.tenthLabel.setVisibility(this.viewModel.getEditVisibility());
        this.binding.ninthInput.setVisibility(this.viewModel.getEditVisibility());

        // A zero rating counts as unset and leaves the bar at its default. Cook time and portions
        // below follow the same rule and stay blank at 0.
        if (this.viewModel.getRecipe().rating != 0) {
            this.binding.ratingBar.setRating(this.viewModel.getRecipe().rating);
        }
        // The listener only logs. The rating is read back by readRating when saving or going back.
        this.binding.ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            LOG.debug("Rating changed: %f", rating);
        });

        // Joins the tags with ", " so readTags can split them back into the same list.
        showTags();

        if (this.viewModel.getRecipe().cookTime != 0) {
            this.binding.seventhInput.setText(Integer.toString(this.viewModel.getRecipe().cookTime));
        }

        this.binding.eighthInput.setText(this.viewModel.getRecipe().portionType);

        if (this.viewModel.getRecipe().portions != 0) {
            this.binding.secondInput.setText(Integer.toString(this.viewModel.getRecipe().portions));
        }

        this.binding.fourthInput.setText(this.viewModel.getRecipe().ingredients);

        this.binding.fifthInput.setText(this.viewModel.getRecipe().instructions);

        this.binding.firstInput.setText(this.viewModel.getRecipe().advice);

        this.binding.sixthInput.setText(this.viewModel.getRecipe().notes);

        return this.binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.debug("Destroying");
    }

    @Override
    public void onDestroyView() {
        // clear() disposes every subscription held, including the events one added in onCreate,
        // but leaves the container usable for later additions.
        this.disposables.clear();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions are ignored unless the fragment is resumed, so a Done tap that arrives
        // after pausing does not start a save.
        if (this.isResumed()) {
            int i = item.getItemId();
            if (i == R.id.menuDone) {
                saveRecipe();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        LOG.debug("Pausing");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 comes from pickImage. launchImageIntent runs either way: with the
        // permission it offers camera and gallery, without it only gallery handlers.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LOG.debug("Camera permission granted by user");
                Analytics.getInstance().permissionResult(Analytics.PermissionType.Camera, true);
            } else {
                Analytics.getInstance().permissionResult(Analytics.PermissionType.Camera, false);
            }
            launchImageIntent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.debug("Resuming");
        Analytics.getInstance().navigateTo(Analytics.Screen.EditRecipe, getActivity());
    }

    @Override
    public boolean handleBack() {
        return onBackPressed();
    }
}
