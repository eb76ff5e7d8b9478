/*
 * Turns item emissions from an ItemsStream into a RowList of header and item rows for a shopping
 * visit, and publishes that list and its loading state through LiveData. The constructor stores
 * its collaborators, starts the Wi-Fi scanner and calls load(), which picks the sort order and
 * subscribes to the stream; each emission goes through onItemsUpdated and buildItemModel and then
 * either replaces the shown list or only sets itemsChanged until refresh() runs. User actions on
 * rows (check, uncheck, edit, remove, pick a match) first restyle or drop the row in a new
 * RowList, then call the item store or emit on one of four subjects that the UI consumes. Checking
 * an item also records a visit entry and later adds Wi-Fi networks and a location fix to it.
 */
package app.listitem;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.View;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import premium.billing.BillingHelper;
import app.itemedit.EditItemRequest;
import app.itemedit.EditItemResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.ads.RewardedAdHelper;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.ServerModels.ItemCheckedReason;
import se.melroro.common.backend.ServerModels.ItemListSortOrder;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.backend.items.datamodels.Item;
import se.melroro.common.backend.items.ItemsStream;
import se.melroro.common.backend.items.ItemsSynchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.LocationSource;
import se.melroro.common.misc.ElapsedClock;
import se.melroro.common.misc.FlowUtils;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Maybe;
import se.melroro.common.misc.Releaser;
import se.melroro.common.misc.StepCounter;
import se.melroro.common.misc.TimeoutZip;
import se.melroro.common.misc.WifiScanReceiver;
import se.melroro.common.misc.WifiScanner;
import se.melroro.recipeplanning.RecipePlanningActivity;

import app.ui.ActivityHelper;
import app.ui.DialogConfig;

public class VisitViewModel extends AndroidViewModel {

    private static final Logging.Logger LOG = new Logging.Logger("Melroro.VisitViewModel");

    /**
     * Set true when a newer emission differs from the list on screen while no direct replacement
     * is allowed; refresh() sets it back to false.
     */
    private final MutableLiveData<Boolean> itemsChanged = new MutableLiveData<>();
    /**
     * Holds View.VISIBLE or View.GONE; while VISIBLE, onItemsUpdated shows only an emission built
     * with the current sortOrder.
     */
    private final MutableLiveData<Integer> spinnerVisibility = new MutableLiveData<>();
    private final MutableLiveData<Integer> listVisibility = new MutableLiveData<>();
    /**
     * Every edit builds a new RowList and sets it here rather than changing the current one, so
     * observers always receive a new value.
     */
    private final MutableLiveData<RowList> items = new MutableLiveData<>();

    /**
     * Holds the item stream subscription so that onCleared can dispose it.
     */
    private final io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();

    // List page / sync data model
    private final Analytics itemOps;
    private final Vibrator vibrator;
    private final Synchronizer session;
    private final ItemsSynchronizer itemStore;
    private final Server server;

    private final LocationSource locationSource;
    private final ElapsedClock clock;
    private final SharedPreferences preferences;
    private final BillingHelper premium;
    private final io.reactivex.rxjava3.core.Scheduler scheduler;

    // helpers for retrieving data
    private final StepCounter locationProvider;
    private final WifiScanner networkProvider;

    // current sorting manager
    private ItemsStream itemsLoader;

    /**
     * While true, each emission replaces the shown list; while false, it only updates
     * itemsChanged. load(), startManualSort(), clearManualSort() and onManualSortDone() switch it.
     */
    private boolean manualSortActive;
    private final int listId;
    /**
     * Starts from the request, but load() may replace it with Grouped or Store; each emission's
     * own sortOrder is compared against it.
     */
    private ItemListSortOrder sortOrder;
    private final int listType;
    private final String title;

    // settings
    private String visitCheckMethod;
    private final RewardedAdHelper adCache = new RewardedAdHelper("ca-app-pub-0000000000000000/0000000000");

