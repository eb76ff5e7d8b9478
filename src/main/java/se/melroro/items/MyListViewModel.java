/*
 * Backs a shopping-list screen. It keeps the item lists, the selected list id (persisted through
 * SavedStateHandle), that list's sort order and its item rows as LiveData, and sends one-shot
 * requests to the UI (dialogs, activity callbacks, share intents, snackbars, move/copy pickers,
 * finish) through event streams. Item rows come from one ItemsStream subscription, which
 * changeList re-points whenever the selection or sort order changes. List updates arrive through
 * the synchronizer's listener and are posted to the handler. For non-premium users whose ad helper
 * reports a reward is needed, gated actions first emit a dialog whose positive action shows a
 * rewarded ad and then runs the action.
 */
package se.melroro.items;

import android.content.Intent;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import io.reactivex.rxjava3.core.Observable;
import android.content.SharedPreferences;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import premium.billing.BillingHelper;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.ads.RewardedAdHelper;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.items.ItemsStream;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;

import events.Events;
import events.MutableEvent;

import app.ui.ActivityHelper;
import app.ui.DialogConfig;

public class MyListViewModel extends AndroidViewModel {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.MyListViewModel");

    /**
     * Holds the item-stream and empty-state subscriptions made in the constructor; onCleared
     * disposes them all at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Gates the Manual, Grouped and Default sort orders for non-premium users, in both
     * setSortOrder and applySortOrder.
     */
    private final RewardedAdHelper sortAd = new RewardedAdHelper("ca-app-pub-0000000000000000/0000000001");

    /**
     * Gates the finish flow started by showCopyAdIfNeeded.
     */
    private final RewardedAdHelper addAd = new RewardedAdHelper("ca-app-pub-0000000000000000/0000000002");

    private final RewardedAdHelper moveAd = new RewardedAdHelper("ca-app-pub-0000000000000000/0000000003");

    private final RewardedAdHelper copyAd = new RewardedAdHelper("ca-app-pub-0000000000000000/0000000003");


    private final RewardedAdHelper shareAd = new RewardedAdHelper("ca-app-pub-0000000000000000/0000000004");

    private final MutableLiveData<Boolean> hasItems = new MutableLiveData<>();

    /**
     * Position of the selected list in the latest lists. updateLists resets the list name and sort
     * order only when this position changes, so a reload that leaves the selection in place keeps
     * the current order.
     */
    private final MutableLiveData<Integer> lastSelectedIndex = new MutableLiveData<>();

    private final MutableLiveData<String> selectedListName = new MutableLiveData<>();

    private final MutableLiveData<List<ItemListOption>> itemLists = new MutableLiveData<>();

    /**
     * Order the item query runs with. updateLists and applySortOrder map Store to Date before
     * storing it here.
     */
    private final MutableLiveData<ServerModels.ItemListSortOrder> sortOrder = new MutableLiveData<>();

    private final MutableLiveData<List<String>> matchingTexts = new MutableLiveData<>();

    /**
     * Holds a View visibility constant, set by updateEmptyState from the item store's limit
     * publisher.
     */
    private final MutableLiveData<Integer> listVisibility = new MutableLiveData<>();

    /**
     * Always posted as the negation of the flag that makes listVisibility VISIBLE.
     */
    private final MutableLiveData<Boolean> emptyVisibility = new MutableLiveData<>();

    /**
     * Carries DialogConfig objects; the observer is expected to run positiveAction when the user
     * accepts, which starts the ad flow.
     */
    private final MutableEvent dialogEvents = Events.create();

    /**
     * Carries Releaser callbacks that the observer invokes with a FragmentActivity, which
     * showAdThen needs to display an ad.
     */
    private final MutableEvent fragmentEvents = Events.create();

    private final MutableEvent finishEvents = Events.create();

    /**
     * Carries ActionRequest objects; onConfirm is later called with the chosen target list id as
     * an Integer.
     */
    private final MutableEvent moveEvents = Events.create();

    private final MutableEvent snackbarEvents = Events.create();

