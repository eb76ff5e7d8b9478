/*
 * A ViewModel that drives a store and retailer selection screen. It finds the device location and
 * postal code, searches nearby stores, and loads a shopping comparison from the server. It
 * publishes every result through LiveData as a list of entries plus an ActionHolder header that
 * carries a loading flag, a message or a tap action. refresh() starts the flow: it runs a
 * location-only search, geocodes a postal code when none is stored, and fetches a location for
 * pickup stores. Each of the last two callbacks clears its disposable and calls
 * loadComparisonIfReady(), so the comparison starts only after both have finished. Background
 * results return to the main thread through observeOn or mainHandler. Settings intents are handed
 * to the view through intentSubject.
 */
package app.retailers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.joda.time.format.DateTimeFormat;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.backend.ServerModels.ImageRef;
import se.melroro.common.backend.ServerModels.ItemListSortOrder;
import se.melroro.common.backend.ServerModels.ShoppingComparison;
import se.melroro.common.backend.ServerModels.ShoppingComparisonAspect;
import se.melroro.common.backend.ServerModels.ShoppingComparisonDeliveryInfo;
import se.melroro.common.backend.ServerModels.ShoppingComparisonPickupStore;
import se.melroro.common.backend.ServerModels.ShoppingComparisonRetailer;
import se.melroro.common.backend.ServerModels.ShoppingComparisonRetailerInfo;
import se.melroro.common.backend.ServerModels.ShoppingComparisonTag;
import se.melroro.common.backend.ServerModels.ShoppingComparisonValue;
import se.melroro.common.backend.ServerModels.SlotInfoMissingReason;
import se.melroro.common.backend.ServerModels.Store;
import se.melroro.common.backend.ServerModels.StoreSearchResults;
import se.melroro.common.backend.stores.StoresSynchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.FlowUtils;
import se.melroro.common.misc.JsonSerializer;
import se.melroro.common.misc.LocationSource;
import se.melroro.common.misc.LocationUtils;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Maybe;

import app.cart.CartInput;
import app.ui.ServerRequests;
import app.ui.ServerTask;

/**
 * The arguments are decoded once from the launching intent. The mutable fields below are written
 * from callbacks that run on the main thread, either through an AndroidSchedulers.mainThread()
 * observer or a post to mainHandler.
 */
public class SelectStoreViewModel extends AndroidViewModel {

    private static final Logging.Logger LOG = new Logging.Logger("Melroro.SelectStoreViewModel");
    /**
     * One decimal digit, used by formatDistance for distances from 1001 to 10000 metres, so 2360
     * becomes "2.4 km". The no-argument DecimalFormat constructor takes its separator symbols from
     * the default locale.
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");

    /**
     * Set only in the constructor, with both flags taken from the location feature switch in the
     * app configuration.
     */
    private final MutableLiveData<ViewFlags> locationState = new MutableLiveData<>();
    /**
     * Retailer summary rows from the comparison. The header's text is replaced by no_network,
     * no_fetch or no_retailer_support when the list cannot be filled.
     */
    private final MutableLiveData<StoreSearchResult> retailerSummaries = new MutableLiveData<>();
    /**
     * Pickup store summary rows. This list is filled only when the comparison was requested with a
     * known location.
     */
    private final MutableLiveData<StoreListState> pickupStoreSummaries = new MutableLiveData<>();
    /**
     * The short list of at most three stores shown above the full list. Term searches leave it
     * untouched.
     */
    private final MutableLiveData<StoreItemsState> storeSearchResults = new MutableLiveData<>();
    /**
     * The full store list. A term search fills it alone; a location-only search fills it together
     * with storeSearchResults.
     */
    private final MutableLiveData<StoreItemsState> storeList = new MutableLiveData<>();
    private final MutableLiveData<RetailerListState> retailerDetails = new MutableLiveData<>();
    private final MutableLiveData<RetailerSearchResult> pickupStoreDetails = new MutableLiveData<>();
    /**
     * Empty while no add is running. Otherwise it holds a ListSummary with an in-progress text, a
     * success message or the failure exception.
     */
    private final MutableLiveData<Maybe<ListSummary>> storeAddStatus = new MutableLiveData<>();
    /**
     * A PublishSubject only reaches observers subscribed when onNext runs, so an intent emitted
     * before the view subscribes is dropped.
     */
    private final io.reactivex.rxjava3.subjects.Subject intentSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();

    /**
     * The no-argument Handler binds to the looper of the thread that runs the constructor.
     * runStoreSearch posts to it to get back from the io thread.
     */
    private final Handler mainHandler;
    private final Synchronizer backend;
    private final StoresSynchronizer storeRepository;
    private final Server server;

    /**
     * A snapshot taken with blockingFirst. It is refreshed only by loadSavedStores, after a delete
     * or an add, and read by updateStoreLists.
     */
    private List<Store> savedStores;
    /**
     * The results of the last search made without a term. A non-null value makes refresh() return
     * early, and closeSearch and deleteStore rebuild the lists from it.
     */
    private StoreSearchResults lastSearchResults;

    private final LocationSource dataSource;
    /**
     * A non-null handle means the matching request is still running. locationDisposable and
     * postalCodeDisposable gate loadComparisonIfReady, and searchDisposable gates refresh().
     */
    private io.reactivex.rxjava3.disposables.Disposable locationDisposable;
    private io.reactivex.rxjava3.disposables.Disposable postalCodeDisposable;
    private io.reactivex.rxjava3.disposables.Disposable comparisonDisposable;
    private io.reactivex.rxjava3.disposables.Disposable searchDisposable;

    private boolean locationFeatureEnabled;
    private ServerTask searchTask;
    private String countryCode;
    private String postalCode;

    /**
     * Once a location arrives it is kept and reused by createLocationSource, so later searches and
     * comparisons skip waiting for a new fix.
     */
    private Maybe<Location> currentLocation = Maybe.empty();

    /* Arguments */
    private final int customerId;
    /**
     * The customer id comes from the args field named index.
     */
    private final String listName;
    private final ItemListSortOrder sortOrder;

    private final io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();

