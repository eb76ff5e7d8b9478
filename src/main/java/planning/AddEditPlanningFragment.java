/*
 * Lets the user plan a recipe or edit a planned one. A plan can be added for an existing recipe,
 * or for a new recipe created from a typed name. onCreate reads the arguments and app-wide
 * services, then loadRecipeState turns activeRecipeId into its recipe and loads that recipe's edit
 * data. onCreateView builds the portions spinner, list spinner and ingredient checkboxes. The OK
 * menu item gathers the inputs and runs the server calls in a background task behind a progress
 * dialog. Ingredient selections live only in the row checkboxes, which readIngredientRows reads
 * back for saving, state restore and recalculation.
 */
package planning;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.recipeview.ChoicePicker;

import se.melroro.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import premium.billing.BillingHelper;
import se.melroro.MelroroApp;
import se.melroro.ads.RewardedAdHelper;
import se.melroro.ads.InterstitialAdsLoader;
import se.melroro.common.backend.Configuration;
import se.melroro.common.backend.RecipeEditData;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.backend.activerecipes.ActiveRecipe;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

import app.binding.RecipeDetailBinding;

import app.ui.ActivityHelper;
import app.ui.BackgroundAction;
import app.ui.DialogConfig;
import app.ui.FunctionTaskProgressDialogFragment;
import app.ui.ThrottledClickListener;

import app.dialogs.CalendarDialogFragment;
import app.dialogs.DialogRequest;
import app.dialogs.ProgressDialogFragment;

public class AddEditPlanningFragment extends Fragment {
    private static final Logging.Logger log = new Logging.Logger("Melroro.AddEditPlanningFragment");

    /**
     * Recipe id from the arguments, where 0 means no recipe; loadRecipeState overwrites it with
     * the planned entry's recipeId when editing.
     */
    private int recipeId;
    /**
     * Nonzero means an existing planned entry is being edited rather than a new plan added.
     */
    private int activeRecipeId;
    /**
     * Shown as the heading when no recipe exists, and passed as the first argument to addRecipe
     * when saving creates one.
     */
    private String title;

    private Configuration configuration;

    private ShoppingDatabase recipeRepository;
    private Synchronizer planningController;

    private RecipeDetailBinding binding;

    /**
     * Set just before the portions adapter is attached, so the selection event the spinner fires
     * for its initial item is not logged as a user click; the listener clears it on its first
     * call.
     */
    private boolean suppressPortionsEvent;

    private Server server;

    /**
     * Dialog requests created in onCreate under fixed tags, then used to show the save progress,
     * recalculation progress and calendar dialogs.
     */
    protected DialogRequest saveTask;
    protected DialogRequest recalculateTask;
    protected DialogRequest pickOccasionTask;

    private InterstitialAdsLoader interstitialAd;

    /**
     * Null when there is no recipe, in which case the view asks for a recipe name and saving
     * creates the recipe first.
     */
    private RecipeEditData recipe;
    private ServerModels.ActiveRecipe activeRecipe;
    /**
     * Raw list of ServerModels.RecipeIngredient; it is either the recipe's own list or one rebuilt
     * from saved state in onCreate.
     */
    private List ingredients;

    /**
     * Filled by ChoicePicker.pickIndex; spinner positions index directly into this list.
     */
    private List portionOptions;

    private BillingHelper premiumChecker;
    private RewardedAdHelper rewardedAd;

    private CalendarDialogFragment.CalendarListener dateSetListener = new CalendarDialogFragment.CalendarListener() {
        @Override
        public void onDatePicked(int year, int month, int day) {
            log.d("User picked date %d-%d-%d", year, month, day);
            // The Date constructor takes the year minus 1900, so subtracting 1900 keeps the picked
            // year; the full date in the default locale goes into the occasion field.
            binding.inputTwo.setText(DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(new Date(year - 1900, month, day)));
        }
    };