    private final MutableEvent shareEvents = Events.create();

    /**
     * Emitted on every applySortOrder call for non-premium users.
     */
    private final MutableEvent refreshEvents = Events.create();

    private final Analytics analytics;

    private final Synchronizer itemRepository;

    private final Server server;

    private final ShoppingDatabase itemListRepository;

    private final SharedPreferences settings;

    private final BillingHelper premiumStatus;

    private final ItemsStream itemQuery;

    /**
     * Created with no Looper argument, so it posts to the thread that runs the constructor.
     */
    private final Handler handler;

    private final SavedStateHandle savedState;

    private final MutableLiveData<List<ItemRow>> items = new MutableLiveData<>();

    /**
     * Backed by the saved-state key, so the selection survives recreation of the view model.
     */
    private final MutableLiveData<Integer> selectedListId;


    public MyListViewModel(SavedStateHandle savedState, MelroroApp application, Analytics analytics, SharedPreferences settings, BillingHelper premiumStatus) {
        super(application);
        this.analytics = Objects.requireNonNull(analytics);

        var synchronizer = application.getSynchronizer();
        this.itemRepository = Objects.requireNonNull(synchronizer);

        var server = application.getServer();
        this.server = Objects.requireNonNull(server);

        var database = application.getShoppingDatabase();
        this.itemListRepository = Objects.requireNonNull(database);

        this.settings = Objects.requireNonNull(settings);
        this.premiumStatus = premiumStatus;

        handler = new Handler();
        this.savedState = savedState;

        selectedListId = savedState.getLiveData("mSelectedItemListId");

        // Runs before itemQuery is assigned. Any applySortOrder call it triggers reads a null
        // itemQuery, which is why applySortOrder checks for null.
        loadItemLists();

        itemRepository.setItemListsListener(this::postReloadLists);

        // Starts with no items until the first stream emission arrives.
        hasItems.setValue(false);

        items.setValue(new ArrayList<>());
        // Depends on loadItemLists having already set a selected id and a sort order.
        itemQuery = new ItemsStream(selectedListId.getValue(), true, sortOrder.getValue(), 0, itemRepository.getItemStore());
        disposables.add(itemQuery.getObservable().subscribe(e -> onItemsLoaded((ItemsStream.ItemsEmission) e)));

        listVisibility.setValue(View.GONE);
        emptyVisibility.setValue(true);
        // Each value from the limit publisher is cast to Boolean and passed to updateEmptyState.
        disposables.add(itemRepository.getItemStore().getLimitPublisher().subscribe(v -> onEmptyChanged((Boolean) v)));
    }

    private static boolean isDefaultList(ServerModels.ItemList e) {
        return e.isDefault;
    }

    /**
     * Unboxes the selected id, so it needs a non-null selection; updateLists sets one before
     * calling this.
     */
    private boolean matchesSelectedList(List lists, int i) {
        return ((ServerModels.ItemList) lists.get(i)).id == selectedListId.getValue();
    }

    /**
     * When the database returns no lists, a placeholder default list with id 0 and Date order is
     * added, so updateLists always has a list to select.
     */
    private void loadItemLists() {
        List lists = itemListRepository.getItemLists();
        if (lists.isEmpty()) {
            var itemList = new ServerModels.ItemList();
            itemList.name = getApplication().getApplicationContext().getString(R.string.frag_rear_der_listan);
            itemList.isDefault = true;
            itemList.id = 0;
            itemList.sortOrder = ServerModels.ItemListSortOrder.Date;
            lists.add(itemList);
        }

        updateLists(lists);
    }