    /**
     * The intent must carry the ".input" extra as JSON of SelectStoreArgs, because the final
     * fields are read from it.
     */
    public SelectStoreViewModel(@NonNull Application application, @NonNull LocationSource dataSource, Intent intent) {
        super(application);

        this.dataSource = Objects.requireNonNull(dataSource);
        this.mainHandler = new Handler();
        this.backend = ((MelroroApp) getApplication()).getSynchronizer();
        // The store cache comes from the same Synchronizer that is stored in backend.
        this.storeRepository = ((MelroroApp) getApplication()).getSynchronizer().getStoreCache();
        this.server = ((MelroroApp) getApplication()).getServer();
        this.locationFeatureEnabled = ((MelroroApp) getApplication()).getConfiguration().isLocationFeatureEnabled();

        SelectStoreArgs args = JsonSerializer.getInstance().getGson().fromJson(intent.getStringExtra(".input"), SelectStoreArgs.class);
        this.customerId = args.index;
        this.listName = args.name;
        this.sortOrder = args.sortOrder;

        LOG.info("Creating");

        // Every list starts empty with a loading header, so the view shows spinners until
        // refresh() or a callback replaces the state.
        locationState.setValue(new ViewFlags(this.locationFeatureEnabled, this.locationFeatureEnabled));
        storeAddStatus.setValue(Maybe.empty());
        storeSearchResults.setValue(new StoreItemsState(new ArrayList<>(), true, new ActionHolder(true)));
        storeList.setValue(new StoreItemsState(new ArrayList<>(), true, new ActionHolder(true)));
        retailerSummaries.setValue(new StoreSearchResult(new ArrayList<>(), new ActionHolder(true), null));
        retailerDetails.setValue(new RetailerListState(new ArrayList<>(), new ActionHolder(true), null));
        pickupStoreDetails.setValue(new RetailerSearchResult(new ArrayList<>(), new ActionHolder(true), null));
        pickupStoreSummaries.setValue(new StoreListState(new ArrayList<>(), new ActionHolder(true)));

        // Saved stores load first, so any updateStoreLists call made later already has a list to
        // read. The stored postal code is then restored so refresh() can skip geocoding.
        loadSavedStores();
        loadPostalCodeFromPrefs();
    }

    /**
     * Builds the cart request for a pickup store detail row. It carries the store id and name but
     * no postal code. The retailer id goes into retailerName, the retailer's display name into
     * note, and the affiliate disclaimer flag into checked.
     */
    public CartInput toPickupRequest(PickupStore item) {
        CartInput input = new CartInput();
        input.customerId = getCustomerId();
        input.listName = getListName();
        input.retailerName = item.getRetailerId();
        input.note = item.getRetailerName();
        input.storeId = item.getStoreId();
        input.storeName = item.getStoreName();
        input.countryCode = getCountryCode();
        input.checked = item.isShowAffiliateDisclaimer();
        return input;
    }

    /**
     * Delivery-style request for a retailer summary row. Unlike the pickup variants it carries the
     * current postal code and no store.
     */
    public CartInput toRetailerSummaryRequest(ItemWithNote item) {
        CartInput input = new CartInput();
        input.customerId = getCustomerId();
        input.listName = getListName();
        input.retailerName = item.getRetailerId();
        input.note = item.getRetailerName();
        input.countryCode = getCountryCode();
        input.postalCode = getPostalCode();
        input.checked = item.isShowAffiliateDisclaimer();
        return input;
    }

    /**
     * Same fields as toRetailerSummaryRequest, taken from a retailer detail row.
     */
    public CartInput toRetailerRequest(RetailerSelection item) {
        CartInput input = new CartInput();
        input.customerId = getCustomerId();
        input.listName = getListName();
        input.retailerName = item.getRetailerId();
        input.note = item.getRetailerName();
        input.countryCode = getCountryCode();
        input.postalCode = getPostalCode();
        input.checked = item.isShowAffiliateDisclaimer();
        return input;
    }

    /**
     * Same fields as toPickupRequest, taken from a pickup store summary row.
     */
    public CartInput toPickupStoreRequest(PickupStoreSummary item) {
        CartInput input = new CartInput();
        input.customerId = getCustomerId();
        input.listName = getListName();
        input.retailerName = item.getRetailerId();
        input.note = item.getRetailerName();
        input.storeId = item.getStoreId();
        input.storeName = item.getStoreName();
        input.countryCode = getCountryCode();
        input.checked = item.isShowAffiliateDisclaimer();
        return input;
    }

    /**
     * A manually entered postal code is saved together with the country, which falls back to "se"
     * when none is known yet. The comparison then reloads at once, without waiting for any pending
     * location request.
     */
    public void updatePostalCode(String postalCode) {
        this.postalCode = postalCode;
        if (countryCode == null) {
            countryCode = "se";
        }
        savePostalCode();
        loadComparison();
    }

    public LiveData<StoreItemsState> getStoreList() {
        return storeList;
    }

    /**
     * An empty Maybe means a location-only search that fills both lists; a present term fills only
     * storeList. When offline, the lists are rebuilt from lastSearchResults and saved stores after
     * the no_network header is set.
     */
    public void search(Maybe<String> search) {
        if (!server.isNetworkConnected()) {
            if (!search.isPresent()) {
                storeSearchResults.setValue(new StoreItemsState(new ArrayList<>(), false, new ActionHolder(getAppContext().getString(R.string.no_network))));
            }
            storeList.setValue(new StoreItemsState(new ArrayList<>(), false, new ActionHolder(getAppContext().getString(R.string.no_network))));
            // For a term search, this rebuilds storeList from the last location results, or shows
            // no_network when there are none.
            updateStoreLists(!search.isPresent(), lastSearchResults);
        } else {
            // Leave search results untouched when searching
            if (!search.isPresent()) {
                storeSearchResults.setValue(new StoreItemsState(new ArrayList<>(), !search.isPresent(), new ActionHolder(true)));
            }

            // An empty term, for example after the user clears the field, empties storeList with a
            // plain header and sends no server request.
            if (search.isPresent() && search.get().length() == 0) {
                storeList.setValue(new StoreItemsState(new ArrayList<>(), false, new ActionHolder()));
            } else {
                // The loading flag is true only for location-only searches.
                storeList.setValue(new StoreItemsState(new ArrayList<>(), !search.isPresent(), new ActionHolder(true)));
                startSearch(search);
            }
        }
    }