    /**
     * Resolves the planned entry first because its recipeId overrides the argument, then loads the
     * recipe's edit data; it also runs after a recalculation, where it replaces ingredients with
     * the freshly stored list.
     */
    private void loadRecipeState() {
        if (activeRecipeId != 0) {
            Optional<ActiveRecipe> activeRecipe = planningController.getActiveRecipeCache().findById(activeRecipeId);
            if (activeRecipe.isPresent()) {
                // Stores the planned entry in the field and takes its recipeId in one assignment.
                this.recipeId = (this.activeRecipe = activeRecipe.get().activeRecipe).recipeId;
            } else {
                log.i("No such active recipe, finishing");
                getActivity().finish();
            }
        }
        if (recipeId != 0) {
            recipe = recipeRepository.getRecipeEditData(recipeId);
            if (recipe == null) {
                log.i("No such recipe, finishing");
                getActivity().finish();
            } else {
                // Shares the recipe's list object, so isProbablyNeeded flags set later on these
                // items also change the loaded recipe's ingredients.
                ingredients = recipe.ingredients;
            }
        }
    }

    /**
     * Arguments go into a Bundle so they survive fragment recreation; onCreate reads them back
     * under the same three keys.
     */
    public static AddEditPlanningFragment newInstance(int recipeId, int activeRecipeId, String title) {
        AddEditPlanningFragment fragment = new AddEditPlanningFragment();
        Bundle args = new Bundle();
        args.putInt("recipeId", recipeId);
        args.putInt("activeRecipeId", activeRecipeId);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Non-premium users who need a reward get a dialog whose positive action plays a rewarded ad
     * before the calendar opens; the ad starts loading first so it can be ready in time.
     */
    private void pickOccasionWithAd() {
        if (!premiumChecker.isPremium() && rewardedAd.isRewardNeeded()) {
            rewardedAd.loadAd(getContext());
            DialogConfig dialogConfig = new DialogConfig();
            dialogConfig.positiveAction = () -> openCalendarAfterAd();
            ActivityHelper.showPremiumRequiredForFragment(this, dialogConfig);
        } else {
            CalendarDialogFragment.show(pickOccasionTask);
        }
    }

    /**
     * Same gate as the calendar: either the hint text is applied at once, or only after the
     * rewarded ad finishes.
     */
    private void showHintOrAd(int hintId) {
        if (!premiumChecker.isPremium() && rewardedAd.isRewardNeeded()) {
            rewardedAd.loadAd(getContext());
            DialogConfig dialogConfig = new DialogConfig();
            dialogConfig.positiveAction = () -> applyHintAfterAd(hintId);
            ActivityHelper.showPremiumRequiredForFragment(this, dialogConfig);
        } else {
            setOccasionHint(hintId);
        }
    }

    private void setOccasionHint(int hintId) {
        binding.inputTwo.setText(getString(hintId));
    }

    /**
     * Returns the checkbox rows typed as IngredientToAdd, the form planRecipe receives; each
     * SelectedIngredient already is one, so no conversion is needed.
     */
    private List toSelectedIngredients() {

        ArrayList<ServerModels.IngredientToAdd> ingredientsToAdd = new ArrayList<>();

        for (SelectedIngredient x : (ArrayList<SelectedIngredient>) readIngredientRows()) {
            ingredientsToAdd.add(x);
        }

        return ingredientsToAdd;
    }

    /**
     * Reads every child row of sectionLayout in order; each row must contain a CheckBox tagged
     * "select_ingredient", as IngredientCheckAdapter inflates it. The index order matches the
     * ingredients list, which the recalculation relies on. An empty layout gives an empty list.
     */
    private ArrayList readIngredientRows() {
        ArrayList<SelectedIngredient> ingredientsData = new ArrayList<>();

        for (int i = 0; i != binding.sectionLayout.getChildCount(); i++) {
            View ingredientRow = binding.sectionLayout.getChildAt(i);
            CheckBox checkboxListItem = ingredientRow.findViewWithTag("select_ingredient");

            SelectedIngredient newItem = new SelectedIngredient();
            newItem.isSelected = checkboxListItem.isChecked();
            newItem.text = checkboxListItem.getText().toString();

            ingredientsData.add(newItem);
        }

        return ingredientsData;
    }

    private void openCalendar() {
        CalendarDialogFragment.show(pickOccasionTask);
    }

    /**
     * The calendar opens only from the ad helper's completion callback.
     */
    private void openCalendarAfterAd() {
        rewardedAd.show(getActivity(), () -> openCalendar());
    }

    /**
     * Each of these seven methods maps one chip to one fixed occasion hint string.
     */
    private void showFirstHint() {
        showHintOrAd(R.string.occasion_hint_one);
    }

    private void showSecondHint() {
        showHintOrAd(R.string.occasion_hint_two);
    }

    private void showThirdHint() {
        showHintOrAd(R.string.occasion_hint_three);
    }

    private void showFourthHint() {
        showHintOrAd(R.string.occasion_hint_four);
    }

    private void showFifthHint() {
        showHintOrAd(R.string.occasion_hint_five);
    }

    private void showSixthHint() {
        showHintOrAd(R.string.occasion_hint_six);
    }

    private void showSeventhHint() {
        showHintOrAd(R.string.occasion_hint_seven);
    }

    private void applyHint(int hintId) {
        setOccasionHint(hintId);
    }

    private void applyHintAfterAd(int hintId) {
        rewardedAd.show(getActivity(), () -> applyHint(hintId));
    }

    /**
     * Opens the premium screen and tags it with the LimitMessage analytics source.
     */
    private void showLimitMessage() {
        ActivityHelper.startPremium(getContext(), Analytics.PremiumSource.LimitMessage);
    }

    /**
     * Rebuilds the list spinner and ingredient rows. The list selection keeps the previously
     * chosen list id, otherwise uses the planned entry's list, otherwise takes the first default
     * list. New plans then get checkbox rows, while edits hide the ingredient section. A null or
     * empty ingredient list hides the list spinner and every ingredient section.
     */
    public void refreshIngredientList() {
        binding.sectionLayout.removeAllViews();

        if ((ingredients != null) && !ingredients.isEmpty()) {
            int originalListId = 0;
            // Captured before setAdapter, which resets the spinner's selection.
            if (binding.spinnerOne.getSelectedItem() != null) {
                originalListId = ((ServerModels.ItemList) binding.spinnerOne.getSelectedItem()).id;
            }

            ArrayAdapter<ServerModels.ItemList> listAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, recipe.itemLists);
            listAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            binding.spinnerOne.setAdapter(listAdapter);

            // On the first call the spinner has no adapter, so the selection is null and
            // originalListId is 0; when editing, the planned entry's itemListId is used instead.
            if (originalListId == 0 && activeRecipe != null) {
                originalListId = activeRecipe.itemListId;
            }

            boolean hasSelectedList = false;
            if (originalListId != 0) {
                for (int i1 = 0; i1 != recipe.itemLists.size(); i1++) {
                    if (((ServerModels.ItemList) recipe.itemLists.get(i1)).id == originalListId) {
                        hasSelectedList = true;
                        binding.spinnerOne.setSelection(i1);
                        break;
                    }
                }
            }
            // If no list matched and none is marked default, the spinner stays at the position the
            // adapter gave it.
            if (!hasSelectedList) {
                for (int i1 = 0; i1 != recipe.itemLists.size(); i1++) {
                    if (((ServerModels.ItemList) recipe.itemLists.get(i1)).isDefault) {
                        binding.spinnerOne.setSelection(i1);
                        break;
                    }
                }
            }

            if (activeRecipe == null) {

                // Blocks until the limit publisher yields a value; true means the limit is
                // reached, so rows are read-only and a card linking to premium is shown.
                boolean isReadOnly = (Boolean) planningController.getItemStore().getLimitPublisher().blockingLatest().iterator().next();
                ArrayAdapter ingredientsAdapter = new IngredientCheckAdapter(getActivity(), ingredients, isReadOnly);
                // Rows are made by calling the adapter directly rather than through a list view,
                // so every row exists at once for readIngredientRows.
                for (int i = 0; i != ingredientsAdapter.getCount(); ++i) {
                    View listItem = ingredientsAdapter.getView(i, null, binding.sectionLayout);
                    binding.sectionLayout.addView(listItem);
                }
                binding.cardView.setVisibility(isReadOnly ? View.VISIBLE : View.GONE);
                binding.cardView.setOnClickListener(ThrottledClickListener.fromRunnable(() -> showLimitMessage()));
            } else {
                // When editing a planned entry, ingredients cannot be changed, so the rows, their
                // label, the limit card and sectionTwo are hidden.
                binding.sectionLayout.setVisibility(View.GONE);
                binding.labelOne.setVisibility(View.GONE);
                binding.cardView.setVisibility(View.GONE);
                binding.sectionTwo.setVisibility(View.GONE);
            }
        } else {
            binding.labelOne.setVisibility(View.GONE);
            binding.sectionLayout.setVisibility(View.GONE);
            binding.cardView.setVisibility(View.GONE);
            binding.spinnerOne.setVisibility(View.GONE);
            binding.labelTwo.setVisibility(View.GONE);
            binding.sectionOne.setVisibility(View.GONE);
            binding.sectionTwo.setVisibility(View.GONE);
        }
    }

