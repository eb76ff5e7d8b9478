/*
 * Presents a shopping cart as a list of display rows and turns row taps into cart changes and
 * navigation events. The constructor acquires a shared, reference-counted cart and subscribes to
 * its snapshots on the main thread. applyCart rebuilds each snapshot into sections: active
 * entries, too-many-matches entries, unmatched entries and entries reduced to zero. It publishes
 * them through LiveData together with the total, the visibility flags and whether checkout is
 * enabled. Quantity taps go through the cart API and come back as a new snapshot, while expanding
 * or collapsing a row copies the current rows locally. The order of re-added and reduced ids lives
 * in this object across snapshots, and product info and replacement requests go out as one-shot
 * events.
 */
package app.cart;

import android.view.View;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import alternatives.AlternativesInput;
import alternatives.AlternativesResult;

import app.ui.CurrencyFormat;
import app.ui.UriHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import productinfo.ProductInfoInput;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import cartdata.CartApi;
import cartdata.CartRow;
import cartdata.CartSnapshot;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.ServerModels.ItemRef;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.backend.items.datamodels.Item;
import se.melroro.common.backend.items.datamodels.Items;
import se.melroro.common.backend.items.ItemsSynchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.RefCounted;
import se.melroro.shopping.checkout.CheckoutInput;

import events.Events;
import events.MutableEvent;

public class ShoppingCartViewModel extends AndroidViewModel {

    private static final Logging.Logger LOG = new Logging.Logger("Listapp.ShoppingCartViewModel");

    /**
     * Replaced with a new CartItems on every change rather than mutated in place, and never null
     * after construction, which mapRows and updateCheckoutEnabled rely on.
     */
    private final MutableLiveData<CartItems> rows = new MutableLiveData<>();
    private final MutableLiveData<Integer> contentVisibility = new MutableLiveData<>();
    /**
     * Starts VISIBLE and is switched to GONE by the first snapshot; applyCart uses this to tell
     * the first snapshot from later ones.
     */
    private final MutableLiveData<Integer> progressVisibility = new MutableLiveData<>();
    private final MutableLiveData<Boolean> checkoutEnabled = new MutableLiveData<>();
    private final MutableLiveData<Boolean> hasItems = new MutableLiveData<>();
    private final MutableLiveData<String> totalText = new MutableLiveData<>();

    private final MutableEvent<ProductInfoInput> productInfoEvents = Events.createMutable();
    private final MutableEvent<AlternativesInput> replaceEvents = Events.createMutable();

    private final Server server;
    private final int listId;
    private final String listName;
    private final String accountId;
    private final String storeKey;
    private final String sourceId;
    private final String sourceName;
    private final String overrideName;
    private final Synchronizer cartService;

    private final ItemsSynchronizer cartRepository;
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private final boolean fromSearch;
    private final Integer variantId;

    /**
     * Latest snapshot, null until the first emission; row callbacks read its currency and entries.
     */
    private CartSnapshot cart;
    /**
     * Set through a NotFoundItem's removeAction; while true, checkout stays disabled.
     */
    private boolean locked;

    /**
     * Only the change from 0 to 1 has an effect, see setMode.
     */
    private int mode = 0;

    /**
     * Drives the order of active entries; may hold duplicates because recordEntryChange and
     * recordShownProduct append without removing an earlier occurrence.
     */
    private final List<String> recentIds = new ArrayList<>();
    /**
     * Ids in the order their quantity was last reduced, each at most once because minusEntry
     * removes before appending.
     */
    private final List<String> minusIds = new ArrayList<>();
    /**
     * Rebuilt on every snapshot from active entries only; the same list object is handed to
     * checkout.
     */
    private final List<String> entryIds = new ArrayList<>();
    /**
     * Maps an active row's subtitle to its display name; Hashtable rejects null keys and values,
     * so both must be non-null when applyCart fills it.
     */
    private final Map<String, String> entryTitles = new Hashtable<>();
    /**
     * Every quantity change goes through its value; it is released in onCleared.
     */
    private final RefCounted<CartApi> cartHandle;

