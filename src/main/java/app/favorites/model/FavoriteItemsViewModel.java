/*
 * Turns favorites data from a synchronizer plugin into a flat list of rows for the favorites
 * screen, and passes row actions back to that plugin. The constructor registers a
 * FavoriteItemsDataSynchronizer with the app's Synchronizer, requests a sync and subscribes to the
 * plugin's store. Each emitted FavoriteSyncData is rebuilt into an ItemList on the main thread and
 * published through LiveData. Callbacks captured in the rows call the private handlers, which log,
 * record a first-click event and change the plugin's data. onCleared undoes the registration and
 * requests one more sync.
 */
package app.favorites.model;

import android.view.View;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import favorites.FavoriteItemsDataSynchronizer;
import favorites.FavoriteState;
import favorites.FavoriteSyncData;

import java.util.List;
import java.util.Objects;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

import io.reactivex.rxjava3.subjects.Subject;

public class FavoriteItemsViewModel extends AndroidViewModel {
    private static final Logging.Logger LOG = new Logging.Logger("Grocerly.FavoriteItemsViewModel");

    /**
     * Holds the rows last built by updateItems. It starts as an empty ItemList, so observers never
     * see null.
     */
    private final MutableLiveData<ItemList> favorites = new MutableLiveData<>();
    /**
     * Three View visibility values. Progress starts VISIBLE and the list and spacing start GONE;
     * they swap once, when the first data arrives.
     */
    private final MutableLiveData<Integer> spacingVisibilityLive = new MutableLiveData<>();
    private final MutableLiveData<Integer> progressVisibility = new MutableLiveData<>();
    private final MutableLiveData<Integer> items = new MutableLiveData<>();

    /**
     * Emits each ManualViewHolder whose drag handle gets a touch-down, through the trailingLabel
     * callback set on manual rows; getSyncState exposes it.
     */
    private final Subject syncState = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final FavoriteItemsDataSynchronizer dataSynchronizer;
    private final Synchronizer synchronizer;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final Server server;
    private final Analytics tracker;