    public boolean isStoreListEnabled() {
        return storeList.getValue().isLoading();
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void clearStoreList() {
        storeList.setValue(new StoreItemsState(new ArrayList<>(), false, new ActionHolder()));
    }

    public LiveData<ViewFlags> getLocationState() {
        return locationState;
    }

    public LiveData<StoreListState> getPickupStoreSummaries() {
        return pickupStoreSummaries;
    }

    public LiveData<StoreSearchResult> getRetailerSummaries() {
        return retailerSummaries;
    }

    public LiveData<StoreItemsState> getStoreSearchResults() {
        return storeSearchResults;
    }

    public io.reactivex.rxjava3.core.Observable getIntentSubject() {
        return intentSubject;
    }

    /**
     * Does nothing while a search is running or after location results are cached, so repeated
     * calls do not restart work. Without permission or with location off, a header with a settings
     * action is shown, the lists are rebuilt from saved stores, and the comparison runs without
     * location.
     */
    public void refresh() {
        if (searchDisposable != null || lastSearchResults != null) {
            return;
        }

        if (!LocationUtils.hasFinePermission(getAppContext())) {
            storeSearchResults.setValue(new StoreItemsState(new ArrayList<>(), true, new ActionHolder(getAppContext().getString(R.string.no_permission), getAppContext().getString(R.string.settings), this::openAppSettings)));
            // storeList receives the same state object as storeSearchResults, not a copy.
            storeList.setValue(storeSearchResults.getValue());
            pickupStoreSummaries.setValue(new StoreListState(new ArrayList<>(), storeSearchResults.getValue().getHeader()));
            pickupStoreDetails.setValue(new RetailerSearchResult(new ArrayList<>(), pickupStoreSummaries.getValue().getStatus(), postalCode));
            // lastSearchResults is null here, given the early return above, so updateStoreLists
            // fills the short list with up to two saved stores and keeps this header's permission
            // text.
            updateStoreLists(true, lastSearchResults);
            // Both disposables are null on this path unless an earlier fetch is still running, so
            // the comparison normally starts at once, using the stored or server-supplied postal
            // code.
            loadComparisonIfReady();
        } else if (!LocationUtils.isLocationEnabled(getAppContext())) {
            storeSearchResults.setValue(new StoreItemsState(new ArrayList<>(), true, new ActionHolder(getAppContext().getString(R.string.no_location_permission), getAppContext().getString(R.string.settings), this::openLocationSettings)));
            storeList.setValue(storeSearchResults.getValue());
            pickupStoreSummaries.setValue(new StoreListState(new ArrayList<>(), storeSearchResults.getValue().getHeader()));
            pickupStoreDetails.setValue(new RetailerSearchResult(new ArrayList<>(), pickupStoreSummaries.getValue().getStatus(), postalCode));
            updateStoreLists(true, lastSearchResults);
            loadComparisonIfReady();
        } else {
            // Geocoding runs only when no postal code is known. Otherwise postalCodeDisposable
            // stays null and only the location fetch gates the comparison.
            search(Maybe.empty());
            if (postalCode == null) fetchPostalCode();
            fetchLocation();
        }
    }

    /**
     * After a term search, this restores storeList from the cached location-only results.
     */
    public void closeSearch() {
        Analytics.getInstance().firstTimeClicked("search_close");
        updateStoreLists(true, lastSearchResults);
    }

    /**
     * Disposing every handle and cancelling the add task stops their callbacks from writing
     * LiveData after the model is cleared.
     */
    @Override
    protected void onCleared() {
        LOG.info("Clearing");

        super.onCleared();

        disposables.dispose();

        if (searchTask != null) {
            searchTask.cancel(true);
        }

        if (comparisonDisposable != null) {
            comparisonDisposable.dispose();
        }

        if (postalCodeDisposable != null) {
            postalCodeDisposable.dispose();
        }

        if (locationDisposable != null) {
            locationDisposable.dispose();
        }

        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
    }

    /**
     * The snapshot is reloaded before the rebuild, so the deleted store drops out of both lists.
     */
    public void deleteStore(int storeId) {
        Analytics.getInstance().firstTimeClicked("delete");
        storeRepository.deleteStore(storeId);
        loadSavedStores();
        updateStoreLists(true, lastSearchResults);
    }

    public LiveData<Maybe<ListSummary>> getStoreAddStatus() {
        return storeAddStatus;
    }

    public LiveData<RetailerListState> getRetailerDetails() {
        return retailerDetails;
    }

    public LiveData<RetailerSearchResult> getPickupStoreDetails() {
        return pickupStoreDetails;
    }

    /**
     * Shows an add-in-progress summary, then runs the ServerTask. The task runs persistStore and
     * reports through onStoreAdded or onStoreAddFailed. A second call replaces the searchTask
     * reference, so cancelSearch and onCleared reach only the latest task.
     */
    public void persistStoreAdded(String value) {
        storeAddStatus.setValue(Maybe.of(new ListSummary(
                "new_store",
                Maybe.of(R.string.add_store),
                Maybe.empty(),
                Maybe.empty()
        )));

        searchTask = new ServerTask(backend, () -> persistStore(value), () -> onStoreAdded(value), ex -> onStoreAddFailed(value, (Exception) ex));
        searchTask.execute();
    }

    /**
     * Does nothing when no add task is held. Otherwise it cancels the task and hides the status.
     */
    public void cancelSearch() {
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
            storeAddStatus.setValue(Maybe.empty());
        }
    }

    /**
     * Writes to the same private preferences file and keys that loadPostalCodeFromPrefs reads.
     * apply() commits in the background, and putString with null removes the key.
     */
    private void savePostalCode() {
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences("Melroro.se", Context.MODE_PRIVATE).edit();
        editor.putString("postal_code", postalCode);
        editor.putString("country_code", countryCode);
        editor.apply();
    }

