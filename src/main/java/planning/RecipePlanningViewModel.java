/*
 * Backs the recipe planning screen. It turns the list of planned recipes into display rows and
 * exposes them, along with visibility flags, as LiveData. It sends one-shot UI requests (start an
 * activity, confirm a removal, show an ad, ask for a login, scroll) through PublishSubjects that
 * the screen subscribes to. The constructor subscribes to the active-recipe stream, the item store
 * and the premium status. Each recipe update rebuilds the rows on the single-thread scheduler and
 * hands the result back to the main thread. An intent extra can filter by an item id, which shows
 * the matching ingredient on each recipe and scrolls once to the first match.
 */
package planning;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import premium.billing.BillingHelper;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.ads.RewardedAdHelper;
import se.melroro.ads.InterstitialAdsLoader;
import se.melroro.common.backend.PlannedRecipe;
import se.melroro.common.backend.Configuration;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.backend.activerecipes.ShoppingListMapper;
import se.melroro.common.backend.items.datamodels.Item;
import se.melroro.common.backend.items.datamodels.Items;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging.Logger;
import se.melroro.common.misc.Releaser;
import se.melroro.recipeplanning.AddEditPlanningActivity;
import se.melroro.recipeview.RecipeViewActivity;

import app.ui.ActivityHelper;
import app.ui.DialogConfig;

import io.reactivex.rxjava3.subjects.Subject;

public class RecipePlanningViewModel extends AndroidViewModel {
    private static final Logger logger = new Logger("Melroro.RecipePlanningViewModel");

    private final Synchronizer synchronizer;
    private final Server server;
    private final Configuration configuration;
    private final BillingHelper billingHelper;
    private final ShoppingDatabase recipeStore;

    /**
     * Label arrays shared by all rows. Their order matches the case numbers 0 to 3 in
     * runCheckedAction and runUncheckedAction.
     */
    private final CharSequence [] checkedMenuLabels;
    private final CharSequence [] uncheckedMenuLabels;

    /**
     * Latest list from the active-recipe stream. It is null until the first emission, and
     * refreshRecipeList and updatePlanLimit then treat it as nothing to show.
     */
    private List activeRecipes;
    /**
     * Server id of the item whose ingredients are searched; 0 means no filter.
     */
    private int ingredientsItemId;
    /**
     * One-shot flag. applyIntent sets it and the next applyRecipeList clears it, so only the first
     * rebuild after an intent highlights rows and scrolls.
     */
    private boolean highlightIngredients;

    private final MutableLiveData<PlanningItem> recipeList = new MutableLiveData<>(new PlanningItem());
    private final MutableLiveData<Integer> recipeListVisibility = new MutableLiveData<>(View.GONE);
    private final MutableLiveData<Integer> emptyStateVisibility = new MutableLiveData<>(View.GONE);

    private final MutableLiveData<Integer> limitWarningVisibility = new MutableLiveData<>(View.GONE);

    private final MutableLiveData<String> headerText = new MutableLiveData<>();
    private final MutableLiveData<String> headerSubtitle = new MutableLiveData<>();
    private final MutableLiveData<Integer> headerVisibility = new MutableLiveData<>(View.GONE);

