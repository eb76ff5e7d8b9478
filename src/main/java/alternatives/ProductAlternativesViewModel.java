/*
 * Backs a screen that lists alternative products for one cart row or text query. A paged server
 * search fills a LiveData list of typed rows, and the view renders each row by its view type.
 * Every change builds and posts a new ItemList, copying any ProductEntry it alters, instead of
 * mutating the shown list. fetchData drives paging through loadedCount, totalCount and a single
 * in-flight subscription, and scrolling, facet taps and query edits all lead back to it. Cart
 * updates, replace clicks and info clicks become events for the screen. The constructor starts the
 * first fetch, and onCleared disposes subscriptions and releases the cart.
 */
package alternatives;

import android.content.Intent;
import android.view.View;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import events.Events;
import events.MutableEvent;

import app.ui.CurrencyFormat;
import app.ui.ServerRequests;
import app.ui.UriHelper;

import productinfo.ProductInfoInput;

import cartdata.CartApi;
import cartdata.CartRow;
import cartdata.CartSnapshot;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels.ProductPrice;
import se.melroro.common.backend.ServerModels.ProductSearchFacet;
import se.melroro.common.backend.ServerModels.ProductSearchHit;
import se.melroro.common.backend.ServerModels.ProductSearchResult;
import se.melroro.common.backend.ServerModels.ShoppingCartEntry;
import se.melroro.common.backend.ServerModels.ShoppingCartProduct;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.backend.items.ItemsSynchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.JsonSerializer;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.RefCounted;
import se.melroro.common.misc.StreamUtils;

public class ProductAlternativesViewModel extends AndroidViewModel {
    private final static Logging.Logger LOG = new Logging.Logger("Acme.ProductAlternativesViewModel");

    /**
     * Page size requested from the server per fetch.
     */
    private static final int VISIBLE_PRODUCT_COUNT = 40;
    /**
     * Count sent with every request next to the selected facets.
     */
    private static final int FACET_PRODUCT_COUNT = 50;

    private final Server server;
    private final ItemsSynchronizer cartService;
    private final Synchronizer services;
    /**
     * Reference-counted cart acquired in the constructor; onCleared releases it exactly once.
     */
    private final RefCounted<CartApi> cartApi;

    private final int listId;
    private final String groupId;
    private final String sourceId;
    private final String sourceName;
    private final String cartId;
    private final Integer productId;
    private final String entryId;
    private final List listIds;
    private final String extra;

    /**
     * Replaced as a whole on every change and read back by mapItems as the base for the next list.
     */
    private final MutableLiveData<ItemList> itemsState = new MutableLiveData<>();
    /**
     * Holds View visibility constants; it switches from GONE to VISIBLE after the first result or
     * failure.
     */
    private final MutableLiveData<Integer> contentVisibility = new MutableLiveData<>();
    private final MutableLiveData<Integer> loadingVisibility = new MutableLiveData<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final MutableEvent<ProductInfoInput> infoEvents;
    private final MutableEvent<AlternativesResult> navigation;

    private String query;
    private String title;

    /**
     * Non-null only while a fetch runs; loadMore relies on this to avoid starting a second page at
     * the same time.
     */
    private Disposable fetchSubscription;
    /**
     * Last state reported to onVisibilityChanged, starting at 0.
     */
    private int visibilityState = 0;
    /**
     * Total hit count, taken only from the first page of each reload.
     */
    private int totalCount;
    /**
     * Hits received since the last reload; it is also the offset of the next request.
     */
    private int loadedCount;
    /**
     * Cart row the alternatives are shown for; onCartEntryChanged replaces it when the cart
     * changes.
     */
    private CartRow cartEntry;
    /**
     * Last index reported by onScrolled, so repeated reports of the same position are ignored.
     */
    private int lastScrollIndex;
    /**
     * Facet ids sent with every request; onFacetToggled adds and removes ids.
     */
    private List selectedFacets = new ArrayList<>();

