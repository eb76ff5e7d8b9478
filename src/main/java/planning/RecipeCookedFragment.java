/*
 * Records how a planned recipe went once it was cooked: a dialog takes a star rating and a cook
 * time, and has a box to go on to the recipe editor. showCookedDialog creates the fragment with
 * the planned recipe's id in its arguments and binds the requester's target fragment and
 * ConfirmCallback; bindDialogRequest rebinds an instance that is already shown, found by its tag.
 * onCreate resolves the id to a PlannedRecipe from the active-recipe cache, and onCreateDialog
 * builds the form from that recipe or dismisses itself when none matched. OK marks the recipe
 * cooked, stores the rating and cook time, may open the editor, then notifies the callback.
 */
package planning;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.PlannedRecipe;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.backend.activerecipes.ShoppingListMapper;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging.Logger;
import se.melroro.recipeedit.RecipeEditActivity;

import app.ui.ActivityHelper;
import app.ui.ThrottledClickListener;

import app.dialogs.ConfirmCallback;
import app.dialogs.DialogRequest;

public class RecipeCookedFragment extends DialogFragment {
    private static final Logger logger = new Logger("Melroro.RecipeCookedFragment");

    /**
     * Id taken from the arguments bundle. It is compared with PlannedRecipe.id (the planned
     * entry), not with recipeId.
     */
    private int activeRecipeId;
    /**
     * Stays null when no active recipe has activeRecipeId. onCreateDialog then dismisses instead
     * of building the form.
     */
    private PlannedRecipe activeRecipe;
    /**
     * Set directly by showCookedDialog or bindDialogRequest and not saved in the arguments, so
     * after the fragment is recreated it is null until bindDialogRequest runs again. The button
     * handlers check it for null.
     */
    private ConfirmCallback listener;

    private ShoppingDatabase recipeStore;
    private Server server;
    private Synchronizer synchronizer;

    /**
     * Set just before the initial setRating, so the one change callback that call fires is not
     * logged as a user click. The callback clears it again.
     */
    private boolean suppressRatingCallback;

    private boolean matchesActiveRecipe(PlannedRecipe candidate) {
        return candidate.id == activeRecipeId;
    }

    private void setActiveRecipe(PlannedRecipe recipe) {
        activeRecipe = recipe;
    }