    /**
     * PublishSubjects deliver only to current subscribers, so an event emitted while the screen is
     * not subscribed is lost.
     */
    private final Subject startActivityEvent = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final Subject loginRequiredEvent = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final Subject removeConfirmEvent = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final Subject confirmEvent = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final Subject showAdEvent = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final Subject refreshEvent = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final Subject cookedEvent = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final Subject scrollToItemEvent = io.reactivex.rxjava3.subjects.PublishSubject.create();

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Reads ADS_UNIT_ID, which is declared below. This works because a static final String
     * constant is inlined at compile time.
     */
    private final RewardedAdHelper interstitialAd = new RewardedAdHelper(ADS_UNIT_ID);
    private static final String ADS_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    public RecipePlanningViewModel(MelroroApp application, Intent intent) {
        super(application);

        server = application.getServer();
        recipeStore = application.getShoppingDatabase();
        billingHelper = application.getAppComponent();
        configuration = application.getConfiguration();
        synchronizer = application.getSynchronizer();

        checkedMenuLabels = new CharSequence[] {
                getApplication().getString(R.string.recipe_action_mark_unplanned),
                getApplication().getString(R.string.recipe_action_cook_today),
                getApplication().getString(R.string.recipe_action_edit),
                getApplication().getString(R.string.action_remove)
        };

        uncheckedMenuLabels = new CharSequence[] {
                getApplication().getString(R.string.recipe_action_mark_purchased),
                getApplication().getString(R.string.recipe_action_cook_today),
                getApplication().getString(R.string.recipe_action_edit),
                getApplication().getString(R.string.action_remove)
        };

        // Runs before the subscriptions exist, so activeRecipes is still null and the refresh does
        // nothing here. The first list arrives through the subscription below.
        applyIntent(intent);

        // Each subscription is kept in disposables, which onCleared disposes. The callbacks may
        // arrive off the main thread, which is why the paths they reach use postValue or schedule
        // work onto the main thread.
        disposables.add(
                ShoppingListMapper.observeShoppingItems(synchronizer.getActiveRecipeCache().getObservable(), recipeStore)
                        .subscribe(recipes -> setRecipes((List) recipes)));

        disposables.add(
                synchronizer.getItemStore().getItemsPublisher().subscribe(items -> onItemsChanged((Items) items)));

        disposables.add(
                billingHelper.getStore().subscribe(isPremium -> onPlanLimitChanged((Boolean) isPremium)));
    }

    public void onNewIntent(Intent intent) {
        applyIntent(intent);
    }

    private void applyIntent(Intent intent) {
        if (intent != null) {
            // 0 is both the default for a missing extra and the value for no filter, so an intent
            // without the extra keeps the current filter and highlight state.
            int showIngredientsItemId = intent.getIntExtra("show_ingredients_for_item", 0);
            if (showIngredientsItemId != 0) {
                ingredientsItemId = showIngredientsItemId;
                highlightIngredients = true;
            }
        }

        refreshRecipeList();
    }

    /**
     * Unlike updatePlanLimit, this reads the cache's current list with blockingFirst instead of
     * the stored activeRecipes, so it works before the first emission. With a limit of 5 and 5
     * planned recipes it returns true.
     */
    private boolean hasReachedPlanLimit() {
        // a plan limit of 0 means that there is no plan limit
        if (billingHelper.isPremium()) {
            return false;
        } else {
            int planCountLimit = configuration.getMaxActiveRecipes();
            if (planCountLimit == 0)
                return false;

            List activeRecipes = (List) synchronizer.getActiveRecipeCache().getObservable().blockingFirst();
            return (activeRecipes.size() >= planCountLimit);
        }
    }