    /**
     * Parses the JSON in the ".input" extra; requireNonNull throws if the intent or the parsed
     * input is null.
     */
    public ProductAlternativesViewModel(MelroroApp application, Intent intent) {
        super(application);

        server = application.getServer();

        AlternativesInput input = JsonSerializer.getInstance().getGson().fromJson(
                Objects.requireNonNull(intent).getStringExtra(".input"),
                AlternativesInput.class);
        listId = Objects.requireNonNull(input).productId;
        groupId = input.productName;

        sourceId = input.brand;
        sourceName = input.category;
        cartId = input.unit;
        productId = input.quantity;
        entryId = input.barcode;

        cartEntry = input.filter;
        query = input.imageUrl;
        listIds = input.facets;

        extra = input.query;

        // A non-null entryId selects the limited title; otherwise the general title is used.
        title = entryId == null
                ? application.getString(R.string.product_alternatives_title)
                : application.getString(R.string.product_limited_alternatives_title);

        // Starts with an empty list and the spinner showing until the first result or failure
        // arrives.
        itemsState.setValue(new ItemList());
        contentVisibility.setValue(View.GONE);
        loadingVisibility.setValue(View.VISIBLE);

        infoEvents = Events.createMutable();
        navigation = Events.createMutable();

        // The fetch started here reads only fields assigned above; cart fields are set afterwards.
        reload();

        services = ((MelroroApp) getApplication()).getSynchronizer();
        cartService = services.getItemStore();
        cartApi = services.acquireCart(listId, groupId, sourceName, cartId, productId);
        // Observed on the main thread because the handler posts with setValue, which must run
        // there.
        disposables.add(cartApi.getValue().cartUpdates().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onShoppingCartUpdated));
    }

    public Observable<AlternativesResult> getNavigation() {
        return navigation;
    }

    public LiveData<ItemList> getItems() {
        return itemsState;
    }

    public LiveData<Integer> getLoadingVisibility() {
        return loadingVisibility;
    }

    public LiveData<Integer> getContentVisibility() {
        return contentVisibility;
    }

    public Observable<ProductInfoInput> getInfoEvents() {
        return infoEvents;
    }

    public String getTitle() {
        return title;
    }

    /**
     * fetchSubscription is disposed separately because fetchData replaces it for every page.
     */
    @Override
    protected void onCleared() {
        LOG.debug("Clearing");
        super.onCleared();

        disposables.dispose();
        if (fetchSubscription != null) {
            fetchSubscription.dispose();
        }
        cartApi.release();
    }

    /**
     * Zeroed counters make the next result count as a first page, so onSearchResult rebuilds the
     * list and facets from scratch.
     */
    private void reload() {
        LOG.debug("Start fetching data");
        loadedCount = 0;
        totalCount = 0;

        fetchData();
    }

    /**
     * A selected row shows the hit panel when a hit is given, otherwise the empty panel; an
     * unselected row hides both and clears its callbacks. For example, selected with a null hit
     * gives emptyVisibility VISIBLE, sets onInfoClick, and leaves onReplaceClick as it was.
     */
    private void bindHit(ProductEntry item, ProductSearchHit hit) {
        int visibility = item.selected ? View.VISIBLE : View.GONE;
        item.selectionVisibility = visibility;

        if (hit == null) {
            item.emptyVisibility = visibility;
            item.hitVisibility = View.GONE;
        } else {
            item.hitVisibility = visibility;
            item.emptyVisibility = View.GONE;
        }

        if (item.selected) {
            if (hit != null)
                item.onReplaceClick = () -> onReplaceRequested(item, hit);
            item.onInfoClick = () -> onInfoRequested(item);
        } else {
            item.onReplaceClick = null;
            item.onInfoClick = null;
        }
    }

    /**
     * Fills the row from a cart row; stockText is written only when out of stock, otherwise the
     * old text stays but is hidden.
     */
    private void bindCartEntry(ProductEntry item, CartRow cartEntry) {
        item.productId = cartEntry.entry.product.id;
        item.countText = Integer.toString(cartEntry.count);
        item.priceText = formatCartTotal(cartEntry.entry);
        item.unitPriceText = formatUnitPrice(cartEntry.entry.product.price);
        item.displayName = cartDisplayName(cartEntry.entry.product);
        item.brand = cartEntry.entry.product.brand;
        // INVISIBLE keeps the brand's space in the layout, while GONE would collapse it.
        item.brandVisibility = (item.brand == null) ? View.INVISIBLE : View.VISIBLE;
        item.thumbnail = UriHelper.toSecureUri(cartEntry.entry.product.thumbnail);

        if (cartEntry.entry.product.outOfStock) {
            item.stockText = getApplication().getString(R.string.out_of_stock);
            item.stockVisibility = View.VISIBLE;
        } else {
            item.stockVisibility = View.GONE;
        }
    }

    /**
     * Returns null unless both unit price and unit are set; with unit "kg" the result is a middle
     * dot, the cost label, the formatted price and "/kg".
     */
    private String formatUnitPrice(ProductPrice price) {
        if (price.unitPrice != null && price.unit != null) {
            return String.format("\u00B7 %s %s/%s", getApplication().getString(R.string.cost), CurrencyFormat.formatCurrency(price.unitPrice), price.unit);
        }
        return null;
    }

    private String formatHitTotal(ProductSearchHit hit) {
        return CurrencyFormat.formatCurrency(hit.price.total);
    }

    private String formatCartTotal(ShoppingCartEntry entry) {
        return CurrencyFormat.formatCurrency(entry.price.total);
    }

    /**
     * Adds the container size after a comma when present; for example, name "Milk" and size "1 l"
     * give "Milk, 1 l".
     */
    private String hitDisplayName(ProductSearchHit hit) {
        return hit.containerSize == null ? hit.name : String.format("%s, %s", hit.name, hit.containerSize);
    }

    private String cartDisplayName(ShoppingCartProduct product) {
        return product.containerSize == null ? product.name : String.format("%s, %s", product.name, product.containerSize);
    }

    /**
     * Disposes any running fetch first, so only the latest request can reach onSearchResult; the
     * result is handled on the main thread.
     */
    private void fetchData() {
        LOG.debug("Fetching data from server");
        if (fetchSubscription != null) {
            fetchSubscription.dispose();
        }
        fetchSubscription = ServerRequests.fetchAsync(server, s -> fetchAlternatives((Server) s))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onFetchSuccess((ProductSearchResult) result), error -> onFetchFailed((Throwable) error));
    }

    /**
     * Requests the next page at offset loadedCount; for example, with 40 hits loaded it asks for
     * 40 more starting at 40.
     */
    private ProductSearchResult fetchAlternatives(Server server) {
        return server.getProductAlternatives(listId, groupId, entryId, cartId, sourceName, productId, loadedCount, VISIBLE_PRODUCT_COUNT, selectedFacets, FACET_PRODUCT_COUNT);
    }

    /**
     * Clearing the subscription lets loadMore start the next page.
     */
    private void onFetchSuccess(ProductSearchResult result) {
        fetchSubscription = null;
        onSearchResult(result);
    }

    /**
     * The in-progress flag is reset, so a later scroll can try again. The list is left unchanged,
     * and a spinner that still stands for a first page gives way to it.
     */
    private void onFetchFailed(Throwable throwable) {
        LOG.error(throwable, "Failed to fetching alternatives");
        fetchSubscription = null;
        if (loadingVisibility.getValue() == View.VISIBLE) {
            loadingVisibility.setValue(View.GONE);
            contentVisibility.setValue(View.VISIBLE);
        }
    }

    /**
     * Applies mapper to each current row and drops rows it maps to null. It returns an empty list
     * if nothing has been posted, and rows the mapper returns unchanged are shared with the old
     * list.
     */
    private ItemList mapItems(Function<ListEntry, ListEntry> mapper) {
        ItemList newList = new ItemList();
        newList.items = new ArrayList<>();

        if (itemsState.getValue() == null || itemsState.getValue().items == null)
            return newList;

        for (ListEntry entry : itemsState.getValue().items) {
            ListEntry newItem = mapper.apply(entry);
            if (newItem != null) {
                newList.items.add(newItem);
            }
        }
        return newList;
    }

    /**
     * Merges one page into the list: a first page starts from nothing, while later pages keep the
     * existing rows minus the progress row. Hits then go after the top section.
     */
    private void onSearchResult(ProductSearchResult result) {
        LOG.debug("Updating data from server; have %d hits, got %d more. Total is %d.", loadedCount, result.products.size(), result.totalHits);

        // A first page is one that follows reload, so loadedCount is still 0.
        boolean facetsNeeded = (loadedCount == 0);
        if (loadedCount == 0) {
            totalCount = result.totalHits;
        }
        loadedCount += result.products.size();

        ItemList newList;
        if (facetsNeeded) {
            newList = new ItemList();
            newList.items = new ArrayList<>();
        } else {
            newList = mapItems(ProductAlternativesViewModel::keepItem);
        }

        // An empty list means a first page, or a later page with nothing kept. The top section is
        // then rebuilt as either the editable query row or the cart row with plus and minus,
        // followed by a "find more" header, and the facet row is forced.
        if (newList.items.size() == 0) {
            if (!hasCartProduct()) {
                SectionHeader otherHeader = new SectionHeader();
                otherHeader.title = getApplication().getString(R.string.not_found_in_store_brand);
                otherHeader.visibility = View.GONE;
                newList.items.add(otherHeader);

                TextItem textItem = new TextItem(query);
                textItem.callback = s -> onSearchQuery((String) s);
                // A single action is offered only when listIds holds exactly one id.
                textItem.hasSingleAction = (listIds.size() == 1);
                newList.items.add(textItem);
            } else {
                SectionHeader otherHeader = new SectionHeader();
                otherHeader.title = getApplication().getString(R.string.cart_entry_alternatives_title);
                otherHeader.visibility = View.GONE;
                newList.items.add(otherHeader);

                ProductEntry item = new ProductEntry();
                item.query = query;
                item.badgeVisibility = View.VISIBLE;
                item.selectionVisibility = View.GONE;
                item.selected = false;
                item.hitVisibility = View.GONE;
                item.emptyVisibility = View.GONE;
                bindCartEntry(item, cartEntry);
                item.onRowClick = () -> onSelectionCleared(item);
                item.onPlusClick = () -> onPlusClicked(item);
                item.onMinusClick = () -> onMinusClicked(item);

                newList.items.add(item);
            }

            SectionHeader findHeader = new SectionHeader();
            findHeader.title = getApplication().getString(R.string.find_more);
            findHeader.visibility = View.GONE;
            newList.items.add(findHeader);

            facetsNeeded = true;
        }

        if (facetsNeeded && result.facets != null && result.facets.size() != 0) {
            FacetSelectionEntry entry = new FacetSelectionEntry();
            entry.facets = result.facets.stream().map(this::toFacetItem).collect(Collectors.toList());
            newList.items.add(entry);
        }

        // The first getAndSet returns the initial flag, and every later call returns true. A first
        // page therefore puts no divider before its first hit, so 3 hits give hit, divider, hit,
        // divider, hit. A later page starts with a divider after the previous page's last row.
        AtomicBoolean needsDivider = new AtomicBoolean(!facetsNeeded);
        // The cart row's own product is left out of the hits.
        List<ProductSearchHit> otherHits = result.products.stream().filter(this::isOtherHit).collect(Collectors.toList());
        for (ProductSearchHit hit : otherHits) {
            if (needsDivider.getAndSet(true)) {
                newList.items.add(new ListEntry(ListEntry.EntryType.Divider));
            }

            ProductEntry item = new ProductEntry();
            item.productId = hit.id;
            item.countText = Integer.toString(hit.countNeeded);
            item.badgeVisibility = View.GONE;
            item.priceText = formatHitTotal(hit);
            item.unitPriceText = formatUnitPrice(hit.price.productPrice);
            item.selectionVisibility = View.GONE;
            item.selected = false;
            item.displayName = hitDisplayName(hit);
            item.brand = hit.brand;
            item.brandVisibility = (item.brand == null) ? View.INVISIBLE : View.VISIBLE;
            item.thumbnail = UriHelper.toSecureUri(hit.thumbnail);
            // The label depends on whether a cart product is being replaced or a new one added.
            item.actionText = hasCartProduct() ? getApplication().getString(R.string.select) : getApplication().getString(R.string.add_to_cart);
            item.hitVisibility = View.GONE;
            item.emptyVisibility = View.GONE;
            item.onRowClick = () -> onHitClicked(hit);

            if (hit.outOfStock) {
                item.stockText = getApplication().getString(R.string.out_of_stock);
                item.stockVisibility = View.VISIBLE;
            } else {
                item.stockVisibility = View.GONE;
            }
            newList.items.add(item);
        }

        itemsState.setValue(newList);

        // The spinner gives way to the content only once; later pages leave the visibilities
        // alone.
        if (loadingVisibility.getValue() == View.VISIBLE) {
            loadingVisibility.setValue(View.GONE);
            contentVisibility.setValue(View.VISIBLE);
        }
    }

    /**
     * Every hit counts when there is no cart product.
     */
    private boolean isOtherHit(ProductSearchHit hit) {
        return !hasCartProduct() || !hit.id.equals(cartEntry.entry.product.id);
    }

    /**
     * Shows the spinner, writes the new text to the item store under the first list id, then
     * syncs. Each sync state emitted triggers onCartEvent, which reloads with the new query.
     */
    private void onSearchQuery(String query) {
        contentVisibility.setValue(View.GONE);
        loadingVisibility.setValue(View.VISIBLE);

        this.query = query;
        cartService.editItemText((Long) listIds.get(0), query);
        disposables.add(services.syncNow().observeOn(AndroidSchedulers.mainThread()).subscribe(result -> onCartEvent((Synchronizer.SyncState) result)));
    }

    private void onCartEvent(Synchronizer.SyncState result) {
        reload();
    }

    /**
     * For example, with 45 rows a last visible index of 36 exceeds 35 and triggers loadMore.
     */
    public void onScrolled(int lastVisibleItem) {
        if (lastVisibleItem != lastScrollIndex) {
            lastScrollIndex = lastVisibleItem;

            // Fetch the next page when the user nears the end of the list
            if (lastVisibleItem > itemsState.getValue().items.size() - 10) {
                loadMore();
            }
        }
    }

    /**
     * Does nothing while a fetch runs or once loadedCount reaches totalCount. Otherwise it appends
     * a progress row, which onSearchResult removes again through keepItem.
     */
    private void loadMore() {

        if (fetchSubscription != null) {
            LOG.debug("Already fetching more data");
            return;
        }

        if (loadedCount >= totalCount) {
            return;
        }

        ItemList newList = mapItems(ProductAlternativesViewModel::keepEntry);
        newList.items.add(new ProgressItem());
        itemsState.setValue(newList);
        fetchData();
    }

    /**
     * Only the change from state 0 to 1 clears the selected rows; every call records the new
     * state.
     */
    public void onVisibilityChanged(int state) {
        if (state == 1 && visibilityState == 0) {
            ItemList newList = mapItems(this::clearToggled);
            itemsState.setValue(newList);
        }
        visibilityState = state;
    }

    /**
     * The row is copied before toggling, so the previously posted list keeps its own row object. A
     * null hit hides both panels because the row becomes unselected.
     */
    private ListEntry clearToggled(ListEntry entry) {
        if (entry instanceof ProductEntry) {
            ProductEntry item = (ProductEntry) entry;
            if (item.selected) {
                item = new ProductEntry(item);
                toggleSelection(item, null);
                return item;
            }
        }
        return entry;
    }

    /**
     * Combines constructor fields with the row's product id into a request published on
     * infoEvents.
     */
    private void onInfoClicked(String id) {
        LOG.debug("Product %s info clicked", id);
        Analytics.getInstance().clicked("info");

        ProductInfoInput request = new ProductInfoInput();
        request.accountId = groupId;
        request.storeKey = sourceId;
        request.productId = id;
        request.sourceName = cartId;
        request.sourceId = sourceName;
        request.variantId = productId;
        request.currency = extra;
        infoEvents.publish(request);
    }

    /**
     * True for the cart row whose entry id equals entryId.
     */
    private boolean matchesSelectedEntry(CartRow entry) {
        return entry.entry.id.equals(entryId);
    }

    private boolean matchesCartEntry(CartRow entry) {
        return entry.entry.id.equals(entryId);
    }

    /**
     * Rebinds the row whose product id matches the current cartEntry's product; onCartEntryChanged
     * assigns the new cartEntry only after this mapping.
     */
    private ListEntry refreshEntry(CartRow entry, ListEntry listEntry) {
        if (listEntry instanceof ProductEntry) {
            ProductEntry item = (ProductEntry) listEntry;
            if (item.productId.equals(cartEntry.entry.product.id)) {
                item = new ProductEntry(item);
                bindCartEntry(item, entry);
                return item;
            }
        }
        return listEntry;
    }

    private void onCartEntryChanged(CartRow entry) {
        ItemList newList = mapItems(listEntry -> refreshEntry(entry, listEntry));
        itemsState.setValue(newList);
        cartEntry = entry;
    }

    /**
     * Toggles the tapped row and any selected row, so at most one stays selected. If A is selected
     * and B is tapped, A turns off and B turns on with its hit; tapping A again turns A off.
     */
    private ListEntry applyToggle(String id, ProductSearchHit hit, ListEntry listEntry) {
        if (listEntry instanceof ProductEntry) {
            ProductEntry item = (ProductEntry) listEntry;
            if (item.productId.equals(id) || item.selected) {
                item = new ProductEntry(item);
                toggleSelection(item, hit);
                return item;
            }
        }
        return listEntry;
    }

    /**
     * Flips the facet in selectedFacets, then posts a list with an updated facet row and a
     * progress row. reload then fetches the first page with the new facets.
     */
    private void onFacetToggled(String id) {
        boolean select = !selectedFacets.contains(id);
        LOG.debug("Facet %s %s", id, select ? "selected" : "deselected");

        if (select) {
            selectedFacets.add(id);
        } else {
            selectedFacets.remove(id);
        }

        FacetSelectionEntry currentFacets = (FacetSelectionEntry) itemsState.getValue().items.stream().filter(ProductAlternativesViewModel::isFacetSelection).findFirst().get();
        ItemList newList = new ItemList();
        // The new list starts from the rows StreamUtils.filterWhile keeps under
        // isNotFacetSelection.
        newList.items = (List<ListEntry>) StreamUtils.filterWhile(itemsState.getValue().items.stream(), ProductAlternativesViewModel::isNotFacetSelection).collect(Collectors.toList());

        FacetSelectionEntry facets = new FacetSelectionEntry();
        // Copies the facet list and replaces the tapped FacetItem, so the facet row already shown
        // stays unchanged.
        facets.facets = new ArrayList<>(currentFacets.facets);
        for (int i = 0; i != facets.facets.size(); ++i) {
            FacetItem item = (FacetItem) facets.facets.get(i);
            if (item.id.equals(id)) {
                facets.facets.set(i, new FacetItem(item.id, item.name, select, item.onClick));
                break;
            }
        }
        newList.items.add(facets);
        newList.items.add(new ProgressItem());
        itemsState.setValue(newList);

        reload();
    }

    private static boolean isFacetSelection(ListEntry listEntry) {
        return listEntry.type == ListEntry.EntryType.FacetSelection;
    }

    private static boolean isNotFacetSelection(ListEntry listEntry) {
        return listEntry.type != ListEntry.EntryType.FacetSelection;
    }

    /**
     * Drops the loading row, so mapItems then yields a shallow copy of the other rows.
     */
    private static ListEntry keepItem(ListEntry listEntry) {
        return listEntry.type == ListEntry.EntryType.ProgressBar ? null : listEntry;
    }

    /**
     * Drops the progress row before loadMore adds one, so at most one progress row is present
     * afterwards.
     */
    private static ListEntry keepEntry(ListEntry listEntry) {
        return listEntry.type == ListEntry.EntryType.ProgressBar ? null : listEntry;
    }


    /**
     * Flips the selection and recomputes the visibilities and callbacks from the new state.
     */
    private void toggleSelection(ProductEntry item, ProductSearchHit hit) {
        item.selected = !item.selected;
        bindHit(item, hit);
    }

    /**
     * The cart call uses entryId; id appears only in the log.
     */
    private void decreaseQuantity(String id) {
        LOG.debug("Cart entry %s minus clicked", id);
        Analytics.getInstance().firstTimeClicked("minus");
        cartApi.getValue().decrement(entryId);
    }

    private void increaseQuantity(String id) {
        LOG.debug("Product %s plus clicked", id);
        Analytics.getInstance().firstTimeClicked("plus");
        cartApi.getValue().increment(entryId);
    }

    /**
     * Publishes entryId and the chosen hit for the screen to act on.
     */
    private void onReplaceClicked(String id, ProductSearchHit hit) {
        LOG.debug("Product %s replace clicked", id);
        Analytics.getInstance().clicked("replace");

        AlternativesResult result = new AlternativesResult();
        result.name = entryId;
        result.product = hit;
        navigation.publish(result);
    }

    /**
     * When the screen belongs to a cart entry that no longer exists, an empty result is published
     * so the screen leaves. Otherwise, while a cart product is shown, its row is refreshed from
     * the matching cart row.
     */
    private void onShoppingCartUpdated(CartSnapshot shoppingCart) {
        LOG.debug("Shopping cart updated");

        if (entryId != null && !shoppingCart.entries.stream().filter(this::matchesSelectedEntry).findAny().isPresent()) {
            LOG.warn("Cart entry not found anymore, exiting!");
            navigation.publish(new AlternativesResult());
        } else if (hasCartProduct()) {
            shoppingCart.entries.stream().filter(this::matchesCartEntry).findFirst().ifPresent(this::onCartEntryChanged);
        }
    }

    private void onProductSelected(String id, ProductSearchHit hit) {
        LOG.debug("Product entry %s clicked", id);
        Analytics.getInstance().firstTimeClicked("row");

        ItemList newList = mapItems(item -> applyToggle(id, hit, item));
        itemsState.setValue(newList);
    }

    /**
     * Decides between the query section and the cart section, and between the select and
     * add-to-cart labels.
     */
    private boolean hasCartProduct() {
        return cartEntry != null && cartEntry.entry.product != null;
    }

    private void onHitClicked(ProductSearchHit hit) {
        onProductSelected(hit.id, hit);
    }

    private void onPlusClicked(ProductEntry item) {
        increaseQuantity(item.productId);
    }

    private void onMinusClicked(ProductEntry item) {
        decreaseQuantity(item.productId);
    }

    /**
     * Tapping the cart row toggles it through applyToggle with no hit.
     */
    private void onSelectionCleared(ProductEntry item) {
        onProductSelected(item.productId, null);
    }

    private void onFacetTapped(ProductSearchFacet facet) {
        onFacetToggled(facet.id);
    }

    private void onReplaceRequested(ProductEntry item, ProductSearchHit hit) {
        onReplaceClicked(item.productId, hit);
    }

    private void onInfoRequested(ProductEntry item) {
        onInfoClicked(item.productId);
    }

    /**
     * The initial selection comes from the facet's used flag, and a tap routes to onFacetToggled.
     */
    private FacetItem toFacetItem(ProductSearchFacet facet) {
        return new FacetItem(facet.id, facet.name, facet.used, () -> onFacetTapped(facet));
    }
}