    public FavoriteItemsViewModel(MelroroApp app, Analytics tracker) {
        super(app);
        // requireNonNull makes construction fail with NullPointerException when the app has no
        // server.
        this.server = Objects.requireNonNull(app.getServer());
        this.tracker = tracker;
        this.synchronizer = app.getSynchronizer();
        this.dataSynchronizer = new FavoriteItemsDataSynchronizer(this.server, this.synchronizer);
        // Registering the plugin here is paired with removePlugin in onCleared.
        this.synchronizer.addPlugin(this.dataSynchronizer);
        this.synchronizer.requestSync();
        this.favorites.setValue(new ItemList());
        this.spacingVisibilityLive.setValue(View.GONE);
        this.items.setValue(View.GONE);
        this.progressVisibility.setValue(View.VISIBLE);
        // Store emissions are moved to the main thread because updateItems calls setValue, which
        // LiveData allows only on the main thread. The subscription is disposed in onCleared.
        this.disposables.add(this.dataSynchronizer.getStore()
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::updateItems)
        );
    }

    private void deleteManualFavorite(String text) {
        LOG.log("Deleting new manual favorite %s", text);
        tracker.firstTimeClicked("delete_manual_favorite");
        this.dataSynchronizer.removeManualFavorite(text);
    }

    private void onAutomaticFavoriteClicked(String text, boolean hidden) {
        LOG.log("Automatic favorite %s clicked", text);
        // The same event name is recorded whether the row is being hidden or shown again.
        tracker.firstTimeClicked("hide_automatic_favorite");
        this.dataSynchronizer.setAutomaticFavoriteHidden(text, hidden);
    }

    private void removeManualFavorite(String text) {
        deleteManualFavorite(text);
    }

    private void moveManualFavorite(String text, Integer index) {
        onManualFavoriteMoved(text, index);
    }

    /**
     * Flips the hidden flag of the state captured when the row was built, so a tap asks for the
     * opposite of what that row shows.
     */
    private void toggleAutomaticFavorite(FavoriteState state) {
        onAutomaticFavoriteClicked(state.text, !state.hidden);
    }

    /**
     * index is the net number of positions the row moved, as summed by ItemTouchCallback and
     * passed through ManualViewHolder.notifyDrag. For example, a drag from row 2 to row 4 passes
     * 2.
     */
    private void onManualFavoriteMoved(String text, int index) {
        LOG.log("Manual favorite %s was moved %d positions", text, index);
        this.dataSynchronizer.moveManualFavorite(text, index);
    }

    /**
     * Row order is the manual header, then either one explanation row (when there are no manual
     * favorites) or one ManualFavoriteItem per text, then the automatic header and one
     * AutomaticFavoriteItem per state. Only the manual section has an empty-state row.
     */
    private void updateItems(FavoriteSyncData data) {
        var items = new ItemList();

        var manualHeader = new SectionHeaderItem();
        manualHeader.title = getApplication().getString(R.string.manual);
        items.items.add(manualHeader);

        if (data.manualFavoriteTexts.size() == 0) {
            var explanationItem = new ExplanationItem(getApplication().getString(R.string.info_empty_manual_favorites));
            items.items.add(explanationItem);
        } else {
            for (var manualFavorite : (List<String>) data.manualFavoriteTexts) {
                var favoriteItem = new ManualFavoriteItem();
                favoriteItem.text = manualFavorite;
                // Each lambda captures this row's text, so the callbacks act on the favorite the
                // row was built for even after the list is replaced.
                favoriteItem.action = () -> removeManualFavorite(manualFavorite);
                // The Integer handed in by ManualViewHolder.notifyDrag is the drag offset.
                favoriteItem.leadingLabel = (o -> moveManualFavorite(manualFavorite, (Integer) o));
                favoriteItem.trailingLabel = syncState::onNext;

                items.items.add(favoriteItem);
            }
        }

        var headerItem = new SectionHeaderItem();
        headerItem.title = getApplication().getString(R.string.automatically_generated);
        items.items.add(headerItem);

        for (var automaticFavorite : (List<FavoriteState>) data.automaticFavorites) {
            var favoriteItem = new AutomaticFavoriteItem();
            favoriteItem.text = automaticFavorite.text;
            // quantity carries the text color and position the drawable id. Hidden favorites get
            // grey text and the eye icon; shown ones get black text and the eye-slash icon.
            favoriteItem.quantity = automaticFavorite.hidden ? 0xFFAAAAAA : getApplication().getColor(R.color.black);
            favoriteItem.position = automaticFavorite.hidden ? R.drawable.baseline_eye_24 : R.drawable.baseline_eye_slash_24;
            favoriteItem.action = () -> toggleAutomaticFavorite(automaticFavorite);
            items.items.add(favoriteItem);
        }

        this.favorites.setValue(items);
        // Only the first update swaps the loading indicator for the list; later updates leave the
        // visibilities as they are.
        if (this.progressVisibility.getValue() == View.VISIBLE) {
            this.progressVisibility.setValue(View.GONE);
            this.spacingVisibilityLive.setValue(View.VISIBLE);
            this.items.setValue(View.VISIBLE);
        }
    }

    @Override
    protected void onCleared() {
        LOG.log("Clearing");
        super.onCleared();
        // Disposing first stops further store emissions from reaching updateItems before the
        // plugin is removed and another sync is requested.
        this.disposables.dispose();
        this.synchronizer.removePlugin(this.dataSynchronizer);
        this.synchronizer.resetFavoritesHash();
        this.synchronizer.requestSync();
    }

    public void addManualFavorite(String text) {
        LOG.log("Adding new manual favorite %s", text);
        tracker.firstTimeClicked("add_manual_favorite");
        this.dataSynchronizer.addManualFavorite(text);
    }

    public LiveData<Integer> getItems() {
        return this.items;
    }

    public LiveData<ItemList> getFavorites() {
        return this.favorites;
    }

    public LiveData<Integer> getProgressVisibility() {
        return this.progressVisibility;
    }

    public LiveData<Integer> getSpacingVisibility() {
        return this.spacingVisibilityLive;
    }

    /**
     * Callers see the subject only through the Observable type.
     */
    public io.reactivex.rxjava3.core.Observable getSyncState() {
        return syncState;
    }
}