    /**
     * Carries DialogConfig values for the ad prompt; the getters expose these subjects as typed
     * Observables.
     */
    private final io.reactivex.rxjava3.subjects.Subject activityEvents = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final io.reactivex.rxjava3.subjects.Subject fragmentEvents = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final io.reactivex.rxjava3.subjects.Subject navigationEvents = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final io.reactivex.rxjava3.subjects.Subject intentEvents = io.reactivex.rxjava3.subjects.PublishSubject.create();

    /**
     * Six sort labels for premium users; sortLabelsStore holds the same labels minus the
     * oldest-first entry, and buildItemModel chooses between them.
     */
    private final CharSequence[] sortLabelsAll;
    private final CharSequence[] sortLabelsStore;

    /**
     * Latest model built from the stream, kept even when it is not shown, so refresh() can show
     * it.
     */
    private RowList lastItems;

    public VisitViewModel(
            MelroroApp app,
            ItemListRequest request,
            Analytics itemOps,
            Vibrator vibrator,
            WifiScanner networkProvider,
            StepCounter locationProvider,
            LocationSource locationSource,
            io.reactivex.rxjava3.core.Scheduler scheduler,
            SharedPreferences preferences,
            BillingHelper premium) {
        // Vibrator is the only collaborator not passed through requireNonNull; checkItem checks it
        // for null before use.
        super(app);

        this.itemOps = Objects.requireNonNull(itemOps);
        this.vibrator = vibrator;
        this.networkProvider = Objects.requireNonNull(networkProvider);
        this.locationProvider = Objects.requireNonNull(locationProvider);
        session = Objects.requireNonNull(app.getSynchronizer());
        itemStore = Objects.requireNonNull(app.getSynchronizer().getItemStore());
        server = Objects.requireNonNull(app.getServer());
        this.locationSource = Objects.requireNonNull(locationSource);
        clock = Objects.requireNonNull(app.getClock());
        this.scheduler = Objects.requireNonNull(scheduler);
        this.preferences = Objects.requireNonNull(preferences);
        this.premium = Objects.requireNonNull(premium);

        sortLabelsAll = new CharSequence[] {
                getApplication().getString(R.string.sort_manual),
                getApplication().getString(R.string.sort_products_first),
                getApplication().getString(R.string.sort_category),
                getApplication().getString(R.string.sort_alphabetical),
                getApplication().getString(R.string.sort_oldest_first),
                getApplication().getString(R.string.sort_added),
        };

        sortLabelsStore = new CharSequence[]{
                getApplication().getString(R.string.sort_manual),
                getApplication().getString(R.string.sort_products_first),
                getApplication().getString(R.string.sort_category),
                getApplication().getString(R.string.sort_alphabetical),
                getApplication().getString(R.string.sort_added),
        };

        // set up list info
        listId = request.listId;
        sortOrder = request.sortOrder;
        listType = request.page;

        // Falls back to the generic all-items label when the request has no query.
        title = request.query != null ? request.query : getApplication().getString(R.string.nav_all);

        // setup the model
        items.setValue(new RowList());
        listVisibility.setValue(View.GONE);
        spinnerVisibility.setValue(View.GONE);
        itemsChanged.setValue(false);

        // Started here and stopped in onCleared; getNetworks() relies on this scanner while the
        // view model lives.
        networkProvider.start();

        // Must run last, since load() reads listType, sortOrder, server and itemStore set above.
        load();
    }

    /**
     * Copies only the local id and local text; buildItemModel and styleItemRow fill in the rest of
     * the row.
     */
    private ListItem toEntry(Item item) {
        ListItem entry = new ListItem();
        entry.id = item.id_local;
        entry.note = item.text_local;
        return entry;
    }

