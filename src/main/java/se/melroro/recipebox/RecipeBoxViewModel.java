/*
 * Backs a recipe list screen with search, tag filtering, sorting and interleaved native ads.
 * Recipe summaries arrive from RecipeBoxStream. onRecipesUpdated turns each batch into list items,
 * and publishItems posts them to the main thread. The tag chips are then built on a single-thread
 * executor and posted back. Query, sort order, random seed and selected tags live in the
 * SavedStateHandle, and every change to them is pushed to the stream with updateQuery. One-time UI
 * actions (navigation, dialogs, scrolling, errors, reloads) travel through RxJava subjects the
 * view subscribes to, while renderable state is exposed as LiveData.
 */
package se.melroro.recipebox;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.view.View;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.google.android.gms.ads.nativead.NativeAd;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import se.melroro.MelroroApp;
import se.melroro.ads.RewardedAdHelper;
import se.melroro.ads.AdsInitializer;
import se.melroro.ads.NativeAdsLoader;
import se.melroro.billing.PremiumActivity;
import se.melroro.common.backend.Configuration;
import se.melroro.common.backend.RecipeSummary;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.activerecipes.ActiveRecipesSynchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;
import se.melroro.common.misc.StreamUtils;
import se.melroro.common.misc.StringUtils;
import se.melroro.recipeedit.RecipeEditActivity;
import se.melroro.recipeplanning.AddEditPlanningActivity;
import se.melroro.recipeview.RecipeViewActivity;

import io.reactivex.rxjava3.subjects.Subject;

import app.ui.ActivityHelper;
import app.ui.DialogConfig;
import app.ui.RangeFormat;

import premium.billing.BillingHelper;

/**
 * The Subject getters return the subjects themselves. They are PublishSubjects, so anything
 * emitted while the view is not subscribed is lost rather than replayed.
 */
public class RecipeBoxViewModel extends AndroidViewModel {
    private static final Logging.Logger LOG = new Logging.Logger("Larder.RecipeBoxViewModel");

    private final Server server;
    private final ShoppingDatabase localStore;
    private final ActiveRecipesSynchronizer activeRecipes;
    private final BillingHelper premiumStatus;
    private final Configuration configuration;
    private final NativeAdsLoader nativeAds;
    private final RecipeBoxStream repository;
    private final SavedStateHandle savedState;
    /**
     * Despite its name, this holds the tag chips built by buildTagItems, posted from the executor
     * thread.
     */
    private final MutableLiveData<List<TagItem>> recipes = new MutableLiveData<>();
    /**
     * Seeded with an empty group so publishItems, onAdLoaded and onScrollChanged can read
     * getValue().items without a null check before the first batch arrives.
     */
    private final MutableLiveData<RecipeGroup> items = new MutableLiveData<>(new RecipeGroup());
    private final MutableLiveData<CharSequence> emptyMessage;
    private final MutableLiveData<Integer> emptyStateVisibility;
    private final MutableLiveData<Integer> listVisibility;
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private final MutableLiveData<String> queryText;
    private final MutableLiveData<SortOrder> sorting;
    private final MutableLiveData<Boolean> relevanceSortVisible;
    /**
     * Carries adapter positions to scroll to. getScrollEvents re-delivers them on the main thread.
     */
    private final Subject scrollEvents = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final Subject tagDialogEvents = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final Subject fragmentEvents = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final Subject navigationEvents = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final Subject dialogEvents = io.reactivex.rxjava3.subjects.PublishSubject.create();
    /**
     * This subject and errorEvents and reloadEvents are also fed from the executor thread during
     * removal. Subscribers of the raw subjects receive those events on that thread.
     */
    private final Subject removeConfirmEvents = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final Subject errorEvents = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final Subject reloadEvents = io.reactivex.rxjava3.subjects.PublishSubject.create();
    /**
     * These mediators are derived values that are recomputed from items, recipes and queryText
     * through the sources added in the constructor.
     */
    private final MediatorLiveData<Integer> recipeListVisibility;
    private final MediatorLiveData<CharSequence> message;
    private final MediatorLiveData<Integer> itemsVisibility;

    /**
     * The sort order to restore when a search ends. Starting a search forces SortOrder.None, which
     * is relevance.
     */
    private SortOrder sortingBeforeSearch;

    // Seed used for random sorting
    private Long randomSeed;

    /**
     * Set by query, tag and sort changes. The next publishItems uses it to mark the group expanded
     * and scroll to the top, then clears it.
     */
    private boolean needsRefresh;

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The three recipe-menu labels. Their order must match itemId cases 0, 1 and 2 in
     * onRecipeMenuItemClick, because the menu reports the clicked index back as the itemId.
     */
    private final CharSequence[] menuItems;

    /**
     * Holds a recipe id, not a position. publishItems resolves it to a list index. It stays set
     * until a published list contains that recipe.
     */
    private OptionalInt pendingScrollPosition;

    /**
     * The order of selection matters: the index in this list becomes TagCount.selectedIndex and
     * fixes chip order. It is mutated on the main thread, so background work gets a copy.
     */
    private List selectedTags = new ArrayList();

    /**
     * A single thread, so removals and tag builds run one at a time. It is shut down in onCleared.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Stored by onScrollChanged so loadAd only requests ads near what is on screen.
     */
    private int lastVisiblePosition;
    private int firstVisiblePosition;
    /**
     * Stays 0 until the first onScrollChanged sets it to the number of visible rows. While it is
     * 0, buildItems places only the ad before the third recipe.
     */
    private int adInterval;
    private RewardedAdHelper interstitialAds = new RewardedAdHelper("ca-app-pub-0000000000000000/0000000000");