    /**
     * Works out the effective order for the selected list and re-points the query. Example: the
     * stored order is Manual, the user is not premium and sortAd needs a reward, so the query runs
     * with Date while the stored Manual order stays untouched.
     */
    private void applySortOrder() {
        var selectedList = itemListRepository.getItemListByServerId(selectedListId.getValue());
        // Before the first sync the selection is the unsaved placeholder list, which sorts by Date.
        var sortOrder = selectedList != null ? selectedList.sortOrder : ServerModels.ItemListSortOrder.Date;
        // Store is never used as a query order here; it falls back to Date.
        if (sortOrder == ServerModels.ItemListSortOrder.Store) {
            sortOrder = ServerModels.ItemListSortOrder.Date;
        }

        if (!premiumStatus.isPremium()) {
            if ((sortOrder == ServerModels.ItemListSortOrder.Manual || sortOrder == ServerModels.ItemListSortOrder.Grouped || sortOrder == ServerModels.ItemListSortOrder.Default) && !premiumStatus.isPremium() && sortAd.isRewardNeeded()) {
                sortOrder = ServerModels.ItemListSortOrder.Date;
            }

            refreshEvents.emit(Boolean.TRUE);
        }

        if (itemQuery != null) {
            itemQuery.changeList(selectedListId.getValue(), sortOrder, 0);
        }

        // Writes only on change, so observers are not triggered again with the same order.
        if (this.sortOrder.getValue() != sortOrder) {
            this.sortOrder.setValue(sortOrder);
        }
    }

    /**
     * Persists the order locally, publishes it and re-points the query. It does no ad check, so
     * callers must gate it first.
     */
    private void saveSortOrder(ServerModels.ItemListSortOrder order) {
        Analytics.getInstance().setItemsSortOrder(order);

        itemListRepository.setLocalSortOrder(selectedListId.getValue(), order, 0);
        sortOrder.setValue(order);
        itemQuery.changeList(selectedListId.getValue(), order, 0);
    }


    /**
     * Copies the display fields of a stream entry into a row. isSelected takes the entry's
     * manuallySorted flag. The recipe count stays 0 unless fullVersion is true and the item has a
     * recipe id list.
     */
    public static ItemRow toItemRow(ItemsStream.SortedEntry e, boolean fullVersion) {
        ItemRow row = new ItemRow();
        row.itemId = e.item.id;
        row.localId = e.item.id_local;
        row.text = e.item.text_local;
        row.isChecked = e.item.isChecked_local;
        row.checkedReason = e.item.checkedReason_local;
        row.isSelected = e.manuallySorted;
        row.placeCategory = e.item.placeCategory;
        row.checkedAfterStart = e.item.checkedAfterStart;
        row.checkedAtLocal = e.item.checkedAt_local;
        row.searchedText = e.item.searchedText;
        row.knownItemText = e.item.knownItemText;
        row.matchingItemLocal = e.item.matchingItem_local;
        row.matchingItemText = e.item.matchingItemText;
        row.possibleMatches = e.item.possibleMatches;
        row.isPermanent = e.item.isPermanent_local;
        row.activeRecipeCount = fullVersion && e.item.activeRecipeIds != null ? e.item.activeRecipeIds.size() : 0;

        return row;
    }


    /**
     * Defers the work to the fragment. The emitted Releaser receives an activity, shows the ad
     * there and hands the runnable to the ad helper's show call as its completion callback.
     */
    private void runAfterAd(RewardedAdHelper ad, Runnable runnable) {
        fragmentEvents.emit((Releaser) activity -> showAdThen(ad, runnable, (FragmentActivity) activity));
    }

    public void reloadItemLists() {
        loadItemLists();
    }


    /**
     * Emits a picker request with isCopy false; the move happens only when the observer confirms
     * with a target list id.
     */
    private void moveItem(final long localId) {
        var request = new ActionRequest();
        request.isCopy = false;
        request.onConfirm = (Releaser) selectedId -> moveItemOnServer(localId, (Integer) selectedId);
        moveEvents.emit(request);
    }

    /**
     * Joins the row texts into a plain-text ACTION_SEND intent wrapped in a chooser, then emits it
     * for the UI to start.
     */
    private void shareList() {
        Analytics.getInstance().onModalShown(Analytics.ModalType.ShareTo);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
        sendIntent.setType("text/plain");

        shareEvents.emit(Intent.createChooser(sendIntent, getApplication().getResources().getText(R.string.frag_rear_share_text)));
    }