    /**
     * Makes one pass over the sorted entries. Unchecked items are appended in stream order with
     * optional headers, while checked items are gathered and ordered separately, then appended
     * after a purchased header. The result holds only rows, never the source entries.
     */
    private RowList buildItemModel(ItemsStream.ItemsEmission items) {
        RowList model = new RowList();

        List<ItemsStream.SortedEntry> checked = new ArrayList<>();

        String prevCategory = null;
        int categoryColor = 1;
        boolean unknownStoreHeaderAdded = false;
        boolean knownStoreHeaderAdded = false;

        // build the item list itself
        for (ItemsStream.SortedEntry entry : (List<ItemsStream.SortedEntry>) items.items) {
            if (!entry.item.isChecked_local) {
                // In Store order each of the two headers is added at most once, just before the
                // first entry of its kind, so the layout depends on the stream already grouping
                // entries that are not manually sorted apart from manually sorted ones.
                if (sortOrder == ItemListSortOrder.Store) {
                    if (!entry.manuallySorted && !unknownStoreHeaderAdded) {
                        HeaderItem header = new HeaderItem();
                        header.headerText = getApplication().getString(R.string.shopping_location_this_shop);
                        model.rows.add(header);
                        unknownStoreHeaderAdded = true;
                    } else if (entry.manuallySorted && !knownStoreHeaderAdded) {
                        HeaderItem header = new HeaderItem();
                        header.headerText = getApplication().getString(R.string.shopping_location_other_shops);
                        model.rows.add(header);
                        knownStoreHeaderAdded = true;
                    }
                }

                ListItem itemEntry = toEntry(entry.item);

                itemEntry.subtitle = ActivityHelper.highlightMatch(getApplication(), entry.item.text_local, entry.item.knownItemText);
                // Sets the title from the highlighted subtitle and wires the click actions; the
                // color, picker and badge fields set below then override its defaults.
                styleItemRow(itemEntry, false, entry.item.id_local, entry.item.id);

                // group items by category
                if (isGroupedOrder()) {
                    String category = entry.item.placeCategory;

                    // alternate color depending on category
                    if (category == null || category.length() == 0 || !category.equals(prevCategory)) {
                        categoryColor = (categoryColor + 1 ) % 2;
                    }

                    // Color 1 picks the first of the two alternating color resources and 0 picks
                    // the second.
                    itemEntry.position = getApplication().getColor(categoryColor == 1 ? 2131099817 : 2131099818);
                    prevCategory = category;
                } else {
                    itemEntry.position = getApplication().getColor(2131100481);
                }

                itemEntry.checked = false;
                // The permanent marker is shown only for permanent items.
                itemEntry.quantity = entry.item.isPermanent_local ? View.VISIBLE : View.GONE;
                itemEntry.categoryId = View.VISIBLE;
                itemEntry.options = premium.isPremium() ? sortLabelsAll : sortLabelsStore;

                // The recipe badge and its tap action appear only for premium users, for
                // non-permanent items with at least one active recipe.
                if (!entry.item.isPermanent_local && entry.item.activeRecipeIds != null && entry.item.activeRecipeIds.size() != 0 && premium.isPremium()) {
                    itemEntry.highlighted = true;
                    itemEntry.amount = View.VISIBLE;
                    itemEntry.checkAction = () -> openRecipesFor(entry);
                } else {
                    itemEntry.amount = View.GONE;
                }

                // A match picker appears only in grouped orders, for an item with no chosen match
                // and a non-empty list of possible matches.
                if ((entry.item.matchingItem_local == null || entry.item.matchingItem_local.length() == 0) &&
                        entry.item.possibleMatches != null &&
                        entry.item.possibleMatches.size() != 0 &&
                        isGroupedOrder()) {
                    itemEntry.selectedIndex = 0;
                    // Index 0 holds the "?" placeholder, so selectedIndex 0 starts the picker on
                    // it; the capacity leaves room for that extra slot.
                    itemEntry.tags = new ArrayList<>(entry.item.possibleMatches.size() + 1);
                    itemEntry.tags.add("?");
                    itemEntry.tags.addAll(entry.item.possibleMatches);
                    itemEntry.rightIcon = (object) -> applyPossibleMatch(entry, (String) object);
                } else {
                    itemEntry.selectedIndex = View.GONE;
                }

                // strikethrough and colorIndex keep the permanence flag and the row color, so
                // styleItemRow can restore them when a checked row is unchecked again.
                itemEntry.strikethrough = entry.item.isPermanent_local;
                itemEntry.colorIndex = itemEntry.position;

                model.rows.add(itemEntry);
            } else {
                // sort items by latest => earliest
                int i = 0;
                while (i != checked.size()) {
                    boolean greaterAfterStart = entry.item.checkedAfterStart > checked.get(i).item.checkedAfterStart && checked.get(i).item.checkedAfterStart != Integer.MIN_VALUE;
                    boolean sameAfterStartNotEarlier = entry.item.checkedAfterStart == checked.get(i).item.checkedAfterStart && entry.item.checkedAt_local >= checked.get(i).item.checkedAt_local;
                    boolean noStartAgainstStarted = entry.item.checkedAfterStart == Integer.MIN_VALUE && checked.get(i).item.checkedAfterStart != Integer.MIN_VALUE;
                    if (greaterAfterStart || sameAfterStartNotEarlier || noStartAgainstStarted) {
                        break;
                    }
                    i++;
                }
                // No break means the new entry sorts after every collected one.
                if (i == checked.size()) {
                    checked.add(entry);
                } else {
                    checked.add(i, entry);
                }
            }
        }

        // Adds the purchased header only when at least one item is checked.
        if (checked.size() != 0) {
            HeaderItem pickedHeader = new HeaderItem();
            pickedHeader.headerText = getApplication().getString(R.string.shopping_overview_purchased);
            model.rows.add(pickedHeader);

            for (int i = 0; i != checked.size(); i++) {
                ItemsStream.SortedEntry entry = checked.get(i);

                ListItem itemEntry = toEntry(entry.item);
                styleItemRow(itemEntry, true, entry.item.id_local, entry.item.id);

                // reuse the laid out content at the bottom
                itemEntry.subtitle = itemEntry.title;

                model.rows.add(itemEntry);
            }
        }

        return model;
    }