    /**
     * Runs on the single scheduler. The layout is an optional purchased header followed by the
     * purchased recipes, then a second header followed by the others, each group keeping the input
     * order. An empty input gives an empty group.
     */
    private void buildRecipeList(List activeRecipes) {
        PlanningItem group = new PlanningItem();

        int highlightId = -1;

        // With no recipes at all, the header LiveData values are left as they were.
        if (activeRecipes.size() != 0) {
            Item newItem = null;
            // The item is looked up on every rebuild, and onItemsChanged triggers a rebuild, so
            // changes to the item are reflected in the header.
            if (ingredientsItemId != 0) {
                newItem = (Item) synchronizer.getItemStore()
                        .findItemByServerId(ingredientsItemId)
                        .orElse(null);
            }

            if (newItem != null) {
                headerText.postValue(getApplication().getString(R.string.summary_filtered));
                headerSubtitle.postValue(newItem.text_local);
                headerVisibility.postValue(View.VISIBLE);
            } else {
                headerVisibility.postValue(View.GONE);
            }

            boolean hasPurchased = activeRecipes.stream().anyMatch(item -> isChecked((PlannedRecipe) item));
            if (hasPurchased) {
                HeaderItem header = new HeaderItem();
                header.title = getApplication().getString(R.string.tag_purchased);
                group.items.add(header);

                for (PlannedRecipe activeRecipe : (List<PlannedRecipe>)activeRecipes) {
                    if (activeRecipe.isPurchased) {
                        RecipeRow item = createRecipeItem(activeRecipe, newItem);
                        group.items.add(item);

                        if (highlightId == -1 && item.ingredientVisibility == View.VISIBLE) {
                            // This stores the row's index, the size after adding minus one:
                            // header at 0 and a matching row at 1 gives 1. Only the first
                            // matching row is recorded.
                            highlightId = group.items.size() - 1;
                        }
                    }
                }
            }

            boolean searchHeaderAdded = false;
            // The second header is added lazily before the first unpurchased recipe, so it is
            // absent when every recipe is purchased. Example: [A purchased, B not] gives header,
            // A, header, B; if only B matches the item, highlightId is 3.
            for (PlannedRecipe activeRecipe : (List<PlannedRecipe>)activeRecipes) {
                if (!activeRecipe.isPurchased) {
                    if (!searchHeaderAdded) {
                        HeaderItem header = new HeaderItem();
                        header.title = getApplication().getString(R.string.summary_matches);
                        group.items.add(header);
                        searchHeaderAdded = true;
                    }

                    RecipeRow item = createRecipeItem(activeRecipe, newItem);
                    group.items.add(item);

                    if (highlightId == -1 && item.ingredientVisibility == View.VISIBLE) {
                        highlightId = group.items.size() - 1;
                    }
                }
            }
        }

        final int finalHighlightId = highlightId;
        // The LiveData below are set with setValue, which must run on the main thread, so the
        // finished group is handed over there. The header values above use postValue for the same
        // reason.
        io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect(() -> applyRecipeList(group, finalHighlightId));
    }

    /**
     * Clears highlightIngredients even when no row matched, so no later rebuild scrolls until
     * another intent sets it.
     */
    private void applyRecipeList(PlanningItem group, int itemToHighlight) {
        recipeList.setValue(group);
        emptyStateVisibility.setValue(group.items.size() == 0 ? View.VISIBLE : View.GONE);
        recipeListVisibility.setValue(group.items.size() == 0 ? View.GONE : View.VISIBLE);

        if (highlightIngredients && itemToHighlight != -1) {
            scrollToItemEvent.onNext(itemToHighlight);
        }
        highlightIngredients = false;
    }

    private RecipeRow createRecipeItem(PlannedRecipe item, Item query) {
        RecipeRow row = new RecipeRow();
        row.activeRecipeId = item.id;
        row.title = item.title;

        // AtomicBoolean serves as a mutable holder, because the lambda below cannot assign a local
        // variable.
        AtomicBoolean wasMatchFound = new AtomicBoolean(false);

        // ingredient line is hidden unless a matching ingredient is found
        row.ingredientVisibility = View.GONE;

        // find ingredient that matches queried item (only if this was an ingredient search)
        if (query != null && item.parsedIngredients != null) {
            item.parsedIngredients.stream()
                    .filter(ingredient -> matchesItem(query, ingredient))
                    .findFirst()
                    .ifPresent(ingredient -> {
                        row.ingredientText = ingredient.text;
                        row.ingredientVisibility = View.VISIBLE;
                        // Copies the one-shot flag, so only rows built during the first rebuild
                        // after an intent are marked highlighted.
                        row.highlighted = highlightIngredients;
                        wasMatchFound.set(true);
                    });
        }

        // Cook time is shown only for purchased recipes without an ingredient match. Examples:
        // cookingTime 30 gives "30"; min 20 and max 40 give "20-40"; only max 40 gives "<40"; only
        // min 20 gives "20+".
        if (!wasMatchFound.get() && item.isPurchased) {
            // build cook time text
            if (item.cookingTime != 0 || item.cookTimeMax != 0 || item.cookTimeMin != 0) {
                String quantityText;
                if (item.cookingTime != 0) {
                    quantityText = Integer.toString(item.cookingTime);
                } else if (item.cookTimeMax != 0 && item.cookTimeMin != 0) {
                    quantityText = item.cookTimeMin + "-" + Integer.toString(item.cookTimeMax);
                } else if (item.cookTimeMax != 0) {
                    quantityText = "<" + item.cookTimeMax;
                } else {
                    quantityText = item.cookTimeMin + "+";
                }
                row.cookTimeText = String.format(getApplication().getString(R.string.you_have_quantity_in_storage), quantityText);
                row.cookTimeVisibility = View.VISIBLE;
            } else {
                // INVISIBLE rather than GONE keeps the line's space in the row layout.
                row.cookTimeVisibility = View.INVISIBLE;
            }
        } else {
            row.cookTimeVisibility = View.INVISIBLE;
        }

        if (!TextUtils.isEmpty(item.occasion)) {
            // An empty portions value falls back to the default template name string.
            String templateName = TextUtils.isEmpty(item.portions) ? getApplication().getString(R.string.template_name_default) : item.portions;
            row.plannedForText = String.format(getApplication().getString(R.string.planned_for_person), item.occasion, templateName);
            row.plannedForVisibility = View.VISIBLE;
        } else {
            row.plannedForVisibility = View.INVISIBLE;
        }

        if (!TextUtils.isEmpty(item.notes)) {
            row.note = item.notes;
            row.noteVisibility = View.VISIBLE;
        } else {
            row.noteVisibility = View.INVISIBLE;
        }

        row.imageUrl = item.imageUrl;

        // set action menu handlers
        row.onClick = () -> openRecipe(item);
        // Purchased rows get checkedMenuLabels and route to runUncheckedAction; the others get
        // uncheckedMenuLabels and route to runCheckedAction. Index 0 therefore calls markCooked
        // for purchased rows and markPurchased for the rest.
        if (item.isPurchased) {
            row.menuLabels = checkedMenuLabels;
            row.onMenuItemSelected = (result) -> onUncheckedMenuItem(item, (Integer) result);
        } else {
            row.menuLabels = uncheckedMenuLabels;
            row.onMenuItemSelected = (result) -> onCheckedMenuItem(item, (Integer) result);
        }

        return row;
    }