    /**
     * Saved state wins over defaults. The stored preference only seeds the sort order when nothing
     * was saved, and the intent is only read when no query was saved, so recreating the screen
     * does not reapply a search intent over the user's edits.
     */
    public RecipeBoxViewModel(MelroroApp app, Intent intent, SavedStateHandle handle) {
        super(app);

        server = app.getServer();
        localStore = app.getSession();
        activeRecipes = app.getExecutor().getActiveRecipeCache();
        premiumStatus = app.getAppComponent();
        configuration = app.getConfiguration();
        nativeAds = AdsInitializer.getInstance().getNativeAds();

        savedState = handle;

        pendingScrollPosition = OptionalInt.empty();

        queryText = handle.getLiveData("mQueryText");
        // SortOrder.valueOf throws IllegalArgumentException if the stored preference string is not
        // an enum constant name.
        sorting = handle.getLiveData("mSorting", SortOrder.valueOf(getApplication().getSharedPreferences("Melroro.se", Context.MODE_PRIVATE)
                .getString("recipe_box_sorting", SortOrder.Newest.toString())));
        relevanceSortVisible = handle.getLiveData("mRelevanceSortOptionVisibility", false);
        // Captured before handleIntent may switch the sort order to None, so clearing a search
        // from the intent restores the user's order.
        sortingBeforeSearch = sorting.getValue();

        if (handle.contains("mRandomSeed")) {
            randomSeed = handle.get("mRandomSeed");
        } else {
            // The seed stays 0 until setSorting(Random) picks a time-based seed.
            randomSeed = 0L;
        }

        if (handle.contains("mSelectedTags")) {
            selectedTags = handle.get("mSelectedTags");
        }

        menuItems = new CharSequence[]{
                getApplication().getString(2131952165),
                getApplication().getString(2131952164),
                getApplication().getString(2131952166)
        };

        // A search or deep-link intent may set the query and force relevance sorting.
        if (queryText.getValue() == null) {
            handleIntent(intent);
        }

        // Guarantees a non-null query. onQueryTextChanged calls equals on this value, and the
        // repository is built from it below.
        if (queryText.getValue() == null) {
            queryText.setValue("");
        }

        emptyMessage = new MutableLiveData<>("");
        emptyStateVisibility = new MutableLiveData<>(View.GONE);
        listVisibility = new MutableLiveData<>(View.GONE);

        message = new MediatorLiveData<>();
        // The header message depends on the query and on tag selection. Rebuilt tag chips are the
        // signal that selectedTags may have changed.
        message.addSource(queryText, this::onQueryChanged);
        message.addSource(recipes, this::onRecipesChanged);

        itemsVisibility = new MediatorLiveData<>();
        itemsVisibility.addSource(items, this::updateEmptyVisibility);

        recipeListVisibility = new MediatorLiveData<>();
        recipeListVisibility.setValue(View.GONE);
        // The recipe list is shown only when both the list items and the tag chips are non-empty,
        // so either source must trigger a recheck.
        recipeListVisibility.addSource(items, this::onItemsChanged);
        recipeListVisibility.addSource(recipes, this::onRecipesListChanged);

        // Receives the initial query, sort, seed and tags. Later changes reach it only through
        // updateQuery or reload.
        repository = new RecipeBoxStream(queryText.getValue(), sorting.getValue(), randomSeed, selectedTags, app.getExecutor(), app.getSession(), app.getApplicationContext());

        // onRecipesUpdated builds items on the thread the stream emits on, then hops to the main
        // thread to publish them.
        disposables.add(repository.getStream().subscribe(this::onRecipesUpdated));

        if (nativeAds != null) {
            // The loader's bus emits untyped events, so each one is cast to AdReadyEvent.
            disposables.add(nativeAds.getEventBus().subscribe(event -> onAdLoaded((NativeAdsLoader.AdReadyEvent) event)));
        }
    }

    private void onRecipesChanged(List list) {
        updateMessage();
    }