    private void checkItem(long id_local, int position, boolean check, ItemCheckedReason reason) {
        // Records which action happened for analytics before touching any state.
        if (check) {
            itemOps.firstTimeClicked("item_checked");
        } else {
            itemOps.firstTimeClicked("item_unchecked");
        }

        RowList entry = new RowList();
        // Only the row with this id is restyled, as a copy; headers and other rows pass through
        // unchanged.
        entry.rows = items.getValue().rows.stream().map(item -> updateCheckedRow(id_local, check, position, item)).collect(Collectors.toList());

        items.setValue(entry);

        // let the user know if we performed an action
        if (vibrator != null && preferences.getBoolean("check_vibration_enabled", true)) {
            vibrator.vibrate(100);
        }

        // record the check in the item store
        long timestamp = clock.elapsedMillis();
        int steps = locationProvider.getStepCount();
        itemStore.addVisitItem(id_local, check, reason, timestamp, listType, steps);

        // add geolocation
        if (check) {
            // Only checks get location data: a network scan and a location stream are zipped with
            // a 10 second limit. A value updates the record, an error is logged, and completion
            // without a value logs that nothing was found.
            TimeoutZip.zipWithTimeout(getNetworks().toObservable(), locationSource.observe(), 10, TimeUnit.SECONDS, scheduler).subscribe(
                    (val) -> updateLocation(id_local, check, timestamp, position, (FlowUtils.Pair2<Maybe<List<ServerModels.Net>>, Maybe<Location>>) val),
                    (e) -> logLocationError(position, (Throwable) e),
                    () -> logNoLocation(position));
        }
    }

    /**
     * Store and Grouped both count as grouped, which turns on category colors and the match
     * picker.
     */
    private boolean isGroupedOrder() {
        return sortOrder == ItemListSortOrder.Store || sortOrder == ItemListSortOrder.Grouped;
    }

    /**
     * The view model holds no Activity, so the Intent goes out on intentEvents for the UI to
     * start.
     */
    private void openRecipes(int id_local) {
        Analytics.getInstance().firstTimeClicked("item_recipes");

        Intent intent = new Intent(getApplication(), RecipePlanningActivity.class);
        intent.putExtra("show_ingredients_for_item", id_local);

        intentEvents.onNext(intent);
    }