    private static boolean matchesItem(Item item, ServerModels.ActiveRecipeIngredient ingredient) {
        // intValue() unboxes itemId, so a null itemId throws NullPointerException inside the
        // stream in createRecipeItem.
        return ingredient.itemId.intValue() == item.id;
    }

    private void openAddEditPlanning(int recipeId) {
        Intent intent = new Intent(getApplication(), AddEditPlanningActivity.class);
        intent.putExtra(AddEditPlanningActivity.EXTRA_ACTIVE_RECIPE_ID, recipeId);
        startActivityEvent.onNext(intent);
    }

    /**
     * Every new list rebuilds the rows and re-evaluates the limit warning.
     */
    private void setRecipes(List shoppingItems) {
        activeRecipes = shoppingItems;

        refreshRecipeList();
        updatePlanLimit();
    }

    /**
     * A rebuild is needed only while a filter is active, because only then does the row content
     * depend on the item store.
     */
    private void onItemsChanged(Items items) {
        // items have changed - if showing ingredients for an item, refresh
        if (ingredientsItemId != 0) {
            refreshRecipeList();
        }
    }

    private void onPlanLimitChanged(Boolean isPremium) {
        // update limits display
        updatePlanLimit();
    }

    private static boolean isChecked(PlannedRecipe item) {
        return item.isPurchased;
    }

    private void onCheckedMenuItem(PlannedRecipe item, Integer result) {
        runCheckedAction(item.id, result);
    }

    private void onUncheckedMenuItem(PlannedRecipe item, Integer result) {
        runUncheckedAction(item.id, result);
    }

    private void openRecipe(PlannedRecipe item) {
        openRecipeDetails(item.recipeId);
    }

    /**
     * Opens the editor only when the ad flow reports true.
     */
    private void onEditConfirmed(int recipeId, Boolean result) {
        if (result)
            openAddEditPlanning(recipeId);
    }

    /**
     * The editor opens from the ad's callback, not directly, so editing waits for the ad flow to
     * finish.
     */
    private void showAdThenEdit(int activeRecipeId) {
        showAdBefore(interstitialAd,
                canClose -> onEditConfirmed(activeRecipeId, (Boolean) canClose));
    }