    /* Fragment lifecycle methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Services must be fetched before loadRecipeState, and loadRecipeState must run before the
        // restore so restored rows replace the recipe's ingredient list.
        super.onCreate(savedInstanceState);
        log.d("Creating");

        setHasOptionsMenu(true);

        // Expects arguments built by newInstance; a missing key reads as 0 or null.
        this.recipeId = getArguments().getInt("recipeId");
        this.activeRecipeId = getArguments().getInt("activeRecipeId");
        this.title = getArguments().getString("title");

        this.recipeRepository = ((MelroroApp) getActivity().getApplication()).getShoppingDatabase();
        this.server = ((MelroroApp) getActivity().getApplication()).getServer();
        this.planningController = ((MelroroApp) getActivity().getApplication()).getSynchronizer();

        this.premiumChecker = ((MelroroApp) getActivity().getApplication()).getBillingHelper();
        this.configuration = ((MelroroApp) getActivity().getApplication()).getConfiguration();

        Analytics.getInstance().onScreenShown(Analytics.Screen.AddEditPlanning);

        loadRecipeState();

        // Restores only for new plans, since onSaveInstanceState stores rows only then. Each saved
        // row becomes a RecipeIngredient with just its text and checked flag, so
        // refreshIngredientList redraws the user's choices.
        if (savedInstanceState != null) {
            if (activeRecipe == null) {
                ArrayList<SelectedIngredient> sectionData = savedInstanceState.getParcelableArrayList("ingredients");

                // Convert the data to a local type.
                ingredients = new ArrayList<>();
                for (SelectedIngredient ingredient : sectionData) {
                    ServerModels.RecipeIngredient newIngredient = new ServerModels.RecipeIngredient();
                    newIngredient.isProbablyNeeded = ingredient.isSelected;
                    newIngredient.text = ingredient.text;
                    ingredients.add(newIngredient);
                }
            }
        }

        saveTask = ProgressDialogFragment.attachToTarget(this, R.string.menu_progress, "plan_recipe_ok");
        recalculateTask = ProgressDialogFragment.attachToTarget(this, R.string.label_plan_recalculate, "plan_recipe_recalculating");
        pickOccasionTask = CalendarDialogFragment.createRequest(this, dateSetListener, "select_occasion_from_calendar");

        // Ad helpers are created for each fragment instance with their ad unit strings.
        rewardedAd = new RewardedAdHelper("<ADMOB_PLANNING_REWARDED_UNIT_ID>");
        interstitialAd = new InterstitialAdsLoader(getActivity(), "<ADMOB_PLANNING_INTERSTITIAL_UNIT_ID>");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_add_edit_planning, menu);
        // Tints the inflated menu items with the app's default menu tint.
        ActivityHelper.tintMenuDefault(getContext(), menu);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        log.d("Creating view");

        binding = RecipeDetailBinding.inflate(layoutInflater, parent, false);

        // With no recipe, only the title, the recipe name label and its input are shown; portions,
        // list and ingredient views are hidden.
        if (recipe == null) {
            binding.titleView.setText(title);
            binding.labelSeven.setVisibility(View.VISIBLE);
            binding.inputThree.setVisibility(View.VISIBLE);
            binding.labelTwo.setVisibility(View.GONE);
            binding.spinnerOne.setVisibility(View.GONE);
            binding.labelFive.setVisibility(View.GONE);
            binding.labelSix.setVisibility(View.GONE);
            binding.spinnerTwo.setVisibility(View.GONE);
            binding.sectionLayout.setVisibility(View.GONE);
            binding.labelOne.setVisibility(View.GONE);
            binding.cardView.setVisibility(View.GONE);
            binding.sectionOne.setVisibility(View.GONE);
            binding.sectionTwo.setVisibility(View.GONE);
        } else {
            binding.titleView.setText(recipe.title);

            // Starts empty on each view creation because pickIndex appends the choices to it.
            portionOptions = new ArrayList<>();

            {
                // The active plan's portions take priority; otherwise recipe.selectedPortions is used
                // as the current portion value.
                String portionsName = activeRecipe != null ? activeRecipe.portions : null;

                if (portionsName == null) {
                    portionsName = recipe.selectedPortions;
                }

                // Fills portionOptions from the recipe's selectable yields and returns the index
                // of the current portions, or -1 when none matches, in which case the spinner
                // keeps its default item.
                int portionIndex = ChoicePicker.pickIndex(getActivity(), recipe.selectableYields, portionsName, false, portionOptions);

                ArrayAdapter<ChoicePicker.Choice> portionAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, portionOptions);
                portionAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                // Must be set before setAdapter, which triggers the initial selection event.
                suppressPortionsEvent = true;
                binding.spinnerTwo.setAdapter(portionAdapter);
                if (portionIndex != -1) {
                    binding.spinnerTwo.setSelection(portionIndex);
                }
            }

            // A null or empty portion type hides its label rather than showing blank text.
            if ((recipe.portionType == null) || (recipe.portionType.length() == 0)) {
                binding.labelSix.setVisibility(View.GONE);
            } else {
                binding.labelSix.setText(recipe.portionType);
            }

            refreshIngredientList();

            // Only new plans with ingredients recalculate when the portions change; for edits, the
            // chosen portions are sent only on save.
            if (ingredients != null && !ingredients.isEmpty() && activeRecipe == null) {
                binding.spinnerTwo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        if (!suppressPortionsEvent) {
                            Analytics.getInstance().firstTimeClicked("portions");
                        } else {
                            suppressPortionsEvent = false;
                        }

                        // The value string of the chosen portion is compared with the stored
                        // portions and sent to the server.
                        String newPortionName = ((ChoicePicker.Choice) portionOptions.get(i)).value;
                        // Recalculates only when the choice differs from the stored portions.
                        // Those are recipe.selectedPortions, or recipe.portions as text when description
                        // is empty. Example: with description "4", choosing "4" sends no request.
                        if ((TextUtils.isEmpty(recipe.selectedPortions) && !TextUtils.equals(newPortionName, Integer.toString(recipe.portions))) ||
                                ((!TextUtils.isEmpty(recipe.selectedPortions) && !TextUtils.equals(newPortionName, recipe.selectedPortions)))) {
                            // Checkbox states are captured before the reload, because
                            // loadRecipeState replaces ingredients and the rows are rebuilt from
                            // the new list.
                            ArrayList existingIngredients = readIngredientRows();

                            // The recalculation runs as a background task behind the progress
                            // dialog; error and success handlers check isAdded so they do nothing
                            // on a fragment that has been removed.
                            FunctionTaskProgressDialogFragment.show(recalculateTask, new BackgroundAction() {
                                @Override
                                public void onError(Exception e) {
                                    if (((AddEditPlanningFragment) target).isAdded()) {
                                        ActivityHelper.showServerError(((AddEditPlanningFragment) target).getActivity(), e);
                                    }
                                }

                                @Override
                                public void execute() {
                                    // Make sure we have set the correct portion size.
                                    ServerModels.Recipe updatedData = server.setSelectedPortions(recipeId, newPortionName);
                                    recipeRepository.updateRecipe(updatedData);
                                }

                                @Override
                                public void onSuccess() {
                                    // After reloading, the old selections are copied back by index
                                    // up to the shorter of the two lists, so a recalculation that
                                    // changes the count keeps only the leading choices. The rows
                                    // are then redrawn, and a sync is requested even when the
                                    // fragment is no longer added.
                                    if (((AddEditPlanningFragment) target).isAdded()) {
                                        ((AddEditPlanningFragment) target).loadRecipeState();

                                        // Reselect the originally selected ingredients.
                                        for (int i = 0; i != ((AddEditPlanningFragment) target).ingredients.size() && i != existingIngredients.size(); ++i) {
                                            ((ServerModels.RecipeIngredient) ((AddEditPlanningFragment) target).ingredients.get(i)).isProbablyNeeded = ((SelectedIngredient) existingIngredients.get(i)).isSelected;
                                        }

                                        ((AddEditPlanningFragment) target).refreshIngredientList();
                                    }
                                    ((AddEditPlanningFragment) target).planningController.requestSync();
                                }
                            }, true);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }

                });
            }
        }

        // chipOne opens the calendar, and each other chip fills the occasion field with one fixed
        // hint.
        binding.chipOne.setOnClickListener(ThrottledClickListener.fromRunnable(() -> pickOccasionWithAd()));
        binding.chipThree.setOnClickListener(ThrottledClickListener.fromRunnable(() -> showFirstHint()));
        binding.chipSeven.setOnClickListener(ThrottledClickListener.fromRunnable(() -> showSecondHint()));
        binding.chipEight.setOnClickListener(ThrottledClickListener.fromRunnable(() -> showThirdHint()));
        binding.chipSix.setOnClickListener(ThrottledClickListener.fromRunnable(() -> showFourthHint()));
        binding.chipTwo.setOnClickListener(ThrottledClickListener.fromRunnable(() -> showFifthHint()));
        binding.chipFour.setOnClickListener(ThrottledClickListener.fromRunnable(() -> showSixthHint()));
        binding.chipFive.setOnClickListener(ThrottledClickListener.fromRunnable(() -> showSeventhHint()));

        // On a fresh start only, the fields are filled from the planned entry, so text restored
        // after recreation is not overwritten.
        if (savedInstanceState == null) {
            if (activeRecipe != null) {
                if (activeRecipe.occasion != null) {
                    binding.inputTwo.setText(activeRecipe.occasion);
                }
                if (activeRecipe.notes != null) {
                    binding.inputOne.setText(activeRecipe.notes);
                }
            }
        }

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        log.d("Destroying");

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.ok) {
            Analytics.getInstance().firstTimeClicked("ok");

            ActivityHelper.hideKeyboardForFragment(this);

            // This is null when the portions spinner has no adapter, as in the no-recipe case, and
            // then null portions are sent.
            final ChoicePicker.Choice selectedPortions = (ChoicePicker.Choice) binding.spinnerTwo.getSelectedItem();

            // The list id is 0 when the list spinner is hidden, meaning no list was chosen.
            final int listId = binding.spinnerOne.getVisibility() == View.GONE ? 0 : ((ServerModels.ItemList) binding.spinnerOne.getSelectedItem()).id;

            final String recipeName = binding.inputThree.getText().toString();
            final String occasion = binding.inputTwo.getText().toString();
            final String notes = binding.inputOne.getText().toString();

            // All view values are read here on the UI thread, before the background task starts.
            final List ingredientsToAdd = toSelectedIngredients();

            FunctionTaskProgressDialogFragment.show(saveTask, new BackgroundAction() {
                @Override
                public void onError(Exception e) {
                    FragmentActivity activity = ((AddEditPlanningFragment) target).getActivity();
                    if (activity != null) {
                        ActivityHelper.showServerError(activity, e);
                    }
                }

                @Override
                public void execute() {
                    // A recipe is created from the typed name, stored, and read back so that
                    // recipe.id is available for planRecipe.
                    if (recipe == null) {
                        ServerModels.Recipe newRecipe = server.addRecipe(title, null, recipeName, null, null, null, null, 0, null, null, null, null, null);
                        recipeRepository.insertRecipe(newRecipe);

                        // Load the version of the recipe that was stored in the repository.
                        recipe = recipeRepository.getRecipeEditData(newRecipe.id);
                    }

                    // A new plan sends the chosen rows; an edit first stores the portion choice on
                    // the recipe, then updates the planned entry without ingredients.
                    if (activeRecipe == null) {
                        server.planRecipe(recipe.id, selectedPortions == null ? null : selectedPortions.value, listId, ingredientsToAdd, occasion, notes);
                    } else {
                        server.setSelectedPortions(recipeId, selectedPortions == null ? null : selectedPortions.value);
                        server.editActiveRecipe(activeRecipe.id, selectedPortions == null ? null : selectedPortions.value, listId, occasion, notes);
                    }

                    // Blocks until synchronisation completes, so the calling screen sees the saved
                    // data once this one finishes.
                    planningController.waitForSynchronize();
                }

                @Override
                public void onSuccess() {
                    // Shows the interstitial and finishes with RESULT_OK only while resumed;
                    // otherwise the screen stays open.
                    if (((AddEditPlanningFragment) target).isResumed()) {
                        interstitialAd.show();

                        ((AddEditPlanningFragment) target).getActivity().setResult(Activity.RESULT_OK);
                        ((AddEditPlanningFragment) target).getActivity().finish();
                    }
                }
            }, true);

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        log.d("Save instance state");

        // Only new plans have rows worth saving; edits reload everything from the planned entry.
        if (activeRecipe == null) {
            savedInstanceState.putParcelableArrayList("ingredients", readIngredientRows());
        }
    }

    /**
     * Parcelable form of one checkbox row, holding the checked flag and text; it also serves as an
     * IngredientToAdd for planRecipe.
     */
    private static class SelectedIngredient extends ServerModels.IngredientToAdd implements Parcelable
    {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The write order must match createFromParcel: the boxed Boolean first, then the text.
            out.writeValue(isSelected);
            out.writeString(text);
        }

        public static final Parcelable.Creator<SelectedIngredient> CREATOR = new Parcelable.Creator<SelectedIngredient>() {
            public SelectedIngredient createFromParcel(Parcel in) {
                SelectedIngredient result = new SelectedIngredient();
                result.isSelected = (Boolean) in.readValue(Boolean.class.getClassLoader());
                result.text = in.readString();
                return result;
            }

            public SelectedIngredient[] newArray(int size) {
                return new SelectedIngredient[size];
            }
        };
    }
}