    private void openRecipesFor(ItemsStream.SortedEntry entry) {
        openRecipes(entry.item.id);
    }

    private void applyPossibleMatch(ItemsStream.SortedEntry entry, String match) {
        selectPossibleMatch(entry.item.id_local, match);
    }

    /**
     * Wraps the ad display in a Releaser on fragmentEvents; the subscriber supplies a
     * fragment-side object that is cast to FragmentActivity before the ad helper gets it.
     */
    private void runWhenVisible(Runnable action) {
        fragmentEvents.onNext((Releaser) (fragment) -> showAd(action, (androidx.fragment.app.FragmentActivity) fragment));
    }

    private void showAd(Runnable action, androidx.fragment.app.FragmentActivity activity) {
        adCache.show(activity, action);
    }

    /**
     * Chooses the first display mode. Untyped lists (type 0) keep the requested order and show at
     * once. Offline typed lists use Grouped order and show at once. Online typed lists use Store
     * order and show a spinner until a matching emission arrives.
     */
    private void load() {
        // just load all items in manual sort mode - checked items will still be at the bottom
        if (listType == 0) {
            manualSortActive = true;
            listVisibility.setValue(View.VISIBLE);
            spinnerVisibility.setValue(View.GONE);

        } else if (!server.isNetworkConnected()) {
            sortOrder = ItemListSortOrder.Grouped;
            manualSortActive = true;

            listVisibility.setValue(View.VISIBLE);
            spinnerVisibility.setValue(View.GONE);
        } else {
            sortOrder = ItemListSortOrder.Store;

            listVisibility.setValue(View.GONE);
            spinnerVisibility.setValue(View.VISIBLE);
        }

        // The stream is created after sortOrder is settled, so its emissions carry the order that
        // onItemsUpdated compares against.
        itemsLoader = new ItemsStream(listId, false, sortOrder, listType, itemStore);

        disposables.add(itemsLoader.getObservable()
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((items) -> onItemsUpdated((ItemsStream.ItemsEmission) items)));

        // leave manual sort mode on the next main loop pass
        io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect(this::clearManualSort);
    }

    private void clearManualSort(){
        // only auto-sort at startup
        manualSortActive = false;
    }

    public LiveData<RowList> getItems() {
        return items;
    }

    public int getListId() {
        return listId;
    }

    public io.reactivex.rxjava3.core.Single getNetworks() {
        // Maps each scan result to a list of ServerModels.Net through toNets.
        return networkProvider.scan().map(networks -> toNets((List) networks));
    }

    /**
     * Returns the row unchanged unless it is the edited item. It returns null when the item was
     * deleted or moved to another list, and otherwise returns a copy with title and subtitle
     * rebuilt from the edit result.
     */
    private ListRow applyMatchResult(EditItemResult match, ListRow row) {
        if (row.type != ListRow.RowType.ItemEntry) {
            return row;
        }

        ListItem entry = (ListItem) row;
        if (entry.id != match.itemId) {
            return row;
        } else if (match.deleted || match.listId != listId) {
            // null removes the row from the list
            return null;
        }

        ListItem newRow = new ListItem(entry);
        newRow.title = newRow.subtitle = ActivityHelper.highlightMatch(getApplication(), match.text, match.displayText);

        return newRow;
    }

    /**
     * Returns a copy with the picker hidden for the matching item, so the new RowList holds a new
     * row object.
     */
    private static ListRow hidePossibleMatches(long itemId, ListRow row) {
        if (row.type != ListRow.RowType.ItemEntry) {
            return row;
        } else if (((ListItem) row).id != itemId) {
            return row;
        }

        ListItem newRow = new ListItem(((ListItem) row));
        newRow.selectedIndex = View.GONE;
        return newRow;
    }

    /**
     * Returns null for the matching item row so that the caller's nonNull filter drops it.
     */
    private static ListRow removeItemRow(long itemId, ListRow row) {
        if (row.type != ListRow.RowType.ItemEntry) {
            return row;
        } else if (((ListItem) row).id != itemId) {
            return row;
        }

        return null;
    }