    private void deleteActiveRecipe(int recipeId) {
        logger.info("Deleting active recipe %d", recipeId);

        synchronizer.getActiveRecipeCache().deleteRecipe(recipeId);

        // After the delete, emits a request with reload set on refreshEvent.
        InterstitialAdsLoader.AdShowRequest request = new InterstitialAdsLoader.AdShowRequest();
        request.reload = true;
        refreshEvent.onNext(request);
    }

    /**
     * Needs the activity supplied by the screen, which is why it is called only from the Releaser
     * built in showAdBefore.
     */
    private static void showInterstitialAd(RewardedAdHelper ad, Releaser callback, FragmentActivity activity) {
        ad.showWithCallback(activity, callback);
    }

    public void onAdStateChanged(boolean hasAdsLeft) {
    }

    /**
     * Copies the field into a local so the task uses the list as it was when scheduled.
     * Schedulers.single runs tasks one at a time in order, so rebuilds never overlap.
     */
    private void refreshRecipeList() {
        List activeRecipes = this.activeRecipes;
        if (activeRecipes != null) {
            io.reactivex.rxjava3.schedulers.Schedulers.single().scheduleDirect(() -> buildRecipeList(activeRecipes));
        }
    }

    /**
     * Returns true when checkServerConnection gives no dialog parameters. Otherwise it emits those
     * parameters for the screen and returns false.
     */
    private boolean checkPermission() {
        @Nullable ActivityHelper.InfoDialogParams params = ActivityHelper.checkServerConnection(getApplication());
        if (params == null) {
            return true;
        } else {
            loginRequiredEvent.onNext(params);
            return false;
        }
    }

    /**
     * Used for rows not yet purchased. Indices outside 0 to 3 do nothing, and a null result throws
     * when the switch unboxes it.
     */
    private void runCheckedAction(int activeRecipeId, Integer result) {
        switch (result) {
            case 0: // mark as purchased
                markPurchased(activeRecipeId);
                break;
            case 1: // cook today
                cookToday(activeRecipeId);
                break;
            case 2: // edit
                requestEdit(activeRecipeId);
                break;
            case 3: // confirm remove
                confirmRemove(activeRecipeId, false);
                break;
        }
    }


    /**
     * Used for purchased rows. Remove passes unplanned as true here, which picks the other
     * confirmation message.
     */
    private void runUncheckedAction(int activeRecipeId, Integer result) {
        switch (result) {
            case 0: // mark as cooked
                markCooked(activeRecipeId);
                break;
            case 1: // cook today
                cookToday(activeRecipeId);
                break;
            case 2: // edit
                requestEdit(activeRecipeId);
                break;
            case 3: // confirm remove
                confirmRemove(activeRecipeId, true);
                break;
        }
    }

    /**
     * Needs a server connection first. Non-premium users who need a reward get the ad preloaded
     * and a confirmation whose positive action shows the ad before editing; everyone else goes
     * straight to the editor.
     */
    private void requestEdit(int activeRecipeId) {
        Analytics.getInstance().firstTimeClicked("edit");

        // edit requires login
        if (checkPermission()) {
            if (!billingHelper.isPremium() && interstitialAd.isRewardNeeded()) {
                interstitialAd.loadAd(getApplication());

                DialogConfig params = new DialogConfig();
                params.positiveAction = () -> showAdThenEdit(activeRecipeId);
                confirmEvent.onNext(params);
            } else {
                openAddEditPlanning(activeRecipeId);
            }
        }
    }

    private void openRecipeDetails(int recipeId) {
        Analytics.getInstance().firstTimeClicked("select_recipe");
        Analytics.getInstance().onScreenShown(Analytics.Screen.RecipeDetails);

        Intent intent = RecipeViewActivity.createViewIntent(getApplication(), recipeId);
        startActivityEvent.onNext(intent);
    }

    /**
     * Uses the stored activeRecipes, so no warning shows before the first emission. postValue lets
     * it run from any thread. Example: a limit of 3 and 3 recipes makes the warning VISIBLE.
     */
    private void updatePlanLimit() {
        boolean hasReachedPlanLimit = false;
        int planCountLimit;
        if (!billingHelper.isPremium() && (planCountLimit = configuration.getMaxActiveRecipes()) != 0
                && activeRecipes != null && activeRecipes.size() >= planCountLimit) {
            hasReachedPlanLimit = true;
        }
        limitWarningVisibility.postValue(hasReachedPlanLimit ? View.VISIBLE : View.GONE);
    }