    public ShoppingCartViewModel(MelroroApp app, CartInput args) {
        super(app);

        server = Objects.requireNonNull(app.getServer());
        listId = args.customerId;
        listName = args.listName;
        accountId = args.retailerName;
        storeKey = args.note;
        sourceId = args.postalCode;
        sourceName = args.countryCode;
        fromSearch = args.checked;
        variantId = args.storeId;
        overrideName = args.storeName;

        cartService = app.getSynchronizer();
        cartRepository = app.getSynchronizer().getItemStore();

        // Seed values so every LiveData holds a value before the first snapshot arrives.
        this.rows.setValue(new CartItems());
        this.contentVisibility.setValue(View.GONE);
        this.progressVisibility.setValue(View.VISIBLE);
        this.checkoutEnabled.setValue(false);
        this.hasItems.setValue(false);
        this.totalText.setValue("0");

        // Acquired before subscribing, and held until onCleared.
        cartHandle = app.getSynchronizer().acquireCart(listId, accountId, sourceId, sourceName, variantId);

        // Each emitted snapshot rebuilds all rows on the main thread, which applyCart needs
        // because it publishes with setValue.
        subscriptions.add(
                cartHandle.getValue()
                        .observe()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::applyCart));
    }

    /**
     * Active means matched to a product or a hit with a positive count; a row with only a hit and
     * count 0 fits none of the four section filters, which makes applyCart log its size warning.
     */
    private static boolean isActiveEntry(CartRow row) {
        return (row.entry.product != null || row.hit != null) && row.count > 0;
    }

    /**
     * Orders by position in recentIds. indexOf gives -1 for ids never recorded, so those sort
     * ahead of recorded ones, and the first occurrence counts when an id is listed twice. Example:
     * with recentIds [a, b], rows c, b, a sort as c, a, b.
     */
    private int compareByCartOrder(CartRow a, CartRow b) {
        return Integer.compare(recentIds.indexOf(a.entry.id), recentIds.indexOf(b.entry.id));
    }

    // Most recently removed entries first
    private int compareByMinus(CartRow a, CartRow b) {
        // Ids never reduced get -1 and so sort after all reduced ones. Example: minusIds [x, y]
        // gives y, x, then the rest.
        return Integer.compare(minusIds.indexOf(b.entry.id), minusIds.indexOf(a.entry.id));
    }

    private static boolean isZeroCountProduct(CartRow row) {
        return row.entry.product != null && row.count == 0;
    }

    /**
     * Needs both no product and no hit; a null matchInfo counts as not too many.
     */
    private static boolean isTooManyMatches(CartRow row) {
        return (row.entry.product == null && row.hit == null)
                && (row.entry.matchInfo != null && row.entry.matchInfo.reason == ServerModels.ShoppingCartEntryMatchInfoReason.TooManyMatches);
    }

    /**
     * Takes every row without product or hit that is not already in the too-many list, whatever
     * its matchInfo reason.
     */
    private static boolean isUnmatched(List<CartRow> tooManyMatches, CartRow row) {
        return (row.entry.product == null && row.hit == null)
                && !tooManyMatches.contains(row);
    }

    private static boolean isRowFor(CartRow row, ListItem x) {
        return x instanceof CartItem && ((CartItem) x).name.equals(row.entry.id);
    }

    /**
     * The checked flag on a CartItem marks it as expanded, and any such row blocks checkout.
     */
    private static boolean isRowExpanded(ListItem x) {
        return x instanceof CartItem && ((CartItem) x).checked;
    }

    /**
     * Through refreshRows this toggles the clicked row and collapses any other expanded row.
     */
    private void handleEntryClick(String id) {
        LOG.log("Cart entry %s clicked", id);
        Analytics.getInstance().firstTimeClicked("row");
        refreshRows(id);
    }

    private void onRowClick(CartRow row) {
        handleEntryClick(row.entry.id);
    }

    private void onRowPlus(CartItem item) {
        plusEntry(item.name);
    }

    private void onRowMinus(CartItem item) {
        minusEntry(item.name);
    }

    private void onRowInfo(CartItem item) {
        showEntryInfo(item.name);
    }

    /**
     * Only rows matched to a product open info; a row matched only to a hit, or an id not in the
     * snapshot, does nothing.
     */
    private void showEntryInfo(String id) {
        LOG.log("Cart entry %s info clicked", id);
        Analytics.getInstance().clicked("info");
        cart.entries.stream()
                .filter(row -> hasProductFor(id, row))
                .findFirst()
                .ifPresent(this::openProductInfo);
    }

    private static boolean hasProductFor(String id, CartRow row) {
        return row.entry.id.equals(id)
                && row.entry.product != null;
    }

    /**
     * The currency comes from the latest snapshot rather than from the row.
     */
    private void openProductInfo(CartRow row) {
        ProductInfoInput input = new ProductInfoInput();
        input.accountId = accountId;
        input.storeKey = storeKey;
        input.productId = row.entry.product.id;
        input.sourceName = sourceName;
        input.sourceId = sourceId;
        input.variantId = variantId;
        input.currency = cart.summary.currency;

        productInfoEvents.publish(input);
    }

    /**
     * Only asks the cart to change; the rows update when the resulting snapshot arrives through
     * the subscription.
     */
    private void plusEntry(String id) {
        LOG.log("Cart entry %s plus clicked", id);
        Analytics.getInstance().firstTimeClicked("plus");
        cartHandle.getValue().plus(id);
    }

    private void minusEntry(String id) {
        LOG.log("Cart entry %s minus clicked", id);
        Analytics.getInstance().firstTimeClicked("minus");
        // Moving the id to the end makes compareByMinus list this entry first in the reduced
        // section.
        minusIds.remove(id);
        minusIds.add(id);
        cartHandle.getValue().minus(id);
    }

    private void readdEntry(String id) {
        LOG.log("Cart entry %s readd clicked", id);
        Analytics.getInstance().firstTimeClicked("readd");
        // Moving the id to the end makes the re-added entry sort after every other recorded active
        // entry.
        recentIds.remove(id);
        recentIds.add(id);
        cartHandle.getValue().plus(id);
    }

    /**
     * Called from replaceFromRow with the row's entry id as query and its joined item texts as
     * brand; the CartRow is passed on as filter.
     */
    private void replaceEntry(String query, String brand, CartRow row, ArrayList<Long> facets) {
        LOG.log("Cart entry %s replace clicked", query);
        Analytics.getInstance().clicked("replace");
        AlternativesInput input = new AlternativesInput();
        input.productId = listId;
        input.productName = accountId;
        input.brand = storeKey;
        input.category = sourceId;
        input.unit = sourceName;
        input.quantity = variantId;
        input.barcode = query;
        input.imageUrl = brand;
        input.filter = row;
        input.query = cart.summary.currency;
        input.facets = facets;

        replaceEvents.publish(input);
    }

    /**
     * Shared by too-many-matches and no-matching-thing rows. refreshRows first collapses any
     * expanded CartItem, since these rows are not CartItems. Then it publishes an
     * AlternativesInput like replaceEntry's, but without a filter row.
     */
    private void onTooManyMatches(String query, String brand, ArrayList<Long> facets) {
        LOG.log("Too many matches entry %s clicked", query);
        Analytics.getInstance().firstTimeClicked("row");
        refreshRows(query);

        AlternativesInput input = new AlternativesInput();
        input.productId = listId;
        input.productName = accountId;
        input.brand = storeKey;
        input.category = sourceId;
        input.unit = sourceName;
        input.quantity = variantId;
        input.barcode = query;
        input.imageUrl = brand;
        input.facets = facets;
        input.query = cart.summary.currency;

        replaceEvents.publish(input);
    }

    /**
     * The boxed Boolean unboxes into locked, so a null flag would throw.
     */
    private void setBusyValue(Boolean value) {
        locked = value;
        updateCheckoutEnabled();
    }

    private void addCartEntry(CartRow row, long localId, String value) {
        recordEntryChange(row.entry.id, localId, value);
    }

    private void addItemFromCatalog(long localId, String value) {
        recordEntryChange(null, localId, value);
    }

    /**
     * id is null for catalog items without a cart entry, which then leave recentIds untouched;
     * localId is the item's local key taken from the items map.
     */
    private void recordEntryChange(String id, Long localId, String value) {
        if (id != null) {
            recentIds.add(id);
        }
        cartRepository.editItemText(localId, value);
    }

    /**
     * Only the switch from 0 to 1 collapses every expanded row; other changes just store the
     * value.
     */
    public void setMode(int value) {
        if (value == 1 && mode == 0) {
            CartItems nextRows = mapRows(ShoppingCartViewModel.this::toggleRow);
            rows.setValue(nextRows);
        }
        mode = value;
        updateCheckoutEnabled();
    }

    /**
     * Copies only expanded rows and flips them to collapsed, leaving the objects in the current
     * rows value unchanged.
     */
    private ListItem toggleRow(ListItem x) {
        if (x instanceof CartItem) {
            CartItem item = (CartItem) x;
            if (item.checked) {
                item = new CartItem(item);
                x = item;
                toggleRowExpanded(item);
            }
        }
        return x;
    }

    /**
     * Toggles the row with this id and also every expanded row. Example: with row a expanded,
     * clicking b collapses a and expands b; clicking a again collapses it and leaves no row
     * expanded.
     */
    private ListItem copyRowForEdit(String id, ListItem x) {
        if (x instanceof CartItem) {
            CartItem item = (CartItem) x;
            if (item.name.equals(id) || item.checked) {
                item = new CartItem(item);
                toggleRowExpanded(item);
                return item;
            }
        }
        return x;
    }

    /**
     * Only collapses: the row with this id is toggled only when it is expanded, and the flag tells
     * the caller whether anything changed.
     */
    private ListItem expandMatchingRow(String id, AtomicBoolean collapsed, ListItem x) {
        if (x instanceof CartItem) {
            CartItem item = (CartItem) x;
            if (item.name.equals(id) && item.checked) {
                item = new CartItem(item);
                toggleRowExpanded(item);
                collapsed.set(true);
                return item;
            }
        }
        return x;
    }

    /**
     * Checkout receives the same entryIds and entryTitles objects that applyCart clears and
     * refills on every snapshot.
     */
    public CheckoutInput buildCheckoutArgs() {
        CheckoutInput args = new CheckoutInput();
        args.listId = listId;
        args.storeName = accountId;
        args.listName = storeKey;
        args.chainId = sourceId;
        args.accountId = sourceName;
        args.storeId = variantId;
        args.showLoginHint = fromSearch;
        args.products = entryIds;
        args.productNames = entryTitles;
        return args;
    }

    /**
     * A null result leaves everything unchanged. When the result names an entry shown as a
     * too-many or no-match row, its id is recorded so it gets a place in the active order once it
     * is matched. The product is then selected on the cart, and the row with that name is
     * collapsed if it was expanded.
     */
    public void onProductInfoCompleted(AlternativesResult result) {
        if (result != null) {
            LOG.log("Show product info completed for entry %s", result.name);
            rows.getValue().items.stream()
                    .filter(x -> matchesInfoRow(result, x))
                    .findAny()
                    .ifPresent(x -> recordShownProduct(result, x));
            cartHandle.getValue().selectProduct(result.name, result.product);
            refreshRowsFor(result.name);
        }
    }

    private void refreshRows(String id) {
        CartItems nextRows = mapRows(x -> copyRowForEdit(id, x));
        rows.setValue(nextRows);
        updateCheckoutEnabled();
    }

    /**
     * Publishes only when a row actually collapsed, so an unchanged list is not sent to observers.
     */
    private void refreshRowsFor(String id) {
        AtomicBoolean collapsed = new AtomicBoolean(false);
        CartItems nextRows = mapRows(x -> expandMatchingRow(id, collapsed, x));
        if (collapsed.get()) {
            rows.setValue(nextRows);
            updateCheckoutEnabled();
        }
    }

    private static boolean matchesInfoRow(AlternativesResult r, ListItem x) {
        return x instanceof TooManyMatchesItem
                && ((TooManyMatchesItem) x).label.equals(r.name);
    }

    private void recordShownProduct(AlternativesResult result, ListItem x) {
        recentIds.add(result.name);
    }

    // Builds the rows in sections: active entries, too many matches, unmatched items, removed entries
    private void applyCart(CartSnapshot cart) {
        // Kept so that row callbacks can later read the currency and entries.
        this.cart = cart;

        // Cleared in place and refilled from the active section below.
        entryIds.clear();
        entryTitles.clear();

        // Blocks the calling thread, here the main thread, until the items publisher emits a first
        // value.
        var items = (Items) cartRepository.getItemsPublisher()
                .blockingFirst();
        // Keys are item ids; Collectors.toMap throws IllegalStateException on a duplicate id.
        var itemsById = items.items.stream()
                .collect(Collectors.toMap(ShoppingCartViewModel::itemKey, ShoppingCartViewModel::itemValue));

        List<CartRow> activeEntries = cart.entries.stream()
                .filter(ShoppingCartViewModel::isActiveEntry)
                .sorted(this::compareByCartOrder)
                .collect(Collectors.toList());
        List<CartRow> zeroCountEntries = cart.entries.stream()
                .filter(ShoppingCartViewModel::isZeroCountProduct)
                .sorted(this::compareByMinus)
                .collect(Collectors.toList());
        List<CartRow> tooManyMatchedEntries = cart.entries.stream()
                .filter(ShoppingCartViewModel::isTooManyMatches)
                .collect(Collectors.toList());
        List<CartRow> unmatchedEntries = cart.entries.stream()
                .filter(x -> isUnmatched(tooManyMatchedEntries, x))
                .collect(Collectors.toList());

        // Each entry should fall into exactly one list; a mismatch is only logged, and the rows
        // are still built.
        if (activeEntries.size() + zeroCountEntries.size() + tooManyMatchedEntries.size() + unmatchedEntries.size() != cart.entries.size()) {
            LOG.warn("Entry sizes do not match!");
        }

        CartItems newRows = new CartItems();

        // The list name row always comes first.
        newRows.items.add(new ListNameItem(listName));

        // The first row of a section gets a header, the following ones a divider
        AtomicBoolean first = new AtomicBoolean(false);
        // The active section has no header. getAndSet returns false only on the first row, so
        // every later row is preceded by a divider.
        for (CartRow row : activeEntries) {
            if (first.getAndSet(true)) {
                newRows.items.add(new DividerItem(row.entry.id));
            }

            CartItem item;
            Optional<ListItem> current = Optional.empty();
            // The shown row with the same entry id is the base, so its expanded state survives the
            // rebuild, while the copy leaves the current value untouched.
            if (this.getRows().getValue() != null && this.getRows().getValue().items != null) {
                current = this.getRows().getValue().items.stream()
                        .filter(x -> isRowFor(row, x))
                        .findFirst();
            }
            if (current.isPresent()) {
                item = new CartItem((CartItem) current.get());
            } else {
                item = new CartItem();
                item.name = row.entry.id;
            }

            // Without a hit the entry must have a product, because isActiveEntry admitted it; the
            // hit branch uses the hit's own counts and prices.
            if (row.hit == null) {
                item.subtitle = row.subtitle;
                item.store = Integer.toString(row.count);
                item.brand = nameWithSize(row.entry.product.name, row.entry.product.containerSize);
                item.note = row.entry.product.brand;
                // count is positive here, so priceFor returns the line total; formatMultiples uses
                // the entry count and gives null for exactly one.
                item.category = priceFor(row.count, row.entry.price.total, row.entry.product.price.containerPrice);
                item.comment = formatMultiples(row.entry.count, row.entry.product.price.containerPrice);
                item.imageUri = UriHelper.toSecureUri(row.entry.product.thumbnail);
                // A partial match shows the substitute note, otherwise an out-of-stock product
                // shows its note, otherwise the note is hidden.
                if (row.entry.matchInfo != null && row.entry.matchInfo.reason == ServerModels.ShoppingCartEntryMatchInfoReason.NoFullMatch) {
                    item.ingredientId = getApplication().getString(R.string.desc_cart_matches_substitute);
                    item.groupIndex = View.VISIBLE;
                } else {
                    if (row.entry.product.outOfStock) {
                        item.ingredientId = getApplication().getString(R.string.desc_cart_matches_oos);
                        item.groupIndex = View.VISIBLE;
                    } else {
                        item.groupIndex = View.GONE;
                    }
                }
            } else {
                item.subtitle = row.hit.id;
                item.store = Integer.toString(row.hit.countNeeded);
                item.brand = nameWithSize(row.hit.name, row.hit.containerSize);
                item.note = row.hit.brand;
                item.category = priceFor(row.count, row.hit.price.total, row.hit.price.productPrice.containerPrice);
                item.comment = formatMultiples(row.hit.countNeeded, row.hit.price.productPrice.containerPrice);
                item.imageUri = UriHelper.toSecureUri(row.hit.thumbnail);
                item.groupIndex = View.GONE;
            }

            item.unit = joinItemTexts(row.entry.items, itemsById);
            // INVISIBLE rather than GONE keeps the space when there is no brand.
            item.quantity = (item.note == null) ? View.INVISIBLE : View.VISIBLE;
            item.priority = View.VISIBLE;
            item.position = View.GONE;
            item.sortOrder = View.GONE;

            // Rebinds the expand-only actions so they capture this new object.
            updateRowActions(item);
            item.onDelete = () -> onRowClick(row);
            item.onSelect = () -> replaceFromRow(item, row, itemsById);

            LOG.log("CartEntry " + item.name + " " + item.unit + " " + item.brand);
            newRows.items.add(item);
            // Only active entries feed hasItems and checkout.
            entryIds.add(item.name);
            entryTitles.put(item.subtitle, item.brand);
        }

        // Each later section restarts the flag so its first row gets a header instead of a
        // divider.
        first.set(false);
        for (CartRow row : tooManyMatchedEntries) {
            if (first.getAndSet(true)) {
                newRows.items.add(new DividerItem(row.entry.id));
            } else {
                SectionHeaderItem item = new SectionHeaderItem();
                item.title = getApplication().getString(R.string.header_cart_matches_too_many);
                item.subtitle = getApplication().getString(R.string.subheader_cart_matches);
                item.count = View.VISIBLE;
                newRows.items.add(item);
            }

            TooManyMatchesItem item = new TooManyMatchesItem();
            // Text and local ids are computed once per snapshot and captured by the click handler.
            String title = joinItemTexts(row.entry.items, itemsById);
            ArrayList<Long> facets = collectItemIds(row.entry.items, itemsById);
            item.label = row.entry.id;
            item.detail = title;
            item.onClick = () -> onTooManyMatchesEntry(row, title, facets);

            newRows.items.add(item);
        }

        first.set(false);
        for (CartRow row : unmatchedEntries) {
            if (first.getAndSet(true)) {
                newRows.items.add(new DividerItem(row.entry.id));
            } else {
                SectionHeaderItem item = new SectionHeaderItem();
                item.title = getApplication().getString(R.string.header_cart_matches_none);
                item.count = View.GONE;
                newRows.items.add(item);
            }
            // A no-matching-thing entry is shown like a too-many row and opens alternatives; any
            // other unmatched entry becomes a not-found row.
            if (row.entry.matchInfo != null && row.entry.matchInfo.reason == ServerModels.ShoppingCartEntryMatchInfoReason.NoMatchingThing) {
                TooManyMatchesItem item = new TooManyMatchesItem();
                String title = joinItemTexts(row.entry.items, itemsById);
                ArrayList<Long> facets = collectItemIds(row.entry.items, itemsById);
                item.label = row.entry.id;
                item.detail = title;
                item.onClick = () -> onNoMatchEntry(row, title, facets);
                newRows.items.add(item);
            } else {
                NotFoundItem item = new NotFoundItem();
                item.term = joinItemTexts(row.entry.items, itemsById);
                // The add and busy actions are bound only when the entry's first item ref is known
                // locally; the entry needs at least one ref, because get(0) throws on an empty
                // list.
                findItemLocalId(row.entry.items.get(0), itemsById).ifPresent(x -> bindItemRow(item, row, x));
                newRows.items.add(item);
            }
        }

        // Items without a cart entry continue the unmatched section
        for (ItemRef ref : cart.missingRefs) {
            // first is not reset, so if unmatched entries were already shown these only add
            // dividers; with none shown, the first missing ref adds the unmatched header.
            if (first.getAndSet(true)) {
                newRows.items.add(new DividerItem(Integer.toString(ref.id)));
            } else {
                SectionHeaderItem item = new SectionHeaderItem();
                item.title = getApplication().getString(R.string.header_cart_matches_none);
                item.count = View.GONE;
                newRows.items.add(item);
            }
            NotFoundItem item = new NotFoundItem();
            item.term = joinItemTexts(Collections.singletonList(ref), itemsById);
            // There is no cart entry, so adding goes through addItemFromCatalog and leaves
            // recentIds untouched.
            findItemLocalId(ref, itemsById).ifPresent(x -> bindCatalogRow(item, x));
            newRows.items.add(item);
        }

        // Reduced entries come last, most recent reduction first by compareByMinus.
        first.set(false);
        for (CartRow row : zeroCountEntries) {
            if (first.getAndSet(true)) {
                newRows.items.add(new DividerItem(row.entry.id));
            } else {
                SectionHeaderItem item = new SectionHeaderItem();
                item.title = getApplication().getString(R.string.header_cart_minus);
                item.count = View.GONE;
                newRows.items.add(item);
            }

            CartItem item;
            Optional<ListItem> current = Optional.empty();
            if (this.getRows().getValue() != null && this.getRows().getValue().items != null) {
                current = this.getRows().getValue().items.stream()
                        .filter(x -> isRowForEntry(row, x))
                        .findFirst();
            }
            if (current.isPresent()) {
                item = new CartItem((CartItem) current.get());
            } else {
                item = new CartItem();
                item.name = row.entry.id;
            }
            // The row is forced collapsed, so updateRowActions clears the plus, minus and info
            // actions, and onEdit for re-adding is its only action.
            item.subtitle = row.subtitle;
            item.priority = View.GONE;
            item.position = View.VISIBLE;
            item.brand = nameWithSize(row.entry.product.name, row.entry.product.containerSize);
            item.note = row.entry.product.brand;
            item.quantity = (item.note == null) ? View.INVISIBLE : View.VISIBLE;
            item.unit = joinItemTexts(row.entry.items, itemsById);
            // With count 0, priceFor shows the product's container price instead of a line total.
            item.category = priceFor(row.count, row.entry.price.total, row.entry.product.price.containerPrice);
            item.checked = false;
            updateRowActions(item);
            item.imageUri = UriHelper.toSecureUri(row.entry.product.thumbnail);
            item.groupIndex = View.GONE;
            item.sortOrder = View.VISIBLE;
            item.onEdit = () -> onReaddClicked(row);
            item.onDelete = null;

            newRows.items.add(item);
        }

        // Rows are published before updateCheckoutEnabled, which reads them.
        rows.setValue(newRows);

        totalText.setValue(formatTotal(cart));

        this.hasItems.setValue(!entryIds.isEmpty());
        updateCheckoutEnabled();

        // Runs only for the first snapshot, because progressVisibility is never set back to
        // VISIBLE. It swaps the spinner for the content and sets checkout to true after the value
        // computed above.
        if (progressVisibility.getValue() == View.VISIBLE) {
            progressVisibility.setValue(View.GONE);
            contentVisibility.setValue(View.VISIBLE);
            checkoutEnabled.setValue(true);
        }
    }

    private void onReaddClicked(CartRow row) {
        readdEntry(row.entry.id);
    }

    private void onTooManyMatchesEntry(CartRow row, String title, ArrayList<Long> facets) {
        onTooManyMatches(row.entry.id, title, facets);
    }

    /**
     * No-match rows reuse the too-many flow.
     */
    private void onNoMatchEntry(CartRow row, String title, ArrayList<Long> facets) {
        onTooManyMatches(row.entry.id, title, facets);
    }

    /**
     * rowIndex is VISIBLE only for an expanded row with text from formatMultiples. The plus, minus
     * and info callbacks exist only on expanded rows and capture this exact object.
     */
    private void updateRowActions(CartItem item) {
        item.rowIndex = item.checked && item.comment != null ? View.VISIBLE : View.GONE;
        item.columnIndex = item.checked ? View.VISIBLE : View.GONE;
        if (item.checked) {
            item.onCheck = () -> onRowPlus(item);
            item.onMove = () -> onRowMinus(item);
            item.onLongPress = () -> onRowInfo(item);
        } else {
            item.onCheck = null;
            item.onMove = null;
            item.onLongPress = null;
        }
    }

    /**
     * Always followed by updateRowActions, so visibility and callbacks match the new state.
     */
    private void toggleRowExpanded(CartItem item) {
        item.checked = !item.checked;
        updateRowActions(item);
    }

    /**
     * Item ids are resolved against the map captured when the row was built.
     */
    private void replaceFromRow(CartItem row, CartRow entryRow, Map<Integer, Item> itemsById) {
        replaceEntry(row.name, row.unit, entryRow, collectItemIds(entryRow.entry.items, itemsById));
    }

    /**
     * Rounds to whole currency units, half up: 12.50 shows as 13 and 12.49 as 12.
     */
    private String formatTotal(CartSnapshot summary) {
        return CurrencyFormat.formatCurrencyWithSymbol(summary.summary.total.setScale(0, RoundingMode.HALF_UP),
                summary.summary.currency);
    }

    /**
     * Skips refs with no local item, so the result can be shorter than the input.
     */
    private ArrayList<Long> collectItemIds(List<ItemRef> items, Map<Integer, Item> itemsById) {
        ArrayList<Long> collected = new ArrayList<>(items.size());
        for (ItemRef ref : items) {
            Item item = itemsById.getOrDefault(ref.id, null);
            if (item != null) {
                collected.add(item.id_local);
            }
        }
        return collected;
    }

    private OptionalLong findItemLocalId(ItemRef ref, Map<Integer, Item> itemsById) {
        Item item = itemsById.getOrDefault(ref.id, null);
        return (item != null) ? OptionalLong.of(item.id_local) : OptionalLong.empty();
    }

    /**
     * Example: refs to items with texts milk and eggs give "milk, eggs"; an unknown ref is skipped
     * without an extra separator, and no known refs give an empty string.
     */
    private String joinItemTexts(List<ItemRef> items, Map<Integer, Item> itemsById) {
        StringBuilder builder = new StringBuilder();
        for (ItemRef ref : items) {
            Item item = itemsById.getOrDefault(ref.id, null);
            if (item != null) {
                if (builder.length() != 0) {
                    builder.append(", ");
                }
                builder.append(item.text_local);
            }
        }
        return builder.toString();
    }

    /**
     * Example: name Milk with size 1 l gives "Milk, 1 l"; a null size returns the name alone.
     */
    public static String nameWithSize(String name, String size) {
        if (size == null) {
            return name;
        } else {
            return String.format("%s, %s", name, size);
        }
    }

    /**
     * A nonzero count shows the line total, and zero shows the single container price.
     */
    private String priceFor(int count, BigDecimal total, BigDecimal own) {
        if (count != 0) {
            return CurrencyFormat.formatCurrency(total);
        } else {
            return CurrencyFormat.formatCurrency(own);
        }
    }

    /**
     * Null for exactly one unit keeps rowIndex GONE in updateRowActions; any other count, zero
     * included, shows the unit price with the multiples suffix.
     */
    private String formatMultiples(int count, BigDecimal price) {
        if (count == 1) {
            return null;
        } else {
            return CurrencyFormat.formatCurrency(price) + getApplication().getString(R.string.desc_multiples);
        }
    }

    /**
     * Always builds a new CartItems, so setValue receives a new object; rows must already hold a
     * value.
     */
    private CartItems mapRows(Function<ListItem, ListItem> fun) {
        CartItems newRows = new CartItems();
        for (ListItem row : rows.getValue().items) {
            ListItem newRow = fun.apply(row);
            newRows.items.add(newRow);
        }
        return newRows;
    }

    /**
     * Enabled only when no not-found row has set locked and no row is expanded.
     */
    private void updateCheckoutEnabled() {
        checkoutEnabled.setValue(!locked
                && rows.getValue().items.stream().noneMatch(ShoppingCartViewModel::isRowExpanded));
    }

    /**
     * Marks the not-found row expanded, wires its text input to edit the local item, and lets its
     * busy flag lock checkout.
     */
    private void bindItemRow(NotFoundItem x, CartRow row, long itemId) {
        x.expanded = true;
        x.addAction = s -> addCartEntry(row, itemId, s);
        x.removeAction = flag -> setBusyValue(flag);
    }

    private void bindCatalogRow(NotFoundItem x, long itemId) {
        x.expanded = true;
        x.addAction = s -> addItemFromCatalog(itemId, s);
        x.removeAction = flag -> setBusyValue(flag);
    }

    private static boolean isRowForEntry(CartRow row, ListItem x) {
        return x instanceof CartItem && ((CartItem) x).name.equals(row.entry.id);
    }

    private static Integer itemKey(Item x) {
        return x.id;
    }

    private static Item itemValue(Item x) {
        return x;
    }

    public LiveData<Boolean> getHasItems() {
        return hasItems;
    }

    public LiveData<String> getTotalText() {
        return totalText;
    }

    public LiveData<Boolean> getCheckoutEnabled() {
        return checkoutEnabled;
    }

    public LiveData<CartItems> getRows() {
        return rows;
    }

    public LiveData<Integer> getProgressVisibility() {
        return progressVisibility;
    }

    public LiveData<Integer> getContentVisibility() {
        return contentVisibility;
    }

    @Override
    protected void onCleared() {
        LOG.log("Clearing");

        super.onCleared();

        // Snapshots stop before the shared cart is released, so applyCart does not run after the
        // handle is let go.
        subscriptions.dispose();
        cartHandle.release();
    }

    public Observable<ProductInfoInput> getProductInfoEvents() {
        return productInfoEvents;
    }

    public Observable<AlternativesInput> getReplaceEvents() {
        return replaceEvents;
    }

    /**
     * Falls back to storeKey when no override name was given.
     */
    public String getDisplayName() {
        String name = overrideName;
        return (name != null) ? name : storeKey;
    }
}