    public LiveData<Integer> getSpinnerVisibility() { return spinnerVisibility; }

    public LiveData<Integer> getListVisibility() { return listVisibility; }

    public io.reactivex.rxjava3.core.Observable<EditItemRequest> getNavigationEvents() { return navigationEvents; }

    public io.reactivex.rxjava3.core.Observable<DialogConfig> getActivityEvents() { return activityEvents; }

    public io.reactivex.rxjava3.core.Observable<Releaser> getFragmentEvents() { return fragmentEvents; }

    public int getListType() {
        return listType;
    }

    public ItemListSortOrder getSortOrder() { return sortOrder; }

    private void uncheckItem(long id_local, int position) {
        // Reason Unknown never meets the ad condition in checkItemOrShowAd, so this always reaches
        // checkItem.
        checkItemOrShowAd(id_local, position, false, ItemCheckedReason.Unknown);
    }

    private void uncheckItemDelayed(long id_local, int position) {
        checkItemOrShowAd(id_local, position, false, ItemCheckedReason.Unknown);
    }

    private void takeItem(long id_local, int position) {
        // Reason Taken never meets the ad condition in checkItemOrShowAd, so this always reaches
        // checkItem.
        checkItemOrShowAd(id_local, position, true, ItemCheckedReason.Taken);
    }

    private void takeItemDelayed(long id_local, int position) {
        checkItemOrShowAd(id_local, position, true, ItemCheckedReason.Taken);
    }

    private static void logLocationError(int position, Throwable t) {
        // Used when the zipped location stream fails.
        LOG.error(t, "Not updating item %d: Neither networks nor location found: ", position);
    }

    private static void logNoLocation(int position) {
        // Used when the zipped stream completes without producing a value.
        LOG.info("Not updating item %d: Neither networks nor location found", position);
    }

    private void checkItemDirect(long id_local, int position, boolean check, ItemCheckedReason reason) {
        checkItem(id_local, position, check, reason);
    }

    private void checkItemAfterAd(long id_local, int position, boolean check, ItemCheckedReason reason) {
        // Defers the check until the UI supplies a fragment and the ad helper runs the action.
        runWhenVisible(() -> checkItemDirect(id_local, position, check, reason));
    }

    private void handleAction(long id_local, int position, Integer action) {
        handleItemAction(action, id_local, position);
    }

    public io.reactivex.rxjava3.core.Observable<Intent> getIntentEvents() { return intentEvents; }

    /**
     * The record is updated only when a location is present; the networks are passed along as a
     * Maybe either way, and accuracy is sent as 0.0 when the fix has none.
     */
    private void updateLocation(long id_local, boolean check, long timestamp, int position, FlowUtils.Pair2<Maybe<List<ServerModels.Net>>, Maybe<Location>> val) {
        Maybe<List<ServerModels.Net>> networks = val.getFirst();
        Maybe<Location> location = val.getSecond();

        if (location.isPresent()) {
            itemStore.updateVisitItem(id_local, check, timestamp, networks,
                    location.get().getLatitude(), location.get().getLongitude(), location.get().hasAccuracy() ? location.get().getAccuracy() : 0.0);
        } else {
            LOG.info("Not updating item %d: Location not found", position);
        }
    }

    public String getTitle() { return title; }

    public LiveData<Boolean> getItemsChanged() {
        return itemsChanged;
    }

    /**
     * Shows the cached latest model, set by onItemsUpdated, and clears the change flag.
     */
    public void refresh() {
        Analytics.getInstance().firstTimeClicked("update");

        // just force the view to update from the cache
        itemsChanged.setValue(false);
        items.setValue(lastItems);
    }

    public boolean isTypedList() {
        // Type 0 is the untyped list that load() shows in manual sort mode.
        return listType != 0;
    }