    /**
     * With the id at 0, the rebuild finds no item, hides the header and shows no ingredient lines.
     */
    public void clearIngredientFilter() {
        ingredientsItemId = 0;
        refreshRecipeList();
    }

    // Actions

    public void cookToday(int activeRecipeId) {
        Analytics.getInstance().firstTimeClicked("cook_today");

        // The occasion is stored as text in the default locale's FULL date style, not as a date
        // value.
        String cookDate = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(new Date());
        synchronizer.getActiveRecipeCache().changeOccasion(activeRecipeId, cookDate);
    }

    public void markCooked(int activeRecipeId) {
        Analytics.getInstance().firstTimeClicked("cooked");

        // Only emits the planned recipe id on cookedEvent; nothing is changed here.
        cookedEvent.onNext(activeRecipeId);
    }

    /**
     * unplanned only chooses the message. The delete happens in okAction, after the user confirms.
     */
    public void confirmRemove(int activeRecipeId, boolean unplanned) {
        Analytics.getInstance().firstTimeClicked("remove");

        String message = unplanned ?
                getApplication().getString(R.string.recipe_del_from_l) :
                getApplication().getString(R.string.recipe_del_from_home);

        ActivityHelper.ConfirmDialogParams params = new ActivityHelper.ConfirmDialogParams();
        params.message = message;
        params.tag = "food_planning_remove";
        params.okAction = () -> deleteActiveRecipe(activeRecipeId);

        removeConfirmEvent.onNext(params);
    }

    private void markPurchased(int activeRecipeId) {
        Analytics.getInstance().firstTimeClicked("purchased");

        synchronizer.getActiveRecipeCache().purchaseRecipe(activeRecipeId);
    }

    private void showAdBefore(RewardedAdHelper controller, Releaser callback) {
        // The ViewModel holds no activity, so the ad display is wrapped in a Releaser that the
        // screen calls with one. The cast requires that argument to be a FragmentActivity.
        showAdEvent.onNext((Releaser) (activity) -> showInterstitialAd(controller, callback, (FragmentActivity) activity));
    }

    @Override
    protected void onCleared() {
        // Disposing stops the three subscriptions made in the constructor. The subjects themselves
        // are not completed.
        disposables.dispose();
    }

    public LiveData<String> getHeaderText() {
        return headerText;
    }
    public LiveData<Integer> getHeaderVisibility() { return headerVisibility; }

    public LiveData<String> getHeaderSubtitle() {
        return headerSubtitle;
    }

    public LiveData<Integer> getLimitWarningVisibility() {
        return limitWarningVisibility;
    }

    public LiveData<PlanningItem> getRecipeList() {
        return recipeList;
    }

    public LiveData<Integer> getEmptyStateVisibility() { return emptyStateVisibility; }

    public LiveData<Integer> getRecipeListVisibility() { return recipeListVisibility; }

    public Observable<Integer> getScrollToItemEvent() {
        return scrollToItemEvent;
    }

    public Observable<ActivityHelper.ConfirmDialogParams> getRemoveConfirmEvent() { return removeConfirmEvent; }

    public Observable<Integer> getCookedEvent() { return cookedEvent; }

    public Observable<InterstitialAdsLoader.AdShowRequest> getRefreshEvent() { return refreshEvent; }

    public Observable<DialogConfig> getConfirmEvent() {
        return confirmEvent;
    }

    public Observable<ActivityHelper.InfoDialogParams> getLoginRequiredEvent() {
        return loginRequiredEvent;
    }

    public Observable<Releaser> getShowAdEvent() {
        return showAdEvent;
    }

    public Observable<Intent> getStartActivityEvent() { return startActivityEvent; }

    /**
     * Goes through hasReachedPlanLimit, so it blocks until the cache yields its current list.
     */
    public boolean canAddRecipe() {
        return !hasReachedPlanLimit();
    }
}