    /**
     * Hides the list container when the published group has no rows, including ad rows.
     */
    private void updateEmptyVisibility(RecipeGroup recipeGroup) {
        itemsVisibility.setValue(recipeGroup.items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void onItemsChanged(RecipeGroup recipeGroup) {
        updateRecipeListVisibility();
    }

    private void onRecipesListChanged(List list) {
        updateRecipeListVisibility();
    }

    public LiveData<Integer> getRecipeListVisibility() {
        return recipeListVisibility;
    }

    public LiveData<CharSequence> getMessage() {
        return message;
    }

    public LiveData<Integer> getItemsVisibility() {
        return itemsVisibility;
    }

    /**
     * Replaces the placeholder whose slot matches the ready ad with a new item sized to the ad's
     * content. Large needs media, medium needs a body, and anything else falls back to small. For
     * example, a LargeAdItem at slot 1 whose ad has a body but no image or video becomes a
     * MediumAdItem. Items for other slots, and non-ad items, are returned as they are.
     */
    private ListItem withLoadedAd(NativeAdsLoader.AdReadyEvent adLoadedEvent, ListItem listItem) {
        if (listItem instanceof NativeAdItem) {
            NativeAdItem nativeAdItem = (NativeAdItem) listItem;
            if (nativeAdItem.position == adLoadedEvent.slotIndex) {
                ListItem adItem;
                if (listItem instanceof SmallAdItem) {
                    adItem = new SmallAdItem((SmallAdItem) listItem);
                } else if (listItem instanceof MediumAdItem) {
                    if (hasAdBody(adLoadedEvent.ad)) {
                        adItem = new MediumAdItem(nativeAdItem);
                    } else {
                        adItem = new SmallAdItem(nativeAdItem);
                    }
                } else if (listItem instanceof LargeAdItem) {
                    if (isAdWithMedia(adLoadedEvent.ad)) {
                        adItem = new LargeAdItem(nativeAdItem);
                    } else if (hasAdBody(adLoadedEvent.ad)) {
                        adItem = new MediumAdItem(nativeAdItem);
                    } else {
                        adItem = new SmallAdItem(nativeAdItem);
                    }
                } else {
                    // A NativeAdItem of any other subtype is left untouched and keeps no ad.
                    return listItem;
                }

                ((NativeAdItem) adItem).nativeAd = adLoadedEvent.ad;

                return adItem;
            }
        }

        return listItem;
    }

    /**
     * Finds the first RecipeItem with the id. If there is none, pendingScrollPosition stays set,
     * so a later publish can still scroll to it.
     */
    private void scrollToRecipeIfPresent(List<ListItem> listItems, int recipeId) {
        OptionalInt index = StreamUtils.findFirstIndex(listItems, item -> isRecipeWithId(recipeId, (ListItem) item));
        index.ifPresent(this::scrollToPosition);
    }

    private void updateTags(List recipes) {
        buildTagItems(recipes, selectedTags);
    }

    /**
     * Runs on the main thread, because it uses setValue. The group expands after a filter or sort
     * change, or when the previous list was empty.
     */
    private void publishItems(List<ListItem> listItems, List<RecipeSummary> recipeSummaries) {
        RecipeGroup group = new RecipeGroup(listItems);
        group.expanded = needsRefresh || items.getValue().items.isEmpty();

        items.setValue(group);

        // hasQuery ignores tags. With only tags selected and no results, the first message is
        // shown, rendered from HTML with the package name filled in.
        if (recipeSummaries.isEmpty()) {
            if (!hasQuery()) {
                emptyMessage.setValue(Html.fromHtml(getApplication().getString(2131952460, getApplication().getPackageName())));
            } else {
                emptyMessage.setValue(getApplication().getString(2131952464));
            }

            emptyStateVisibility.setValue(View.VISIBLE);
            listVisibility.setValue(View.GONE);
        } else {
            emptyStateVisibility.setValue(View.GONE);
            listVisibility.setValue(View.VISIBLE);
        }

        if (needsRefresh) {
            needsRefresh = false;
            // A query, sort or tag change scrolls back to the top once, on the first batch that
            // follows it.
            scrollEvents.onNext(0);
        }

        // Runs after the top scroll, so a pending recipe position overrides it.
        pendingScrollPosition.ifPresent(targetRecipeId -> scrollToRecipeIfPresent(listItems, targetRecipeId));

        // A copy, because toggleTag may change selectedTags on the main thread while the delayed
        // task runs on the executor.
        List tagsSnapshot = new ArrayList(selectedTags);
        // After onCleared the executor rejects new tasks, so no tag rebuild is scheduled.
        if (!executor.isShutdown())
            executor.schedule(() -> buildTagItems(recipeSummaries, tagsSnapshot), 50, TimeUnit.MILLISECONDS);
    }

    private static boolean isRecipeWithId(int recipeId, ListItem listItem) {
        return listItem instanceof RecipeItem && ((RecipeItem) listItem).recipeId == recipeId;
    }

    /**
     * itemId is the index into menuItems: 0 plans, 1 edits, 2 asks before removing.
     */
    private void onRecipeMenuItemClick(int recipeId, int itemId) {
        switch (itemId) {
            case 0: { // Plan
                Analytics.getInstance().firstTimeClicked("plan");

                // Short-circuits, so the limit check and its blocking read only happen when the
                // server is reachable.
                if (checkServerConnection() && checkRecipeLimit()) {
                    Analytics.getInstance().onScreenShown(Analytics.Screen.AddEditPlanning);

                    Intent planIntent = new Intent(getApplication(), AddEditPlanningActivity.class);
                    planIntent.putExtra(AddEditPlanningActivity.EXTRA_RECIPE_ID, recipeId);

                    navigationEvents.onNext(planIntent);
                }
                break;
            }
            case 1: { // Edit
                Analytics.getInstance().firstTimeClicked("edit");

                if (checkServerConnection()) {
                    Analytics.getInstance().onScreenShown(Analytics.Screen.EditRecipe);

                    Intent editIntent = new Intent(getApplication(), RecipeEditActivity.class);
                    editIntent.putExtra(RecipeEditActivity.EXTRA_RECIPE_ID, recipeId);

                    navigationEvents.onNext(editIntent);
                }
                break;
            }
            case 2: { // Remove
                Analytics.getInstance().firstTimeClicked("remove");

                ActivityHelper.ConfirmDialogParams params = new ActivityHelper.ConfirmDialogParams();
                params.message = getApplication().getString(2131952466);
                params.tag = "recipebox_remove";
                // OK in the dialog starts the normal server-first removal on the executor.
                params.okAction = () -> onRemoveRecipeConfirmed(recipeId);

                removeConfirmEvents.onNext(params);
                break;
            }
        }
    }

    /**
     * Clearing it first stops later publishes from scrolling to the same recipe again.
     */
    private void scrollToPosition(Integer index) {
        pendingScrollPosition = OptionalInt.empty();
        scrollEvents.onNext(index);
    }

    /**
     * Both the rows and the tag chips must be present and non-empty. Either one null or empty
     * hides the list.
     */
    private void updateRecipeListVisibility() {
        boolean isVisible = items.getValue() != null && !items.getValue().items.isEmpty() &&
                recipes.getValue() != null && !recipes.getValue().isEmpty();

        recipeListVisibility.setValue(isVisible ? View.VISIBLE : View.GONE);
    }

    private void retryRemoveRecipe(int recipeId) {
        forceRemoveRecipeAsync(recipeId);
    }

    /**
     * Picks between two header strings, depending on whether a query or any tag is active.
     */
    private void updateMessage() {
        if (!hasFilter()) {
            message.setValue(getApplication().getString(2131952456));
        } else {
            message.setValue(getApplication().getString(2131952457));
        }
    }

    /**
     * Runs on the executor. The server copy is deleted before the local one, so a server failure
     * leaves the local recipe in place. A 409 status shows a confirm dialog whose OK calls
     * forceRemoveRecipeAsync, which clears the active-recipe entry first and retries. Every other
     * failure goes to errorEvents.
     */
    private void removeRecipeFromServer(int recipeId) {
        try {
            server.deleteRecipe(recipeId);
            localStore.deleteRecipe(recipeId);
            repository.reload();

            // postValue, because this runs off the main thread.
            loading.postValue(false);

            reloadEvents.onNext(true);
        } catch (Exception e) {
            loading.postValue(false);

            if (e instanceof Server.ServerException) {
                Server.ServerException serverException = (Server.ServerException) e;
                if (serverException.hasStatusCode() && serverException.getStatusCode() == 409) {
                    ActivityHelper.ConfirmDialogParams params = new ActivityHelper.ConfirmDialogParams();
                    params.message = getApplication().getString(2131952458);
                    params.tag = "recipebox_remove_conflict";
                    params.okAction = () -> retryRemoveRecipe(recipeId);

                    removeConfirmEvents.onNext(params);

                    return;
                }
            }

            postError(e);
        }
    }

    /**
     * Counts how many recipes in the batch carry each tag, then orders the chips. Selected tags
     * come first, in selection order. Next come up to 8 unselected tags that appear in the tag
     * history, in history order. The rest follow alphabetically. A tag that every recipe carries
     * is dropped unless it is selected. For example, with recipes {soup, quick} and {soup} and
     * nothing selected, soup (count 2 of 2) is hidden and quick is shown.
     */
    private void buildTagItems(List recipes, List selectedTags) {
        List<String> mostUsedTags = TagHistoryManager.getInstance().getTags();

        Map<String, TagCount> tagCounts = new HashMap<>();

        for (Object recipeObj : recipes) {
            RecipeSummary recipe = (RecipeSummary) recipeObj;
            if (recipe.tags != null) {
                for (String tag : recipe.tags) {
                    TagCount counter = tagCounts.get(tag);
                    if (counter == null) {
                        counter = new TagCount();
                        counter.name = tag;

                        // Both indexes are -1 when the tag is absent from the list. isSelected and
                        // hasSortIndex rely on that sentinel.
                        counter.selectedIndex = selectedTags.indexOf(tag);
                        counter.sortIndex = mostUsedTags.indexOf(tag);

                        tagCounts.put(tag, counter);
                    }

                    counter.count++;
                }
            }
        }

        // Built once, so the three passes below see the same TagCount objects, which makes the
        // identity check in isNotSelected work.
        List<TagCount> listModels = tagCounts.values()
                .stream()
                .filter(tag -> isTagVisible(recipes, tag))
                .collect(Collectors.toList());

        // Sort selected: Keep order of selection
        List<TagCount> resultModels = listModels.stream()
                .filter(TagCount::isSelected)
                .sorted(Comparator.comparingInt(TagCount::getSelectedIndex))
                .collect(Collectors.toList());

        // Up to 8 unselected tags from the tag history, in history order
        listModels.stream()
                .filter(RecipeBoxViewModel::isSuggestedTag)
                .sorted(Comparator.comparingInt(TagCount::getSortKey))
                .limit(8)
                .forEach(resultModels::add);

        // Sort the rest: Alphabetically
        listModels.stream()
                .filter(tag -> isNotSelected(resultModels, tag))
                .sorted(Comparator.comparing(TagCount::getName))
                .forEach(resultModels::add);

        List<TagItem> resultItems = resultModels.stream().map(this::toTagItem).collect(Collectors.toList());

        // postValue, because this runs on the executor thread.
        this.recipes.postValue(resultItems);
    }

    /**
     * Runs on the executor. If the recipe has an active-recipe entry, that entry is deleted on the
     * server and removed from the cache before the recipe itself. A 409 here gets no special
     * dialog and goes straight to errorEvents.
     */
    private void removeRecipeLocallyAsync(int recipeId) {
        try {
            Optional<Integer> plannedRecipeId = activeRecipes.findRecipeId(recipeId);
            plannedRecipeId.ifPresent(server::deleteActiveRecipe);
            plannedRecipeId.ifPresent(activeRecipes::removeRecipe);

            server.deleteRecipe(recipeId);
            localStore.deleteRecipe(recipeId);
            repository.reload();

            loading.postValue(false);

            reloadEvents.onNext(true);
        } catch (Exception e) {
            loading.postValue(false);

            postError(e);
        }
    }

    /**
     * Returns true when there is no ad, or when the ad has a main image or video content.
     */
    private boolean isAdWithMedia(NativeAd nativeAd) {
        return nativeAd == null || nativeAd.getMediaContent().getMainImage() != null || (nativeAd.getMediaContent().hasVideoContent() );
    }

    private void showPremiumLimit() {
        Analytics.getInstance().premiumShown(Analytics.PremiumSource.LimitMessage);

        Intent intent = new Intent(getApplication(), PremiumActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        navigationEvents.onNext(intent);
    }

    /**
     * Returns true when there is no ad, or when its body text is non-empty.
     */
    private boolean hasAdBody(NativeAd nativeAd) {
        return nativeAd == null || !StringUtils.isNullOrEmpty(nativeAd.getBody());
    }

    /**
     * Asks the loader for an ad only for slots that are still empty. Slots that already hold an ad
     * are skipped.
     */
    private void requestAdIfNeeded(ListItem item) {
        if (item instanceof NativeAdItem) {
            NativeAdItem adItem = (NativeAdItem) item;

            if (adItem.nativeAd == null) {
                LOG.debug("Requesting ad %d", adItem.position);
                nativeAds.requestAd(adItem.position);
            }
        }
    }

    /**
     * The layout depends on the slot number. Slots 1, 5, 9 and so on are large when the ad has
     * media. Slots 3, 7, 11 and so on are medium when it has a body. All other slots are small.
     * For example, slot 5 without media fails the large test, and since (5-3)%4 is 2 it becomes
     * small. Slot 0 is always small, because Java's % keeps the sign of -1 and -3.
     */
    private NativeAdItem createAdItem(int adPosition, NativeAd nativeAd) {
        NativeAdItem adItem;
        if ((adPosition - 1) % 4 == 0 && isAdWithMedia(nativeAd)) {
            adItem = new LargeAdItem();
        } else if ((adPosition - 3) % 4 == 0 && hasAdBody(nativeAd)) {
            adItem = new MediumAdItem();
        } else {
            adItem = new SmallAdItem();
        }

        adItem.position = adPosition;
        adItem.nativeAd = nativeAd;

        return adItem;
    }

    private void toggleTagAfterAd(String tag) {
        toggleTag(tag);
    }

    /**
     * For non-premium users, an ad goes before the recipe at index 2 and then every adInterval
     * recipes. With adInterval 5, ads go before recipes 2, 7, 12 and so on. An ad is inserted only
     * if the loader already holds one. Otherwise the slot is skipped and adPosition is not
     * advanced, so the next slot reuses that number.
     */
    private List buildItems(List recipes) {
        List listItems = new ArrayList<>();

        for (int i = 0, adPosition = 0; i < recipes.size(); ++i) {
            RecipeSummary recipe = (RecipeSummary) recipes.get(i);

            if (!premiumStatus.isPremium() && (i == 2 || adInterval != 0 && i > 2 && ((i - 2) % adInterval) == 0)) {
                NativeAd nativeAd = loadAd(adPosition, listItems.size());

                if (nativeAd != null) {
                    NativeAdItem adItem = createAdItem(adPosition, nativeAd);
                    listItems.add(adItem);

                    adPosition++;
                }
            }

            RecipeItem item = new RecipeItem();
            item.recipeId = recipe.recipeId;
            item.title = recipe.title;
            item.subtitle = recipe.source;

            int min = recipe.cookTime;
            int max = recipe.originalCookTime;
            int unit = recipe.originalCookTimeSpanLower;

            // All three zero means no time info, so the details line stays empty instead of
            // showing a formatted range.
            if (min == 0 && max == 0 && unit == 0) {
                item.details = "";
            } else {
                String details = RangeFormat.formatRange(getApplication(), min, max, unit);
                item.details = details;
            }

            // Only premium users see when a recipe was last cooked, and only for times in the
            // past.
            if (premiumStatus.isPremium() && recipe.lastCookedAt != null && recipe.lastCookedAt.isBefore(DateTime.now())) {
                Duration duration = new Duration(recipe.lastCookedAt, DateTime.now());
                // Integer division. For example, 13 days gives 1 week and the single-week string,
                // while 3 days gives 0 weeks and the days string with 3.
                int weeks = (int) duration.getStandardDays() / 7;

                if (weeks < 50) {
                    if (weeks == 0) {
                        item.notes = getApplication().getString(2131952597, (int) duration.getStandardDays());
                    } else if (weeks == 1) {
                        item.notes = getApplication().getString(2131952066);
                    } else {
                        item.notes = getApplication().getString(2131952614, weeks);
                    }

                    // notesVisibility carries the visibility of the notes line, and
                    // ratingVisibility below carries the visibility of the rating.
                    item.notesVisibility = View.VISIBLE;
                } else {
                    // INVISIBLE rather than GONE, so rows keep the same height whether or not
                    // notes are shown.
                    item.notesVisibility = View.INVISIBLE;
                }
            } else {
                item.notesVisibility = View.INVISIBLE;
            }
            item.rating = recipe.rating;
            item.ratingVisibility = item.rating != 0 ? View.VISIBLE : View.INVISIBLE;
            item.imageUrl = recipe.imageUrl;

            item.labels = menuItems;
            item.onClick = () -> openRecipeFromList(recipe);
            // The menu reports the clicked label index, which onRecipeMenuItemClick reads as its
            // itemId.
            item.callbacks = (index) -> onRecipeMenuClick(recipe, index);

            listItems.add(item);
        }

        return listItems;
    }

    /**
     * The tag is toggled only from the callback passed to the ad helper's show.
     */
    private void showAdThenToggleTag(String tag, androidx.fragment.app.FragmentActivity fm) {
        interstitialAds.show(fm, () -> { toggleTagAfterAd(tag); });
    }

    /**
     * Prepends a localized resource string to the tag name to form the search query.
     */
    private String withTagPrefix(String query) {
        return getApplication().getString(2131952386) + query;
    }

    /**
     * The ViewModel keeps no activity reference. It emits a Releaser, and the view invokes it with
     * its activity so the ad can be shown.
     */
    private void showTagAdThenToggle(String tag) {
        fragmentEvents.onNext((Releaser) (fm) -> showAdThenToggleTag(tag, (androidx.fragment.app.FragmentActivity) fm));
    }

    private void postError(Exception e) {
        ActivityHelper.ServerErrorParams params = new ActivityHelper.ServerErrorParams();
        params.error = e;
        errorEvents.onNext(params);
    }

    /**
     * Builds a new list and a new RecipeGroup, rather than changing the current one, so the
     * LiveData observers see a changed value.
     */
    private void onAdLoaded(NativeAdsLoader.AdReadyEvent adLoadedEvent) {
        LOG.debug("Received ad %d", adLoadedEvent.slotIndex);

        List<ListItem> updatedListItems = items.getValue().items
                .stream()
                .map((o) -> withLoadedAd(adLoadedEvent, o))
                .collect(Collectors.toList());

        items.setValue(new RecipeGroup(updatedListItems));
    }

    private void onRecipesUpdated(List recipes) {
        LOG.debug("OnRecipesUpdated: %d recipes", recipes.size());

        List<ListItem> listItems = buildItems(recipes);

        // publishItems uses setValue, so it has to run on the main thread.
        io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect(() -> publishItems(listItems, recipes));
    }

    private void openRecipe(int recipeId) {
        Analytics.getInstance().firstTimeClicked("select");
        Analytics.getInstance().onScreenShown(Analytics.Screen.RecipeDetails);

        Intent intent = RecipeViewActivity.createViewIntent(getApplication(), recipeId);
        navigationEvents.onNext(intent);
    }

    /**
     * Called from the dialog's OK action. setValue means the caller must be on the main thread,
     * while the network work itself moves to the executor.
     */
    private void removeRecipeAsync(int recipeId) {
        loading.setValue(true);

        executor.execute(() -> removeRecipeFromServer(recipeId));
    }

    /**
     * Returns whatever ad the loader already has for the slot. A request is sent only when the
     * list index lies within adInterval of the visible window. For example, with rows 10 to 14
     * visible and adInterval 5, indexes 5 to 19 qualify.
     */
    private NativeAd loadAd(int position, int index) {
        if (nativeAds != null) {
            NativeAd nativeAd = nativeAds.getAd(position);

            if (nativeAd == null && (index >= (firstVisiblePosition - adInterval) && index <= (lastVisiblePosition + adInterval))) {
                LOG.debug("Requesting ad %d", position);

                nativeAds.requestAd(position);
            }

            return nativeAd;
        } else {
            return null;
        }
    }

    /**
     * Same threading as removeRecipeAsync, but the entry point clears any active-recipe entry
     * before deleting.
     */
    private void forceRemoveRecipeAsync(int recipeId) {
        loading.setValue(true);

        executor.execute(() -> removeRecipeLocallyAsync(recipeId));
    }

    /**
     * A limit of 0 means unlimited. blockingFirst blocks the calling thread until the
     * active-recipe observable emits its first list.
     */
    private boolean checkRecipeLimit() {
        if (!premiumStatus.isPremium()) {
            int activeRecipesLimit = configuration.getMaxActiveRecipes();
            int numberOfRecipes = 0;

            if (activeRecipesLimit != 0) {
                numberOfRecipes = ((List) activeRecipes.getObservable().blockingFirst()).size();
            }

            if (activeRecipesLimit != 0 && numberOfRecipes >= activeRecipesLimit) {
                ActivityHelper.InfoDialogParams params = new ActivityHelper.InfoDialogParams();
                params.message = getApplication().getString(2131951647);
                params.otherTitle = getApplication().getString(2131952490);
                // Upgrading is offered as the dialog's secondary action.
                params.otherAction = this::showPremiumLimit;
                params.tag = "active_recipe_limit_reached";

                dialogEvents.onNext(params);

                return false;
            }
        }

        return true;
    }

    private boolean checkServerConnection() {
        // Both credentials and a live network are required. Otherwise a dialog is shown and the
        // action is refused.
        if (!server.hasCredentials() || !server.isNetworkConnected()) {
            ActivityHelper.InfoDialogParams params = new ActivityHelper.InfoDialogParams();
            params.message = getApplication().getString(2131952234);
            params.tag = "must_have_server_connection";

            dialogEvents.onNext(params);

            return false;
        }

        return true;
    }

    private void onTagClicked(String tag) {
        LOG.debug("Tag '%s' clicked", tag);

        // Non-premium users may be shown an interstitial ad before the tag is toggled
        if (premiumStatus.isPremium() || !interstitialAds.isRewardNeeded()) {
            toggleTag(tag);
        } else {
            // Starts loading the interstitial while the user reads the dialog. Only the positive
            // action goes on to show the ad and toggle the tag.
            interstitialAds.loadAd(getApplication());

            DialogConfig dialogConfig = new DialogConfig();
            dialogConfig.positiveAction = () -> showTagAdThenToggle(tag);

            tagDialogEvents.onNext(dialogConfig);
        }
    }

    /**
     * Adds the tag if absent, removes it if present. A copy goes into saved state so later
     * in-place changes to selectedTags do not alter the saved value.
     */
    private void toggleTag(String tag) {
        if (selectedTags.contains(tag)) {
            selectedTags.remove(tag);
        } else {
            selectedTags.add(tag);
        }
        savedState.set("mSelectedTags", new ArrayList(selectedTags));

        // Every toggle, on or off, is recorded in the tag history that buildTagItems uses for
        // suggestions.
        TagHistoryManager.getInstance().addTag(tag);

        needsRefresh = true;

        repository.updateQuery(queryText.getValue(), sorting.getValue(), randomSeed, selectedTags);
    }

    /**
     * A search intent uses its query as-is. A view intent with a path like
     * /search-by-tag/main/course becomes the tag "main course". It contains a space, so it is
     * wrapped in quotes before the tag prefix is added. Both cases switch to relevance sorting.
     * The repository is not updated here, so callers other than the constructor must call
     * updateQuery, as onNewIntentHandled does.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                queryText.setValue(intent.getStringExtra(SearchManager.QUERY));

                relevanceSortVisible.setValue(true);
                sorting.setValue(SortOrder.None);
            } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri data = intent.getData();
                // intent.getData() is dereferenced without a null check, so view intents are
                // expected to carry a URI.
                String path = data.getPath();
                String deepLink = "/search-by-tag";
                if (path.startsWith(deepLink + "/")) {
                    // Skip the prefix and the slash following it
                    String tagName = path.substring(deepLink.length() + 1);
                    // Nested path segments become one multi-word tag.
                    tagName = tagName.replace('/', ' ');
                    if (tagName.indexOf(' ') != -1) {
                        tagName = "\"" + tagName + "\"";
                    }

                    queryText.setValue(withTagPrefix(tagName));

                    relevanceSortVisible.setValue(true);
                    sorting.setValue(SortOrder.None);
                }
            }
        }
    }

    private boolean hasQuery() {
        return queryText.getValue() != null && !queryText.getValue().isEmpty();
    }

    private boolean hasSelectedTags() {
        return !selectedTags.isEmpty();
    }

    private boolean hasFilter() {
        return hasQuery() || hasSelectedTags();
    }

    private void onRemoveRecipeConfirmed(int recipeId) {
        removeRecipeAsync(recipeId);
    }

    /**
     * Unlike the constructor, this path overwrites the current query and then re-queries the
     * repository.
     */
    public void onNewIntentHandled(Intent intent) {
        handleIntent(intent);
        repository.updateQuery(queryText.getValue(), sorting.getValue(), randomSeed, selectedTags);
    }

    public void refreshRecipes() {
        repository.reload();
    }

    public LiveData<CharSequence> getEmptyMessage() {
        return emptyMessage;
    }

    public LiveData<Integer> getEmptyStateVisibility() {
        return emptyStateVisibility;
    }

    /**
     * hasQuery is checked before the new text is stored, so it reports the previous query. Going
     * from empty to non-empty saves the current sort order and switches to None. Going from
     * non-empty to empty while on None restores it. For example, on Newest, typing "soup" saves
     * Newest and shows relevance. Clearing it returns to Newest and hides the relevance option.
     */
    public void onQueryTextChanged(String queryText) {
        queryText = queryText.trim();

        // Trimmed text is compared, so added or removed surrounding spaces cause no re-query.
        if (!this.queryText.getValue().equals(queryText)) {
            if (!hasQuery()) {
                sortingBeforeSearch = sorting.getValue();

                if (sorting.getValue() != SortOrder.None) {
                    relevanceSortVisible.setValue(true);
                    sorting.setValue(SortOrder.None);
                }
            } else if ((queryText == null || queryText.length() == 0) && sorting.getValue() == SortOrder.None) {
                relevanceSortVisible.setValue(false);
                sorting.setValue(sortingBeforeSearch);
            }

            this.queryText.setValue(queryText);

            needsRefresh = true;

            repository.updateQuery(queryText, sorting.getValue(), randomSeed, selectedTags);
        }
    }

    public LiveData<RecipeGroup> getItems() {
        return items;
    }

    public LiveData<Integer> getListVisibility() {
        return listVisibility;
    }

    public LiveData<String> getQuery() {
        return queryText;
    }

    public LiveData<Boolean> getRelevanceSortVisible() {
        return relevanceSortVisible;
    }

    /**
     * Disposing stops stream and ad callbacks. Shutdown lets queued tasks finish but rejects new
     * ones, which is why publishItems checks isShutdown before scheduling.
     */
    @Override
    protected void onCleared() {
        disposables.dispose();
        executor.shutdown();

        if (nativeAds != null) {
            nativeAds.clearSlots();
        }
    }

    public Observable<Integer> getScrollEvents() {
        return scrollEvents.observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Clears the query and the tags together. Sorting is restored only when it is still None, so
     * an order the user picked during the search is kept.
     */
    public void clearSearch() {
        queryText.setValue("");

        selectedTags.clear();
        savedState.set("mSelectedTags", new ArrayList(selectedTags));

        relevanceSortVisible.setValue(false);

        if (sorting.getValue() == SortOrder.None) {
            sorting.setValue(sortingBeforeSearch);
        }

        repository.updateQuery("", sorting.getValue(), randomSeed, selectedTags);
    }

    public Observable<ActivityHelper.ConfirmDialogParams> getRemoveConfirmEvents() {
        return removeConfirmEvents;
    }

    /**
     * Picking Random always applies a fresh time-based seed, even when Random is already active,
     * which reshuffles the list. Any other order that is already active is ignored. A real change
     * is saved to shared preferences, so it becomes the default for the next new screen.
     */
    public void setSorting(SortOrder sorting) {
        if (sorting != SortOrder.Random && sorting == this.sorting.getValue()) {
            return;
        }

        if (sorting == SortOrder.Random) {
            randomSeed = DateTime.now().getMillis();
            savedState.set("mRandomSeed", randomSeed);
        }

        if (sorting != this.sorting.getValue()) {
            SharedPreferences preferences = getApplication().getSharedPreferences("Melroro.se", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("recipe_box_sorting", sorting.toString());
            editor.apply();

            this.sorting.setValue(sorting);

            // Re-picking Random changes only the seed, so it does not set needsRefresh or scroll
            // back to the top.
            needsRefresh = true;
        }

        repository.updateQuery(queryText.getValue(), this.sorting.getValue(), randomSeed, selectedTags);

        reloadEvents.onNext(true);
    }

    public Observable<DialogConfig> getTagDialogEvents() {
        return tagDialogEvents;
    }

    /**
     * Applies only to non-premium users with no query or tags. On the first call with more than
     * one visible row and more than 3 items, it fixes adInterval to the visible count and inserts
     * any ads already loaded. For example, rows 0 to 4 visible and 23 items give visibleItems 5,
     * adCount (23-3)/5 = 4 and target indexes 8, 14, 20 and 26.
     */
    public void onScrollChanged(int firstVisiblePosition, int lastVisiblePosition) {
        if (!premiumStatus.isPremium() && !hasFilter()) {
            int visibleItems = (lastVisiblePosition - firstVisiblePosition) + 1;
            if (adInterval == 0 && visibleItems > 1 && items.getValue().items.size() > 3) {
                int adCount = (items.getValue().items.size() - 3) / visibleItems;
                List<ListItem> listItems = new ArrayList<>(items.getValue().items);
                // Slot numbers start at 1 here. Slot 0 is the one buildItems puts before the third
                // recipe.
                for (int i = 1; i != (adCount + 1); ++i) {
                    int index = ((visibleItems + 1) * i) + 2;
                    NativeAd nativeAd = loadAd(i, index);
                    if (nativeAd != null) {
                        ListItem adItem = createAdItem(i, nativeAd);
                        LOG.debug("Inserting ad %d of type %s at %d", i, adItem.type, index);

                        listItems.add(index, adItem);
                    }
                }

                items.setValue(new RecipeGroup(listItems));
                // Set after the inserts, so this block runs once per ViewModel. buildItems uses
                // the stored value for every later batch.
                adInterval = visibleItems;
            }

            this.firstVisiblePosition = firstVisiblePosition;
            this.lastVisiblePosition = lastVisiblePosition;

            AtomicBoolean isBehindShown = new AtomicBoolean(false);
            // Requests ads for empty slots in a window that starts adInterval rows above the first
            // visible row and spans 3 times adInterval rows. For example, first row 10 with
            // adInterval 5 covers items 5 to 19.
            items.getValue().items.stream()
                    .skip(Math.max(0, this.firstVisiblePosition - adInterval))
                    .limit(adInterval * 3)
                    .forEach(this::requestAdIfNeeded);
        }
    }

    public Observable<ActivityHelper.InfoDialogParams> getDialogEvents() {
        return dialogEvents;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public Observable<Boolean> getReloadEvents() {
        return reloadEvents;
    }

    public Observable<Releaser> getFragmentEvents() {
        return fragmentEvents;
    }

    public Observable<ActivityHelper.ServerErrorParams> getErrorEvents() {
        return errorEvents;
    }

    public LiveData<SortOrder> getSorting() {
        return sorting;
    }

    public Observable<Intent> getNavigationEvents() {
        return navigationEvents;
    }

    /**
     * Safe to store the id after reload: publishItems is posted to the main thread, so it runs
     * after this method returns and sees the id.
     */
    public void setPendingScrollPosition(int id) {
        repository.reload();
        pendingScrollPosition = OptionalInt.of(id);
    }

    public LiveData<List<TagItem>> getRecipes() {
        return recipes;
    }

    /**
     * A tag carried by every recipe in the batch cannot narrow the list, so it is hidden unless it
     * is already selected.
     */
    private static boolean isTagVisible(List objects, TagCount tag) {
        return tag.isSelected() || tag.count != objects.size();
    }

    /**
     * A suggestion is a tag that is not selected but does appear in the tag history.
     */
    private static boolean isSuggestedTag(TagCount tag) {
        return !tag.isSelected() && tag.hasSortIndex();
    }

    /**
     * contains uses identity here, because TagCount does not override equals, so only the exact
     * objects already added count.
     */
    private static boolean isNotSelected(List<TagCount> resultModels, TagCount tag) {
        return !resultModels.contains(tag);
    }

    /**
     * Per-tag counter for one buildTagItems call. An index of -1 means not selected, or not in the
     * history.
     */
    private static class TagCount {
        public String name;
        public int count;
        public int selectedIndex;
        public int sortIndex;

        /**
         * Maps a missing history index to the largest int, so such tags would sort last.
         */
        public int getSortKey() {
            return sortIndex == -1 ? Integer.MAX_VALUE : sortIndex;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public String getName() {
            return name;
        }

        public boolean hasSortIndex() { return sortIndex != -1; }

        public boolean isSelected() {
            return selectedIndex != -1;
        }
    }

    private void onTagItemClick(TagCount tagCount) {
        onTagClicked(tagCount.name);
    }

    /**
     * The chip's click goes through onTagClicked, so the ad gate applies to chip taps too.
     */
    private TagItem toTagItem(TagCount tagCount) {
        return new TagItem(tagCount.name, tagCount.name, tagCount.isSelected(), () -> onTagItemClick(tagCount));
    }

    private void openRecipeFromList(RecipeSummary recipe) {
        openRecipe(recipe.recipeId);
    }

    private void onRecipeMenuClick(RecipeSummary recipe, Integer id) {
        onRecipeMenuItemClick(recipe.recipeId, id);
    }

    /**
     * The message depends only on whether any filter is active, so the new query value itself is
     * not used.
     */
    private void onQueryChanged(String query) {
        updateMessage();
    }
}