    public void checkItemOrShowAd(long id_local, int position, boolean check, ItemCheckedReason reason) {
        // The ad is required only for reason NotThisTime, for a non-premium user, when the ad
        // helper reports that a reward is needed. Otherwise the check is applied at once.
        if (reason != ItemCheckedReason.NotThisTime || premium.isPremium() || !adCache.isRewardNeeded()) {
            checkItem(id_local, position, check, reason);
        } else {
            // Preloads the ad, then emits a dialog whose positive action shows the ad and applies
            // the check.
            adCache.loadAd(getApplication());

            DialogConfig ads = new DialogConfig();
            ads.positiveAction = () -> checkItemAfterAd(id_local, position, check, reason);
            activityEvents.onNext(ads);
        }
    }

    /**
     * Emits an edit request for the UI to navigate to; the edit result comes back through
     * applyMatch.
     */
    public void editItem(long id) {
        Analytics.getInstance().firstTimeClicked("item_edit");

        EditItemRequest request = new EditItemRequest();
        request.itemId = id;
        navigationEvents.onNext(request);
    }

    public void applyMatch(EditItemResult match) {
        // Ignores a missing result, item id 0 or null text, so the list stays unchanged.
        if (match == null || match.itemId == 0 || match.text == null) {
            return;
        }

        RowList updated = new RowList();
        updated.rows = items.getValue().rows.stream().
                map((item) -> applyMatchResult(match, item)).
                filter(Objects::nonNull).
                collect(Collectors.toList());

        items.setValue(updated);
    }

    /**
     * Hides the picker on screen first, then stores the chosen match.
     */
    public void selectPossibleMatch(long id_local, String match) {
        Analytics.getInstance().firstTimeClicked("item_select_possible_match");

        // clear away and set selected text
        RowList updated = new RowList();
        updated.rows = items.getValue().rows.stream().map((item) -> hidePossibleMatches(id_local, item)).collect(Collectors.toList());
        items.setValue(updated);

        itemStore.editPossibleMatch(id_local, match);
    }

    /**
     * Drops the row from the model at once; itemStore.deleteItem then removes the item itself, and
     * later emissions reflect that.
     */
    public void removeItem(long id_local) {
        Analytics.getInstance().firstTimeClicked("item_remove");

        // remove from model
        RowList updated = new RowList();
        updated.rows = items.getValue().rows.stream().map((item) -> removeItemRow(id_local, item)).filter(Objects::nonNull).collect(Collectors.toList());
        items.setValue(updated);

        // ask item store to remove
        itemStore.deleteItem(id_local);
    }

    /**
     * Null input gives an empty list; each scan entry maps its SSID to id and keeps its signal
     * level.
     */
    public static List toNets(List networks) {
        List<ServerModels.Net> nets = new ArrayList<>();

        if (networks != null) {
            for (WifiScanReceiver.NetworkLevel network : (List<WifiScanReceiver.NetworkLevel>) networks) {
                ServerModels.Net net = new ServerModels.Net();
                net.id = network.ssid;
                net.level = network.level;
                nets.add(net);
            }
        }

        return nets;
    }

    @Override
    protected void onCleared() {
        // Disposes the stream subscription and stops the scanner started in the constructor.
        disposables.dispose();
        networkProvider.stop();
    }

    /**
     * Turns direct replacement off, so later emissions only update itemsChanged.
     */
    public void onManualSortDone(boolean rearrangePerformed) {
        LOG.info("Manual sorting done");

        clearManualSort();
    }

    private void handleItemAction(Integer action, long id_local, int position) {
        // Codes 0 to 3 check the item with reasons Taken, OutOfOrder, Moved and NotThisTime; only
        // NotThisTime can require the ad. Code 4 edits for premium users and removes otherwise,
        // code 5 removes, and other codes do nothing.
        switch (action) {
            case 0:
                checkItemOrShowAd(id_local, position, true, ItemCheckedReason.Taken);
                break;
            case 1:
                checkItemOrShowAd(id_local, position, true, ItemCheckedReason.OutOfOrder);
                break;
            case 2:
                checkItemOrShowAd(id_local, position, true, ItemCheckedReason.Moved);
                break;
            case 3:
                checkItemOrShowAd(id_local, position, true, ItemCheckedReason.NotThisTime);
                break;
            case 4:
                if (premium.isPremium()) {
                    editItem(id_local);
                } else {
                    removeItem(id_local);
                }
                break;
            case 5:
                removeItem(id_local);
        }
    }