    /**
     * Puts the id in the arguments bundle so that onCreate can read it again when the system
     * recreates the fragment.
     */
    private static @NonNull RecipeCookedFragment newInstance(int activeRecipeId) {
        RecipeCookedFragment dialog = new RecipeCookedFragment();
        Bundle args = new Bundle();
        args.putInt("activeRecipeId", activeRecipeId);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * request.getExtra() must be a ConfirmCallback, or the cast throws ClassCastException. The
     * dialog is added under the tag that bindDialogRequest searches for, through the target
     * fragment's activity, so the target must be attached.
     */
    public static void showCookedDialog(int activeRecipeId, @NonNull DialogRequest request) {
        RecipeCookedFragment dialog = RecipeCookedFragment.newInstance(activeRecipeId);
        dialog.setTargetFragment(request.getTargetFragment(), request.getRequestCode());
        dialog.listener = (ConfirmCallback) request.getExtra();
        dialog.show(request.getTargetFragment().getActivity().getSupportFragmentManager(), "RecipeCookedFragment");
    }

    /**
     * Re-binds an already open dialog to the given fragment and listener.
     *
     * @param targetFragment the fragment that should receive the result.
     * @param listener new listener instance
     */
    public static DialogRequest bindDialogRequest(Fragment targetFragment, ConfirmCallback listener) {
        // Looks up the same tag string that showCookedDialog uses. The cast assumes that whatever
        // is registered under that tag is this class.
        RecipeCookedFragment fragment = (RecipeCookedFragment) targetFragment.getActivity()
                .getSupportFragmentManager()
                .findFragmentByTag("RecipeCookedFragment");
        if (fragment != null) {
            logger.debug("Target fragment created");
            fragment.setTargetFragment(targetFragment, 0);
            fragment.listener = listener;
        }

        // Returned whether or not a dialog was found, with request code 0 and the listener as its
        // extra, so it can be passed straight to showCookedDialog.
        return new DialogRequest(targetFragment, 0, "recipe_cooked", listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("Creating");

        // getArguments() is non-null only when the fragment was built through newInstance.
        activeRecipeId = getArguments().getInt("activeRecipeId");
        recipeStore = ((MelroroApp) getActivity().getApplication()).getShoppingDatabase();
        server = ((MelroroApp) getActivity().getApplication()).getServer();
        synchronizer = ((MelroroApp) getActivity().getApplication()).getSynchronizer();

        // Query the active recipes once and pick the one this dialog is for
        List<PlannedRecipe> recipes = (List<PlannedRecipe>) ShoppingListMapper.observeShoppingItems(synchronizer.getActiveRecipeCache().getObservable(), recipeStore).blockingFirst();
        // blockingFirst blocks the calling thread until the cache observable emits its first list.
        // If ids repeat, findFirst keeps the first match.
        recipes.stream()
                .filter(this::matchesActiveRecipe)
                .findFirst()
                .ifPresent(this::setActiveRecipe);

        Analytics.getInstance().navigateToSheetPublic(Analytics.SheetType.RecipeCooked);
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View contents = activity.getLayoutInflater().inflate(R.layout.recipe_cooked, null);

        // Dismissal is attempted only while the fragment is active. A bare AlertDialog is still
        // returned, because onCreateDialog must return a Dialog.
        if (activeRecipe == null) {
            logger.info("Active recipe not found - dismissing dialog");
            if (ActivityHelper.isFragmentActive(this)) {
                dismissAllowingStateLoss();
            }
        } else {
            final RatingBar ratingBar = contents.findViewById(R.id.rating);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // ignore the callback triggered by setting the initial rating
                    if (!suppressRatingCallback) {
                        Analytics.getInstance().firstTimeClicked("rating");
                    } else {
                        suppressRatingCallback = false;
                    }
                }
            });

            final EditText cookTimeInput = contents.findViewById(R.id.cook_time);
            cookTimeInput.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Analytics.getInstance().firstTimeClicked("cook_time");
                }
            });

            final CheckBox editMore = contents.findViewById(R.id.edit_more);
            editMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.getInstance().firstTimeClicked("edit_more");
                }
            });

            // Done only on first creation. After recreation the RatingBar and EditText restore
            // their own saved state, and presetting them would overwrite what the user changed.
            if (savedInstanceState == null) {
                suppressRatingCallback = true; // first callback triggered by setting the initial rating - not an actual user interaction
                ratingBar.setRating(activeRecipe.rating);

                // A stored cook time of 0 or less counts as unset, and the field is left empty.
                if (activeRecipe.cookingTime > 0) {
                    cookTimeInput.setText(Integer.toString(activeRecipe.cookingTime));
                }
            }

            builder.setView(contents);
            // The title string is formatted with the recipe title as its argument.
            builder.setTitle(activity.getString(R.string.summary_throwback, activeRecipe.title));

            // Send back result
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Analytics.getInstance().firstTimeClicked("ok");
                    final FragmentActivity activity = getActivity();
                    // The RatingBar returns a float and the cast truncates it, so 3.5 stars is
                    // saved as 3.
                    int rating = (int) ratingBar.getRating();
                    int cookTime = 0;

                    // Empty or non-numeric text such as "" or "abc" throws NumberFormatException,
                    // and cookTime stays 0. Input such as " 45 " is trimmed and gives 45.
                    try {
                        String cookTimeText = cookTimeInput.getText().toString().trim();
                        cookTime = Integer.parseInt(cookTimeText);
                    } catch (NumberFormatException e) {
                        // cook time stays 0
                    }

                    // cookRecipe takes the planned entry's id, while updateRecipeLocalCookedParams
                    // below takes recipeId, the underlying recipe's id.
                    synchronizer.getActiveRecipeCache().cookRecipe(activeRecipe.id);

                    recipeStore.updateRecipeLocalCookedParams(activeRecipe.recipeId, rating, cookTime);

                    // getActivity() is null if the fragment has been detached by the time the
                    // button is pressed. The editor opens only when the fragment is attached and
                    // the box is ticked.
                    if (activity != null && editMore.isChecked()) {
                        // The editor needs both a network connection and a login. Without them the
                        // tick is ignored and only a warning is logged.
                        if (!server.isNetworkConnected() || !server.isLoggedIn()) {
                            logger.warn("Not opening RecipeEdit since there is no internet connection");
                        } else {
                            Analytics.getInstance().onScreenShown(Analytics.Screen.EditRecipe);
                            Intent intent = new Intent(getContext(), RecipeEditActivity.class);
                            intent.putExtra(RecipeEditActivity.EXTRA_RECIPE_ID, activeRecipe.recipeId);
                            startActivity(intent);
                        }
                    }

                    // Runs after the local updates and passes the current target fragment, which
                    // bindDialogRequest may have replaced.
                    if (listener != null) {
                        listener.onConfirm(getTargetFragment());
                    }
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Analytics.getInstance().firstTimeClicked("cancel");
                    if (listener != null) {
                        listener.onCancel(getTargetFragment());
                    }
                }
            });
            // A back press or an outside touch goes through this listener rather than the negative
            // button, so the callback's onCancel is not invoked there and only analytics is
            // recorded.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Analytics.getInstance().firstTimeClicked("cancel");
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs for every dismissal, including the early one when no recipe matched, so every sheet
        // navigation logged in onCreate gets a matching dismissed event.
        super.onDismiss(dialog);
        Analytics.getInstance().sheetDismissed(Analytics.SheetType.RecipeCooked);
    }
}