    /**
     * When an ad is required, the ad starts loading before the dialog appears, and the move picker
     * is shown only after the ad. Otherwise the picker opens directly.
     */
    public void onMoveItem(long localId) {
        Analytics.getInstance().firstTimeClicked("item_move");

        if (!premiumStatus.isPremium() && moveAd.isRewardNeeded()) {
            moveAd.loadAd(getApplication());
            var dialogConfig = new DialogConfig();
            dialogConfig.positiveAction = () -> moveItemWithAd(localId);
            dialogEvents.emit(dialogConfig);
        } else {
            moveItem(localId);
        }
    }

    /**
     * Returns true when the caller may proceed immediately. It returns false after emitting an ad
     * dialog, in which case finishEvents fires only once the ad has run.
     */
    public boolean showCopyAdIfNeeded() {
        if (!premiumStatus.isPremium() && addAd.isRewardNeeded()) {
            addAd.loadAd(getApplication());

            var dialogConfig = new DialogConfig();
            dialogConfig.positiveAction = this::finishAfterAd;
            dialogEvents.emit(dialogConfig);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Mirrors onMoveItem but uses copyAd and emits a copy request.
     */
    public void onCopyItem(long localId) {
        Analytics.getInstance().firstTimeClicked("item_copy");

        if (!premiumStatus.isPremium() && copyAd.isRewardNeeded()) {
            copyAd.loadAd(getApplication());

            var dialogConfig = new DialogConfig();
            dialogConfig.positiveAction = () -> copyItemWithAd(localId);
            dialogEvents.emit(dialogConfig);
        } else {
            copyItem(localId);
        }
    }

    /**
     * Rebuilds the id order from the current rows, moves one id and saves it as a Manual order.
     * Example: ids [a,b,c,d] with fromPos 0 and toPos 2 give [b,c,a,d]. Positions must be within
     * the current rows.
     */
    public void reorderItems(int fromPos, int toPos) {
        Analytics.getInstance().dragDrop("item");

        var newOrder = items.getValue().stream().map(MyListViewModel::getLocalId).collect(Collectors.toList());

        // Passing an int calls remove(int index), not remove(Object), so this removes by position
        // and returns the moved id.
        Long temp = newOrder.remove(fromPos);
        newOrder.add(toPos, temp);

        // The new order reaches the UI through the item stream, not by editing items here.
        itemRepository.getItemStore().sortItems(selectedListId.getValue(), newOrder, ServerModels.ItemListSortOrder.Manual);
    }

    public void copyItem(final long localId) {
        var request = new ActionRequest();
        request.isCopy = true;
        request.onConfirm = (Releaser) selectedId -> copyItemOnServer(localId, (Integer) selectedId);
        moveEvents.emit(request);
    }

    /**
     * Does nothing when the order is unchanged. Premium-only orders show an ad dialog first, with
     * a Manual-specific title; any other order is saved at once.
     */
    public void setSortOrder(ServerModels.ItemListSortOrder order) {
        if (sortOrder.getValue() != order) {
            if ((order == ServerModels.ItemListSortOrder.Manual || order == ServerModels.ItemListSortOrder.Grouped || order == ServerModels.ItemListSortOrder.Default) && !premiumStatus.isPremium() && sortAd.isRewardNeeded()) {
                sortAd.loadAd(getApplication());

                var dialogConfig = new DialogConfig();
                if (order == ServerModels.ItemListSortOrder.Manual) {
                    dialogConfig.title = getApplication().getString(R.string.edit_sortOrder_manual);
                }

                dialogConfig.positiveAction = () -> sortWithAd(order);
                dialogEvents.emit(dialogConfig);
            } else {
                saveSortOrder(order);
            }
        }
    }

    /**
     * An empty list gets a snackbar message instead of a share. Otherwise sharing may first go
     * through the share ad.
     */
    public void onShareClicked() {
        if (items.getValue().size() == 0) {
            var msg = new ActivityHelper.InfoDialogParams();
            msg.message = getApplication().getString(R.string.frag_rear_send_empty);
            msg.tag = "cannot_share_empty_itemlist";
            snackbarEvents.emit(msg);
        } else {
            if (!premiumStatus.isPremium() && shareAd.isRewardNeeded()) {
                shareAd.loadAd(getApplication());
                var dialogConfig = new DialogConfig();
                dialogConfig.positiveAction = this::shareAfterAd;
                dialogEvents.emit(dialogConfig);
            } else {
                this.shareList();
            }
        }
    }

    public LiveData<Boolean> getEmptyVisibility() {
        return emptyVisibility;
    }

    public LiveData<Boolean> getHasItems() {
        return hasItems;
    }

    public LiveData<Integer> getListVisibility() {
        return listVisibility;
    }

    public LiveData<List<ItemListOption>> getItemLists() {
        return itemLists;
    }

    public LiveData<List<ItemRow>> getItems() {
        return items;
    }

    public LiveData<List<String>> getMatchingTexts() {
        return matchingTexts;
    }

    public LiveData<Integer> getSelectedListId() {
        return selectedListId;
    }

    public LiveData<String> getSelectedListName() {
        return selectedListName;
    }

    public LiveData<ServerModels.ItemListSortOrder> getSortOrder() {
        return sortOrder;
    }

    public Observable<DialogConfig> getDialogEvents() {
        return dialogEvents;
    }

    public Observable<Boolean> getRefreshEvents() {
        return refreshEvents;
    }

    public Observable<Releaser> getFragmentEvents() {
        return fragmentEvents;
    }

    public Observable<ActionRequest> getMoveEvents() {
        return moveEvents;
    }

    public Observable<Boolean> getFinishEvents() {
        return finishEvents;
    }

    public Observable<Intent> getShareEvents() {
        return shareEvents;
    }

    public Observable<ActivityHelper.InfoDialogParams> getSnackbarEvents() {
        return snackbarEvents;
    }

    /**
     * Separates texts with a newline and adds none before the first, e.g. rows "Milk" and "Eggs"
     * give "Milk\nEggs". No rows give an empty string.
     */
    private String getShareText() {
        StringBuilder itemList = new StringBuilder();
        for (int i = 0; i != items.getValue().size(); ++i) {
            String itemText = items.getValue().get(i).text;
            if (itemList.length() != 0) {
                itemList.append('\n');
            }
            itemList.append(itemText);
        }

        return itemList.toString();
    }

    private void moveItemAfterAd(long localId) {
        moveItem(localId);
    }

    private void moveItemWithAd(long localId) {
        runAfterAd(moveAd, () -> moveItemAfterAd(localId));
    }

    private void copyItemAfterAd(long localId) {
        copyItem(localId);
    }

    private void copyItemWithAd(long localId) {
        runAfterAd(copyAd, () -> copyItemAfterAd(localId));
    }

    /**
     * Hands the move to the local item store.
     */
    private void moveItemOnServer(long itemLocalId, Integer targetListId) {
        itemRepository.getItemStore().moveItemToList(itemLocalId, targetListId);
    }

    private void copyItemOnServer(long itemLocalId, Integer targetListId) {
        itemRepository.getItemStore().copyItemToList(itemLocalId, targetListId);
    }

    private void shareAfterAd() {
        runAfterAd(shareAd, this::shareList);
    }

    /**
     * Casts the entry and compares its id with listId.
     */
    private boolean matchesItemListAt(int listId, int i) {
        return ((ItemListOption) itemLists.getValue().get(i)).id == listId;
    }

    private void reloadLists(List v) {
        updateLists(v);
    }

    // The listener may be called off the main thread; list updates are applied on the handler's thread.
    private void postReloadLists(List v) {
        handler.post(() -> reloadLists(v));
    }

    private static ItemRow toItemRowWithRecipes(boolean full, ItemsStream.SortedEntry e) {
        return toItemRow(e, full);
    }

    private static String getMatchingItemText(ItemsStream.SortedEntry e) {
        return e.item.matchingItemText;
    }

    /**
     * Both lists are built from the same emission in the same order, so matchingTexts lines up
     * index by index with items.
     */
    private void onItemsLoaded(ItemsStream.ItemsEmission e) {
        // Read once per emission, so every row in one batch uses the same recipe-count rule.
        boolean full = premiumStatus.isPremium();

        // postValue lets this run from whatever thread the stream emits on.
        items.postValue((List<ItemRow>) ((List<ItemsStream.SortedEntry>) e.items).stream().map((value) -> MyListViewModel.toItemRowWithRecipes(full, value)).collect(Collectors.toList()));
        matchingTexts.postValue((List<String>) ((List<ItemsStream.SortedEntry>) e.items).stream().map(MyListViewModel::getMatchingItemText).collect(Collectors.toList()));
        hasItems.postValue(e.items.size() != 0);
    }

    private void onEmptyChanged(Boolean e) {
        updateEmptyState(e);
    }

    private void notifyFinish() {
        finishEvents.emit(true);
    }

    private void finishAfterAd() {
        runAfterAd(addAd, this::notifyFinish);
    }

    private static void showAdThen(RewardedAdHelper ad, Runnable onComplete, FragmentActivity fm) {
        ad.show(fm, onComplete);
    }

    private static Long getLocalId(ItemRow i) {
        return i.localId;
    }

    private void sortAfterAd(ServerModels.ItemListSortOrder order) {
        saveSortOrder(order);
    }

    private void sortWithAd(ServerModels.ItemListSortOrder order) {
        runAfterAd(sortAd, () -> sortAfterAd(order));
    }

    private static ItemListOption toItemListOption(ServerModels.ItemList e) {
        ItemListOption option = new ItemListOption();
        option.id = e.id;
        option.name = e.name;

        return option;
    }

    private boolean isSelectedList(ServerModels.ItemList e) {
        return e.id == selectedListId.getValue();
    }

    /**
     * A true flag makes the list VISIBLE and sets emptyVisibility to false; false does the
     * reverse.
     */
    private void updateEmptyState(boolean showNotice) {
        listVisibility.postValue(Boolean.valueOf(showNotice) ? View.VISIBLE : View.GONE);
        this.emptyVisibility.postValue(!showNotice);
    }

    /**
     * Republishes the options and keeps the selection valid. A missing or unknown id falls back to
     * the first default list, or else to the first list.
     */
    private void updateLists(List<ServerModels.ItemList> lists) {
        Integer oldId = this.selectedListId.getValue();
        // An empty input list leaves the selection and sort order unchanged.
        itemLists.setValue((List) lists.stream().map(MyListViewModel::toItemListOption).collect(Collectors.toList()));
        if (!((List) itemLists.getValue()).isEmpty()) {
            if (selectedListId.getValue() == null || lists.stream().noneMatch(this::isSelectedList)) {
                var defaultList = lists.stream().filter(MyListViewModel::isDefaultList).findFirst();
                if (!defaultList.isPresent()) {
                    defaultList = Optional.of(lists.get(0));
                }

                selectedListId.setValue(defaultList.get().id);
            }

            // getAsInt cannot fail here, because the selected id either matched a list or was just
            // set from one.
            int index = IntStream.range(0, lists.size()).filter((i) -> matchesSelectedList(lists, i)).findFirst().getAsInt();
            if (lastSelectedIndex.getValue() == null || index != lastSelectedIndex.getValue()) {
                lastSelectedIndex.setValue(index);
                selectedListName.setValue(lists.get(index).name);
                var listSortOrder = lists.get(index).sortOrder;
                // Store is shown as Date, matching applySortOrder.
                if (listSortOrder == ServerModels.ItemListSortOrder.Store) {
                    listSortOrder = ServerModels.ItemListSortOrder.Date;
                }

                this.sortOrder.setValue(listSortOrder);
            }

            Integer newId = this.selectedListId.getValue();
            // Example: the saved id 5 is no longer present and the default list has id 3, so the
            // ids differ and applySortOrder re-points the query to list 3.
            if (!Objects.equals(oldId, newId)) {
                applySortOrder();
            }
        }
    }

    /**
     * False before the first emission and for an empty list.
     */
    public boolean hasItemsLoaded() {
        return items.getValue() != null && !items.getValue().isEmpty();
    }

    /**
     * Removing the listener stops further posts to this view model; disposing ends both
     * subscriptions.
     */
    @Override
    protected void onCleared() {
        super.onCleared();

        itemRepository.setItemListsListener(null);
        disposables.dispose();
    }

    /**
     * Ignores the call when there is no selection yet, no lists are loaded, the id is already
     * selected or the id is not among the lists. Setting lastSelectedIndex here keeps a later
     * updateLists from resetting the name and order.
     */
    public void selectItemList(int id) {
        if (selectedListId.getValue() != null &&
                itemLists.getValue() != null &&
                id != selectedListId.getValue()) {

            int index = IntStream.range(0, itemLists.getValue().size())
                    .filter((i) -> matchesItemListAt(id, i))
                    .findFirst()
                    .orElse(-1);

            if (index != -1) {
                selectedListId.setValue(id);
                lastSelectedIndex.setValue(index);
                selectedListName.setValue(itemLists.getValue().get(index).name);
                applySortOrder();
            }
        }
    }

    /**
     * A display snapshot of one item, filled by toItemRow.
     */
    public static class ItemRow {
        public int itemId;
        public long localId;
        public String text;
        public boolean isChecked;
        public ServerModels.ItemCheckedReason checkedReason;
        public boolean isSelected;
        public String placeCategory;
        public int checkedAfterStart;
        public long checkedAtLocal;
        public String searchedText;
        public String knownItemText;
        public String matchingItemLocal;
        public String matchingItemText;
        public List possibleMatches;
        public boolean isPermanent;
        public int activeRecipeCount;

        /**
         * Compares all sixteen fields, so two rows are equal only when everything shown is
         * identical; hashCode hashes the same set.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }

            ItemRow itemRow = (ItemRow) object;
            return itemId == itemRow.itemId &&
                    localId == itemRow.localId &&
                    isChecked == itemRow.isChecked &&
                    isSelected == itemRow.isSelected &&
                    checkedAfterStart == itemRow.checkedAfterStart &&
                    checkedAtLocal == itemRow.checkedAtLocal &&
                    isPermanent == itemRow.isPermanent &&
                    Objects.equals(text, itemRow.text) &&
                    checkedReason == itemRow.checkedReason &&
                    activeRecipeCount == itemRow.activeRecipeCount &&
                    Objects.equals(placeCategory, itemRow.placeCategory) &&
                    Objects.equals(searchedText, itemRow.searchedText) &&
                    Objects.equals(knownItemText, itemRow.knownItemText) &&
                    Objects.equals(matchingItemLocal, itemRow.matchingItemLocal) &&
                    Objects.equals(matchingItemText, itemRow.matchingItemText) &&
                    Objects.equals(possibleMatches, itemRow.possibleMatches);

        }

        @Override
        public int hashCode() {
            return Objects.hash(
                    itemId,
                    localId,
                    text,
                    isChecked,
                    checkedReason,
                    isSelected,
                    placeCategory,
                    checkedAfterStart,
                    checkedAtLocal,
                    searchedText,
                    knownItemText,
                    matchingItemLocal,
                    matchingItemText,
                    possibleMatches,
                    isPermanent,
                    activeRecipeCount
            );
        }
    }

    /**
     * The id and name of a list offered for selection; selectItemList matches on id.
     */
    public static class ItemListOption {
        public int id;
        public String name;
    }

    /**
     * A move or copy request; onConfirm takes the target list id as an Integer.
     */
    public static class ActionRequest {
        public boolean isCopy;
        public Releaser onConfirm;
    }
}