    /**
     * Rebuilds the model on every emission, then applies it according to the current display
     * state.
     */
    private void onItemsUpdated(ItemsStream.ItemsEmission items) {
        LOG.info("onItemsUpdated");

        RowList entry = buildItemModel(items);

        if (spinnerVisibility.getValue() == View.VISIBLE) {

            // filter out old updates from when we changed sort order
            if (items.sortOrder == sortOrder) {
                LOG.info("onItemsUpdated: Dismissing fetching data spinner");
                spinnerVisibility.setValue(View.GONE);
                listVisibility.setValue(View.VISIBLE);
                this.items.setValue(entry);
            }
        } else if (manualSortActive) {
            LOG.info("onItemsUpdated: Updating items directly");

            this.items.setValue(entry);
        } else {
            // Outside manual sort mode the screen is left unchanged; only the flag records whether
            // the new model differs from the shown one.
            itemsChanged.setValue(!entry.equals(this.items.getValue()));
        }

        // keep fresh state just in case the user choose to refresh
        lastItems = entry;
    }

    /**
     * The checked branch greys the row and hides its badges and picker. The unchecked branch
     * restores them from tags, strikethrough, highlighted and colorIndex. Both branches pick click
     * or long click from visitCheckMethod.
     */
    private void styleItemRow(ListItem entry, boolean checked, long id, int position) {
        if (checked) {
            entry.title = new SpannableString(entry.note);

            entry.count = 0xFFAAAAAA;
            entry.checked = true;
            entry.categoryId = View.GONE;
            entry.position = getApplication().getColor(2131100481);
            entry.quantity = View.GONE;
            entry.selectedIndex = View.GONE;
            entry.amount = View.GONE;

            // Null counts as "click", so before loadVisitMethod() runs, long clicks toggle rows.
            if (visitCheckMethod == null || visitCheckMethod.equals("click")) {
                entry.longClickAction = () -> uncheckItem(id, position);
            } else {
                entry.clickAction = () -> uncheckItemDelayed(id, position);
            }
        } else {
            entry.title = entry.subtitle;
            entry.count = getApplication().getColor(2131100477);
            entry.checked = false;
            entry.categoryId = View.VISIBLE;
            entry.position = entry.colorIndex;
            if (entry.tags != null) {
                entry.selectedIndex = 0;
            }
            if (entry.strikethrough) {
                entry.quantity = View.VISIBLE;
            }
            if (entry.highlighted) {
                entry.amount = View.VISIBLE;
            }

            if (visitCheckMethod == null || visitCheckMethod.equals("click")) {
                entry.longClickAction = () -> takeItem(id, position);
            } else {
                entry.clickAction = () -> takeItemDelayed(id, position);
            }

            // The action menu passes a numeric code that handleItemAction maps to a check reason,
            // an edit or a removal.
            entry.leftIcon = (verb) -> handleAction(id, position, (Integer) verb);
        }
    }

    /**
     * Returns a restyled copy for the matching item row and passes every other row through
     * unchanged.
     */
    private ListRow updateCheckedRow(long itemId, boolean checked, int position, ListRow item) {
        if (item.type != ListRow.RowType.ItemEntry) {
            return item;
        } else if (((ListItem) item).id != itemId) {
            return item;
        }

        ListItem newItem = new ListItem((ListItem) item);
        styleItemRow(newItem, checked, itemId, position);
        return newItem;
    }

    public void startManualSort() {
        Analytics.getInstance().onScreenShown(Analytics.Screen.ManualSort);
        // Turns direct replacement on, so emissions during manual sorting update the list at once.
        manualSortActive = true;
    }

    public void loadVisitMethod() {
        if (premium.isPremium()) {
            // Reads the default shared preferences and only for premium users; rows built earlier
            // keep the click actions they were given.
            visitCheckMethod = PreferenceManager.getDefaultSharedPreferences(getApplication()).getString("visit_check_method", null);
        }
    }
}