    /**
     * The intent is emitted instead of started because the ViewModel has no activity. It opens
     * this app's details page, identified by a package URI.
     */
    private void openAppSettings() {
        Analytics.getInstance().clicked("no_permission_text");

        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getAppContext().getPackageName(), null));
        intentSubject.onNext(intent);
    }

    /**
     * The intent is emitted only when some activity can handle it. Otherwise tapping the header
     * action does nothing.
     */
    private void openLocationSettings() {
        Analytics.getInstance().clicked("no_location_text");

        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(getAppContext().getPackageManager()) != null) {
            intentSubject.onNext(intent);
        }
    }

    private Context getAppContext() {
        return getApplication().getApplicationContext();
    }

    /**
     * When offline, no subscription is made, so locationDisposable stays null and this path
     * triggers no comparison. Online, first(Maybe.empty()) and onErrorReturnItem turn completion,
     * errors and the five-second timeout into an empty value, so onLocationFetched runs once.
     */
    private void fetchLocation() {
        LOG.info("Starting fetching location for comparison");

        if (!server.isNetworkConnected()) {
            pickupStoreSummaries.setValue(new StoreListState(new ArrayList<>(), new ActionHolder(getAppContext().getString(R.string.no_network))));
        } else {
            Context context = getApplication().getApplicationContext();
            pickupStoreSummaries.setValue(new StoreListState(new ArrayList<>(), new ActionHolder(true)));
            locationDisposable = createLocationSource()
                    .first(Maybe.empty())
                    .onErrorReturnItem(Maybe.empty())
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(location -> onLocationFetched((Maybe<Location>) location), error -> ((Throwable) error).printStackTrace());
        }
    }

    /**
     * Geocoding blocks, so the map step runs on the io scheduler and only the result is observed
     * on the main thread. Errors and timeouts become an empty location, which reverseGeocode turns
     * into an empty address.
     */
    private void fetchPostalCode() {
        LOG.info("Starting fetching postal code");

        if (!server.isNetworkConnected()) {
            retailerSummaries.setValue(new StoreSearchResult(new ArrayList<>(), new ActionHolder(getAppContext().getString(R.string.no_network)), postalCode));
            retailerDetails.setValue(new RetailerListState(new ArrayList<>(), new ActionHolder(getAppContext().getString(R.string.no_network)), postalCode));
            pickupStoreDetails.setValue(new RetailerSearchResult(new ArrayList<>(), new ActionHolder(getAppContext().getString(R.string.no_network)), postalCode));
        } else {
            Context context = getApplication().getApplicationContext();
            retailerSummaries.setValue(new StoreSearchResult(new ArrayList<>(), new ActionHolder(true), postalCode));
            retailerDetails.setValue(new RetailerListState(new ArrayList<>(), new ActionHolder(true), postalCode));
            pickupStoreDetails.setValue(new RetailerSearchResult(new ArrayList<>(), new ActionHolder(true), postalCode));
            postalCodeDisposable = createLocationSource()
                    .first(Maybe.empty())
                    .onErrorReturnItem(Maybe.empty())
                    .observeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .map(location -> reverseGeocode(context, (Maybe) location))
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(address -> onPostalCodeRequested((Maybe<Address>) address), error -> ((Throwable) error).printStackTrace());
        }
    }

    /**
     * Offline states are set only when a postal code was stored. Otherwise the lists keep their
     * loading headers until refresh() decides.
     */
    private void loadPostalCodeFromPrefs() {
        postalCode = getAppContext().getSharedPreferences("Melroro.se", Context.MODE_PRIVATE).getString("postal_code", null);
        countryCode = getAppContext().getSharedPreferences("Melroro.se", Context.MODE_PRIVATE).getString("country_code", null);
        if (postalCode != null && !server.isNetworkConnected()) {
            retailerSummaries.setValue(new StoreSearchResult(new ArrayList<>(), new ActionHolder(getAppContext().getString(R.string.no_network)), postalCode));
            retailerDetails.setValue(new RetailerListState(new ArrayList<>(), new ActionHolder(getAppContext().getString(R.string.no_network)), postalCode));
            pickupStoreDetails.setValue(new RetailerSearchResult(new ArrayList<>(), new ActionHolder(getAppContext().getString(R.string.no_network)), postalCode));
        }
    }

    /**
     * blockingFirst blocks the calling thread until the store publisher emits its first list.
     */
    private void loadSavedStores() {
        savedStores = (List<Store>) storeRepository.getPublisher().blockingFirst();
    }

    /**
     * currentLocation is copied into a local so the callback sees the same location the request
     * used. onComparisonLoaded fills the pickup lists only when that location was present.
     * Starting again overwrites comparisonDisposable without disposing the earlier request.
     */
    private void loadComparison() {
        if (!server.isNetworkConnected()) {
            pickupStoreSummaries.setValue(new StoreListState(new ArrayList<>(), new ActionHolder(getAppContext().getString(R.string.no_network))));
            retailerSummaries.setValue(new StoreSearchResult(new ArrayList<>(), new ActionHolder(getAppContext().getString(R.string.no_network)), postalCode));
            retailerDetails.setValue(new RetailerListState(new ArrayList<>(), new ActionHolder(getAppContext().getString(R.string.no_network)), postalCode));
            pickupStoreDetails.setValue(new RetailerSearchResult(new ArrayList<>(), new ActionHolder(getAppContext().getString(R.string.no_network)), postalCode));
        } else {
            retailerSummaries.setValue(new StoreSearchResult(new ArrayList<>(), new ActionHolder(true), postalCode));
            retailerDetails.setValue(new RetailerListState(new ArrayList<>(), new ActionHolder(true), postalCode));
            pickupStoreDetails.setValue(new RetailerSearchResult(new ArrayList<>(), new ActionHolder(true), postalCode));
            Maybe<Location> location = currentLocation;
            comparisonDisposable = ServerRequests.fetchAsync(server, s -> fetchComparison(location, (Server) s))
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> onComparisonLoaded(location, (ShoppingComparison) result), error -> onComparisonFailed((Throwable) error));
        }
    }

    /**
     * The comparison needs both the location and the postal code lookups settled. Each callback
     * clears its handle before calling this.
     */
    private void loadComparisonIfReady() {
        if (locationDisposable == null && postalCodeDisposable == null) {
            loadComparison();
        }
    }

    /**
     * Reads the countryCode and postalCode fields when the request runs, not when it was
     * scheduled.
     */
    private ShoppingComparison fetchComparison(Maybe<Location> location, Server server) {
        return server.getShoppingComparison(customerId, countryCode, postalCode, location);
    }

    /**
     * A postal code reported by the server fills in only when none is known, and it is not written
     * to preferences. Empty retailer lists still get a no_retailer_support header. Without a
     * location the pickup lists keep whatever state they already had.
     */
    private void onComparisonLoaded(Maybe<Location> location, ShoppingComparison result) {
        LOG.info("Got %d retailers and %d pickup stores for shopping comparison", result.retailers.size(), result.pickupStores.size());
        comparisonDisposable = null;

        if (postalCode == null) {
            postalCode = result.postalCode;
        }

        List<ItemWithNote> retailerSummaries = result.retailers.stream().map(this::mapRetailerSummary).collect(Collectors.toList());
        if (retailerSummaries.isEmpty()) {
            this.retailerSummaries.setValue(new StoreSearchResult(retailerSummaries, new ActionHolder(getAppContext().getString(R.string.no_retailer_support)), postalCode));
        } else {
            this.retailerSummaries.setValue(new StoreSearchResult(retailerSummaries, new ActionHolder(), postalCode));
        }

        List<RetailerSelection> retailerDetails = result.retailers.stream().map(retailer -> mapRetailerDetail(result, retailer)).collect(Collectors.toList());
        if (retailerDetails.isEmpty()) {
            this.retailerDetails.setValue(new RetailerListState(retailerDetails, new ActionHolder(getAppContext().getString(R.string.no_retailer_support)), postalCode));
        } else {
            this.retailerDetails.setValue(new RetailerListState(retailerDetails, new ActionHolder(), postalCode));
        }

        if (location.isPresent()) {
            List<PickupStoreSummary> storeSummaries = result.pickupStores.stream().map(this::mapPickupSummary).collect(Collectors.toList());
            // Each pickup store's own retailer, in store order, becomes the retailer list passed
            // to toPickupDetail.
            List<ShoppingComparisonRetailer> storeRetailers = result.pickupStores.stream().map(SelectStoreViewModel::getRetailerOfStore).collect(Collectors.toList());
            List<PickupStore> storeDetails = result.pickupStores.stream().map(store -> mapPickupDetail(storeRetailers, store)).collect(Collectors.toList());
            if (storeSummaries.isEmpty()) {
                pickupStoreSummaries.setValue(new StoreListState(storeSummaries, new ActionHolder(getAppContext().getString(R.string.no_store_support))));
                pickupStoreDetails.setValue(new RetailerSearchResult(storeDetails, new ActionHolder(getAppContext().getString(R.string.no_store_support)), postalCode));
            } else {
                pickupStoreSummaries.setValue(new StoreListState(storeSummaries, new ActionHolder()));
                pickupStoreDetails.setValue(new RetailerSearchResult(storeDetails, new ActionHolder(), postalCode));
            }
        }
    }

    /**
     * Unlike a success, a failure overwrites the pickup lists as well, even when no location was
     * used.
     */
    private void onComparisonFailed(Throwable error) {
        LOG.warning(error, "Shopping comparison failed");
        comparisonDisposable = null;
        pickupStoreSummaries.setValue(new StoreListState(new ArrayList<>(), new ActionHolder(getAppContext().getString(R.string.no_fetch))));
        retailerSummaries.setValue(new StoreSearchResult(new ArrayList<>(), new ActionHolder(getAppContext().getString(R.string.no_fetch)), postalCode));
        retailerDetails.setValue(new RetailerListState(new ArrayList<>(), new ActionHolder(getAppContext().getString(R.string.no_fetch)), postalCode));
        pickupStoreDetails.setValue(new RetailerSearchResult(new ArrayList<>(), new ActionHolder(getAppContext().getString(R.string.no_fetch)), postalCode));
    }

    /**
     * An empty result keeps any earlier location rather than clearing it. The handle is cleared
     * before the gate check, or loadComparisonIfReady would never run.
     */
    private void onLocationFetched(Maybe<Location> location) {
        LOG.info("fetchLocationForPickupStores: Got location %s", location.isPresent());
        locationDisposable = null;
        if (location.isPresent()) {
            currentLocation = location;
        }
        loadComparisonIfReady();
    }

    /**
     * The handle is cleared before the gate check for the same reason as in onLocationFetched.
     */
    private void onPostalCodeRequested(Maybe<Address> address) {
        postalCodeDisposable = null;
        address.ifPresent(this::onPostalCodeFetched);
        loadComparisonIfReady();
    }

    /**
     * Both fields are overwritten even when the Address lacks them, so a null postal code replaces
     * the one loaded from preferences in memory. The values are saved only when both are present.
     */
    private void onPostalCodeFetched(Address address) {
        postalCode = address.getPostalCode();
        countryCode = address.getCountryCode();
        LOG.info("Got postal code %s in country %s", postalCode, countryCode);
        if (postalCode != null && countryCode != null) {
            savePostalCode();
        }
    }

    /**
     * The previous search subscription is disposed so the newest request replaces it. The term is
     * logged through passThrough, with an empty string when there is none.
     */
    private void startSearch(Maybe<String> term) {
        LOG.info("Initating search %s", term.map(SelectStoreViewModel::passThrough).orElse(""));
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
        searchDisposable = createLocationSource()
                .first(Maybe.empty())
                .onErrorReturnItem(Maybe.empty())
                .observeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .subscribe(location -> runStoreSearch(term, (Maybe<Location>) location), error -> ((Throwable) error).printStackTrace());
    }

    /**
     * Three sources: a cached location is returned at once; when location is on and fine
     * permission granted, device updates arrive through a five-second timeout and
     * FlowUtils.wrapWithFilter; otherwise a single empty value. Every caller takes the first item
     * and maps errors to empty.
     */
    private io.reactivex.rxjava3.core.Observable createLocationSource() {
        if (currentLocation.isPresent()) {
            return io.reactivex.rxjava3.core.Observable.just(currentLocation);
        } else if (LocationUtils.isLocationEnabled(getAppContext()) && LocationUtils.hasFinePermission(getAppContext())) {
            return dataSource.observe()
                    .timeout(5000L, TimeUnit.MILLISECONDS)
                    .compose(FlowUtils.wrapWithFilter());
        } else {
            return io.reactivex.rxjava3.core.Observable.just(Maybe.empty());
        }
    }

    /**
     * Runs on the io thread, so every state change is posted to mainHandler. Without a location
     * and without a term, it fails without calling the server. When not logged in, or when
     * searchStores throws, the result stays null and updateStoreLists treats it like no network.
     */
    private void runStoreSearch(Maybe<String> term, Maybe<Location> location) {
        // The handle is cleared first, on the main thread, so that refresh() and startSearch() see
        // no search in flight once this one has produced a location.
        mainHandler.post(() -> {
            searchDisposable = null;
            if (location.isPresent()) {
                currentLocation = location;
            }
        });
        if (!location.isPresent() && !term.isPresent()) {
            mainHandler.post(() -> onSearchFailed(term));
        } else {
            StoreSearchResults result = null;
            if (server.isLoggedIn()) {
                try {
                    result = server.searchStores(term, location);
                    LOG.info("Search done, " + (result == null ? "no results" : "have results"));
                } catch (Exception ex) {
                    LOG.info("Failed fetching stores from server");
                }
            }
            final StoreSearchResults finalResult = result;
            mainHandler.post(() -> onSearchResults(term, finalResult));
        }
    }

    /**
     * Only location-only results are cached, so a term search never replaces the nearby list that
     * closeSearch and deleteStore rebuild from. A null result clears the cache, which lets a later
     * refresh() search again.
     */
    private void onSearchResults(Maybe<String> term, StoreSearchResults result) {
        if (!term.isPresent()) {
            lastSearchResults = result;
        }
        updateStoreLists(!term.isPresent(), result);
    }

    /**
     * Both lists get the no_search header; the loading flag mirrors whether this was a
     * location-only search.
     */
    private void onSearchFailed(Maybe<String> term) {
        storeSearchResults.setValue(new StoreItemsState(new ArrayList<>(), !term.isPresent(), new ActionHolder(getAppContext().getString(R.string.no_search))));
        storeList.setValue(new StoreItemsState(new ArrayList<>(), !term.isPresent(), new ActionHolder(getAppContext().getString(R.string.no_search))));
    }

    /**
     * The parameter shadows the field. loadResults is true for location-only searches, which write
     * both lists. Example with five results and a user-added saved store X: the short list is
     * results 0, 1 and X, and the full list is all five results followed by saved stores whose id
     * matches no item.
     */
    public void updateStoreLists(boolean loadResults, StoreSearchResults lastSearchResults) {
        if (lastSearchResults != null && lastSearchResults.stores.isEmpty()) {
            // No results found
            storeList.setValue(new StoreItemsState(new ArrayList<>(), loadResults, new ActionHolder(getAppContext().getString(R.string.search_results_empty))));
            // An empty result list gives both lists the search_results_empty header, but only a
            // location-only search copies it into the short list.
            if (loadResults) {
                storeSearchResults.setValue(storeList.getValue());
            }
        } else if (loadResults) {
            // No search term
            if (lastSearchResults == null) {
                // No network
                String header = storeSearchResults.getValue().getHeader().getText();
                // The existing header text, such as a permission message, is kept; no_network is
                // used only when there is none.
                if (header == null) {
                    header = getAppContext().getString(R.string.no_network);
                }
                // With no results, the short list is the first two saved stores and the full list
                // is all saved stores, both without distances.
                storeSearchResults.setValue(new StoreItemsState(
                        savedStores.stream().limit(2).map(SelectStoreViewModel::toTopStoreItem).collect(Collectors.toList()),
                        loadResults,
                        new ActionHolder(
                                header,
                                storeSearchResults.getValue().getHeader().getSubtitle(),
                                storeSearchResults.getValue().getHeader().getAction()
                        )
                ));
                storeList.setValue(new StoreItemsState(
                        savedStores.stream().map(SelectStoreViewModel::toSelectedStoreItem).collect(Collectors.toList()),
                        loadResults,
                        storeSearchResults.getValue().getHeader()
                ));
            } else {
                // Results from network
                List<StoreItem> items = new ArrayList<>();

                // Add the first two search results
                lastSearchResults.stores.stream().limit(2).forEach(result -> addSearchResult(items, result));

                // Add custom store if exists, else just add the third item
                Optional<Store> customStore = savedStores.stream().filter(SelectStoreViewModel::isUserAdded).findFirst();
                // A user-added saved store takes the third slot. Otherwise the third search result
                // is used, if there is one.
                if (customStore.isPresent()) {
                    items.add(new StoreItem(customStore.get().id, customStore.get().name, null, true));
                } else if (lastSearchResults.stores.size() > 2) {
                    Store store = lastSearchResults.stores.get(2);
                    items.add(new StoreItem(store.id, store.name, formatDistance(store.distance), false));
                }

                storeSearchResults.setValue(new StoreItemsState(items, loadResults, new ActionHolder()));
                List<StoreItem> allItems = new ArrayList<>();

                // Add up to seven search results, then the saved stores not already listed
                lastSearchResults.stores.stream().limit(7).forEach(store -> addRecentStore(allItems, store));
                // isNotInList matches a saved store's id against each item's order field.
                savedStores.stream().filter(saved -> isNotInList(allItems, saved)).forEach(store -> addDefaultStore(allItems, store));

                storeList.setValue(new StoreItemsState(allItems, loadResults, new ActionHolder()));
            }
        } else if (lastSearchResults == null) {
            // A term search with no results object shows no_network.
            storeList.setValue(new StoreItemsState(new ArrayList<>(), loadResults, new ActionHolder(getAppContext().getString(R.string.no_network))));
        } else {
            // A term search lists every result with its distance, with no limit.
            storeList.setValue(new StoreItemsState(lastSearchResults.stores.stream().map(this::toNearbyStoreItem).collect(Collectors.toList()), loadResults, new ActionHolder()));
        }
    }

    /**
     * After the success message, the snapshot is reloaded and the first saved store whose name
     * matches case-insensitively is put at the top of the current full list. An entry already in
     * the list is not removed, so it can appear twice.
     */
    private void onStoreAdded(String value) {
        storeAddStatus.setValue(Maybe.of(new ListSummary(
                "new_store",
                Maybe.empty(),
                Maybe.of(String.format(getApplication().getString(R.string.info_store_added), value)),
                Maybe.empty()
        )));
        loadSavedStores();

        // Insert saved store at top if exists
        List<StoreItem> currentSelection = new ArrayList<>(storeList.getValue().getEntries());
        savedStores.stream()
                .filter(s -> hasStoreNamed(value, s))
                .findFirst()
                .ifPresent(s -> insertStoreAtTop(currentSelection, s));

        // The full list takes the short list's current header.
        storeList.setValue(new StoreItemsState(currentSelection, true, storeSearchResults.getValue().getHeader()));
    }

    /**
     * The exception itself goes into the status so the view can show it.
     */
    private void onStoreAddFailed(String store, Exception ex) {
        LOG.error(ex, "Failed add store %s", store);
        storeAddStatus.setValue(Maybe.of(new ListSummary(
                "new_store",
                Maybe.empty(),
                Maybe.empty(),
                Maybe.of(ex)
        )));
    }

    /**
     * Runs as the ServerTask body started by persistStoreAdded.
     */
    private void persistStore(String result) {
        storeRepository.addStore(result);
        LOG.debug("Successfully added store %s", result);
    }

    /**
     * Across all StoreItem constructions here, the last argument is true for saved stores, which
     * have no distance, and false for search results, which carry one.
     */
    private static StoreItem toTopStoreItem(Store store) {
        return new StoreItem(store.id, store.name, null, true);
    }

    private static StoreItem toSelectedStoreItem(Store store) {
        return new StoreItem(store.id, store.name, null, true);
    }

    private void addSearchResult(List<StoreItem> items, Store result) {
        items.add(new StoreItem(result.id, result.name, formatDistance(result.distance), false));
    }

    private static boolean isUserAdded(Store store) {
        return store.isAddedByUser;
    }

    private void addRecentStore(List<StoreItem> items, Store store) {
        items.add(new StoreItem(store.id, store.name, formatDistance(store.distance), false));
    }

    private static boolean hasStoreNamed(String store, Store s) {
        return s.name.equalsIgnoreCase(store);
    }

    private static void insertStoreAtTop(List<StoreItem> currentSelection, Store s) {
        currentSelection.add(0, new StoreItem(s.id, s.name, null, true));
    }

    private static boolean isNotInList(List<StoreItem> items, Store saved) {
        return items.stream().noneMatch(item -> isSameStore(saved, item));
    }

    private static boolean isSameStore(Store saved, StoreItem item) {
        return saved.id == item.order;
    }

    private static void addDefaultStore(List<StoreItem> items, Store saved) {
        items.add(new StoreItem(saved.id, saved.name, null, true));
    }

    private StoreItem toNearbyStoreItem(Store result) {
        return new StoreItem(result.id, result.name, formatDistance(result.distance), false);
    }

    /**
     * Input is in metres; null gives null, so no distance is shown. 12345 becomes "12 km" (integer
     * division truncates), 10000 becomes "10.0 km" because the test is strictly greater, 2360
     * becomes "2.4 km", and 987 rounds down to "980 m".
     */
    private String formatDistance(Integer distance) {
        if (distance != null) {
            if (distance > 10000) {
                return distance / 1000 + " km";
            } else if (distance > 1000) {
                return DECIMAL_FORMAT.format(distance / 1000.0) + " km";
            } else {
                int rounded = distance - distance % 10;
                return rounded + " m";
            }
        } else {
            return null;
        }
    }

    private ItemWithNote mapRetailerSummary(ShoppingComparisonRetailer item) {
        return toRetailerSummary(item);
    }

    private PickupStoreSummary mapPickupSummary(ShoppingComparisonPickupStore store) {
        return toPickupSummary(store);
    }

    public String getListName() {
        return listName;
    }

    public int getCustomerId() {
        return customerId;
    }

    public ItemListSortOrder getSortOrder() {
        return sortOrder;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * INVISIBLE keeps the view's space. It is chosen when there are no values, when the aspect is
     * absent, or when it is marked irrelevant.
     */
    private int getRelevanceVisibility(List<ShoppingComparisonValue> compVals, ShoppingComparisonAspect aspect) {
        if (compVals == null) {
            return View.INVISIBLE;
        }
        Optional<ShoppingComparisonValue> comp = compVals.stream().filter(cv -> aspect.equals(cv.aspect)).findFirst();
        return comp.isPresent() && !comp.get().irrelevant ? View.VISIBLE : View.INVISIBLE;
    }

    /**
     * A present percentage is raised to at least 10, so 4 gives 10 and 55 stays 55. A missing
     * list, aspect or value gives 0.
     */
    private int findPercent(List<ShoppingComparisonValue> compVals, ShoppingComparisonAspect aspect) {
        if (compVals == null) {
            return 0;
        }
        Optional<ShoppingComparisonValue> comp = compVals.stream().filter(cv -> aspect.equals(cv.aspect)).findFirst();
        return comp.isPresent() && comp.get().valuePercent != null ? (comp.get().valuePercent < 10 ? 10 : comp.get().valuePercent) : 0;
    }

    @Nullable
    private Float findQuality(List<ShoppingComparisonValue> compVals, ShoppingComparisonAspect aspect) {
        if (compVals == null) {
            return null;
        }
        return compVals.stream().filter(cv -> aspect.equals(cv.aspect)).findFirst().map(cv -> cv.quality).orElse(null);
    }

    /**
     * The comparisons are strict: 3.0 is high, 2.0 is medium, exactly 1.33 is low, and null maps
     * to the noQuality colour.
     */
    @ColorInt
    private int getQualityColor(@Nullable Float quality) {
        if (quality == null) {
            return getAppContext().getColor(R.color.noQuality);
        } else if (quality > 2.66F) {
            return getAppContext().getColor(R.color.highQuality);
        } else if (quality > 1.33F) {
            return getAppContext().getColor(R.color.mediumQuality);
        } else {
            return getAppContext().getColor(R.color.lowQuality);
        }
    }

    private RetailerSelection mapRetailerDetail(ShoppingComparison result, ShoppingComparisonRetailer item) {
        return toRetailerDetail(item, result.retailers);
    }

    /**
     * Label visibilities depend on both the chosen logo and whether the retailer can be selected.
     */
    private RetailerSelection toRetailerDetail(ShoppingComparisonRetailer source, List<ShoppingComparisonRetailer> allRetailers) {
        ShopInfo shopInfo = toComparisonDetails(source, allRetailers);
        String logoUrl = findLogoUrl(source.retailerInfo);
        return new RetailerSelection(shopInfo, logoUrl, getLabelVisibility(logoUrl, shopInfo), getAlternateLabelVisibility(logoUrl, shopInfo));
    }

    /**
     * The label is shown only with a non-empty logo URL on a selectable item. The alternate label
     * is always the opposite, so exactly one of the two is visible.
     */
    private int getLabelVisibility(String logoUrl, ItemData itemData) {
        return logoUrl == null || logoUrl.isEmpty() || !itemData.isSelectable() ? View.GONE : View.VISIBLE;
    }

    private int getAlternateLabelVisibility(String logoUrl, ItemData itemData) {
        return getLabelVisibility(logoUrl, itemData) == View.VISIBLE ? View.GONE : View.VISIBLE;
    }

    /**
     * Summary rows carry only the retailer data and logo, without delivery text or comparison
     * bars.
     */
    private ItemWithNote toRetailerSummary(ShoppingComparisonRetailer source) {
        ItemData itemData = toRetailerInfo(source);
        String logoUrl = findLogoUrl(source.retailerInfo);
        return new ItemWithNote(itemData, logoUrl);
    }

    /**
     * A pickup summary pairs the store's retailer data with the store id, name and formatted
     * distance.
     */
    private PickupStoreSummary toPickupSummary(ShoppingComparisonPickupStore source) {
        ItemData retailer = toRetailerInfo(source.retailer);
        Store store = source.store;
        return new PickupStoreSummary(retailer, store.id, store.name, formatDistance(store.distance));
    }

    /**
     * A version above 5 or premium status disables the retailer with the upgrade message. It is
     * checked first, so it wins over unavailable. Each tag badge is GONE when the tags list is
     * null or lacks that tag.
     */
    private ItemData toRetailerInfo(ShoppingComparisonRetailer retailer) {
        ShoppingComparisonRetailerInfo retailerInfo = retailer.retailerInfo;
        List<ShoppingComparisonTag> tags = retailer.comparisonTags;
        String disabledMessage = null;
        boolean selectable = true;
        if (retailerInfo.version > 5 || retailerInfo.premium) {
            disabledMessage = getAppContext().getString(R.string.retailer_upgrade_required);
            selectable = false;
        } else if (retailerInfo.unavailable) {
            disabledMessage = getAppContext().getString(R.string.retailer_unavailable);
            selectable = false;
        }
        return new ItemData(
                retailerInfo.id,
                retailerInfo.name,
                selectable,
                disabledMessage,
                retailerInfo.showAffiliateDisclaimer,
                tags != null && tags.contains(ShoppingComparisonTag.BestMatch) ? View.VISIBLE : View.GONE,
                tags != null && tags.contains(ShoppingComparisonTag.LowestPrice) ? View.VISIBLE : View.GONE,
                tags != null && tags.contains(ShoppingComparisonTag.EarliestDelivery) ? View.VISIBLE : View.GONE
        );
    }

    /**
     * The comparator is reversed, so min picks the largest area: of 64x64 and 128x128 images, the
     * 128x128 URL wins. The result is null when there is no logo list or no png or jpg image with
     * both dimensions.
     */
    private String findLogoUrl(ShoppingComparisonRetailerInfo retailerInfo) {
        AtomicReference<String> reference = new AtomicReference<>();
        if (retailerInfo.logo != null) {
            retailerInfo.logo.stream()
                    .filter(SelectStoreViewModel::isSupportedFormat)
                    .filter(SelectStoreViewModel::hasDimensions)
                    .min((o1, o2) -> Integer.compare(o2.width * o2.height, o1.width * o1.height))
                    .ifPresent(value -> reference.set(value.url));
        }
        return reference.get();
    }

    /**
     * The format is compared by calling equals on it, so every ImageRef reaching this filter needs
     * a non-null format.
     */
    private static boolean isSupportedFormat(ImageRef data) {
        return data.format.equals("png") || data.format.equals("jpg");
    }

    private static boolean hasDimensions(ImageRef data) {
        return data.width != null && data.height != null;
    }

    /**
     * "EE" gives the short weekday in the default locale, which is then capitalised. Hours use "H"
     * without padding, so an English Monday slot from 8:00 to 10:00 reads "Mon 8-10". Missing
     * info, an incomplete slot or any other missing reason gives unknown_delivery.
     */
    private String formatDeliveryInfo(ShoppingComparisonRetailer retailer) {
        ShoppingComparisonDeliveryInfo deliveryInfo = retailer.deliveryInfo;
        if (deliveryInfo != null) {
            if (deliveryInfo.hasSlotInfo && deliveryInfo.earliestSlotStart != null && deliveryInfo.earliestSlotEnd != null) {
                String weekday = retailer.deliveryInfo.earliestSlotStart.toString(DateTimeFormat.forPattern("EE").withLocale(Locale.getDefault()));
                String weekdayCapitalized = weekday.substring(0, 1).toUpperCase() + weekday.substring(1);
                String fromHour = retailer.deliveryInfo.earliestSlotStart.toString(DateTimeFormat.forPattern("H").withLocale(Locale.getDefault()));
                String toHour = retailer.deliveryInfo.earliestSlotEnd.toString(DateTimeFormat.forPattern("H").withLocale(Locale.getDefault()));

                return weekdayCapitalized + " " + fromHour + "-" + toHour;
            } else if (deliveryInfo.slotInfoMissingReason == SlotInfoMissingReason.NoSlotsAvailable) {
                return getAppContext().getString(R.string.no_delivery);
            }
        }
        return getAppContext().getString(R.string.unknown_delivery);
    }

    private PickupStore mapPickupDetail(List<ShoppingComparisonRetailer> allRetailers, ShoppingComparisonPickupStore item) {
        return toPickupDetail(item, allRetailers);
    }

    /**
     * A pickup detail combines full comparison data for the store's retailer with the store's id,
     * name and distance.
     */
    @NonNull
    private PickupStore toPickupDetail(ShoppingComparisonPickupStore source, List<ShoppingComparisonRetailer> allRetailers) {
        ShopInfo shopInfo = toComparisonDetails(source.retailer, allRetailers);
        Store store = source.store;
        return new PickupStore(shopInfo, store.id, store.name, formatDistance(store.distance));
    }

    /**
     * Match and Economy each get a percentage and a quality colour. Only Economy gets a relevance
     * visibility.
     */
    private ShopInfo toComparisonDetails(ShoppingComparisonRetailer source, List<ShoppingComparisonRetailer> allRetailers) {
        ItemData itemData = toRetailerInfo(source);
        String deliveryInfo = formatDeliveryInfo(source);
        return new ShopInfo(
                itemData,
                deliveryInfo,
                findPercent(source.comparisonValues, ShoppingComparisonAspect.Match),
                getQualityColor(findQuality(source.comparisonValues, ShoppingComparisonAspect.Match)),
                getRelevanceVisibility(source.comparisonValues, ShoppingComparisonAspect.Economy),
                findPercent(source.comparisonValues, ShoppingComparisonAspect.Economy),
                getQualityColor(findQuality(source.comparisonValues, ShoppingComparisonAspect.Economy))
        );
    }

    private static ShoppingComparisonRetailer getRetailerOfStore(ShoppingComparisonPickupStore store) {
        return store.retailer;
    }

    /**
     * Runs on the io thread from fetchPostalCode and asks for a single address. Any geocoder
     * exception is logged and yields an empty result, as does an empty location.
     */
    private static Maybe reverseGeocode(Context context, Maybe locationMaybe) {
        LOG.info("FetchPostalCode: Got location %s", locationMaybe.isPresent());
        if (locationMaybe.isPresent()) {
            List<Address> addresses = new ArrayList<>();
            try {
                Geocoder cocoder = new Geocoder(context);
                addresses = cocoder.getFromLocation(
                        ((Location) locationMaybe.get()).getLatitude(),
                        ((Location) locationMaybe.get()).getLongitude(),
                        1
                );
            } catch (Exception ex) {
                SelectStoreViewModel.LOG.error(ex, "Failed to geocode the location");
            }

            return !addresses.isEmpty() ? Maybe.of(addresses.get(0)) : Maybe.empty();
        } else {
            return Maybe.empty();
        }
    }

    /**
     * Identity mapping, used only to log the search term.
     */
    private static String passThrough(String s) {
        return s;
    }
}
