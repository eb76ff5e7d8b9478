// Part of the stand-in for the app's backend server, for tests and local runs: its in-memory state.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static standin.BackendServer.*;

/**
 * Accounts and their data. Item lists, items and list shares are global (a shared list is seen by
 * every member); everything else hangs off its account. Callers hold the lock on this object.
 */
final class State {
    static final int MAX_ITEMS_PER_LIST = 250, MAX_ITEM_LISTS = 20, MAX_ACTIVE_RECIPES = 50, MAX_TEXT_LENGTH = 150;

    private int nextId = 100;
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<Integer, ItemList> lists = new LinkedHashMap<>();
    final Map<Integer, Item> items = new LinkedHashMap<>();
    final List<Invite> shares = new ArrayList<>();
    final List<Invite> links = new ArrayList<>();
    final List<JsonObject> bugReports = new ArrayList<>(), feedback = new ArrayList<>(), refusedPurchases = new ArrayList<>();
    final List<String> passwordResets = new ArrayList<>();

    static final class Account {
        final int id;
        final String accessToken = UUID.randomUUID().toString();
        String email, password, anonymousUid, googleId;
        int defaultListId;
        boolean hideAllAutomatic;
        final List<Store> stores = new ArrayList<>();
        final Map<Integer, Recipe> recipes = new LinkedHashMap<>();
        final Map<Integer, ActiveRecipe> activeRecipes = new LinkedHashMap<>();
        /** Every item text this account added, oldest first: automatic favourites and search come from it. */
        final List<String> addedTexts = new ArrayList<>();
        final List<String> manualFavorites = new ArrayList<>();
        final Set<String> hiddenAutomatic = new HashSet<>();
        final Map<String, String> barcodeTexts = new HashMap<>();
        /** "list/retailer" to cart entry id to the chosen {productId, count}. */
        final Map<String, Map<String, JsonObject>> cartChoices = new HashMap<>();
        final List<JsonObject> orders = new ArrayList<>();
        final Map<Integer, Integer> recipeViews = new HashMap<>();

        Account(int id) {
            this.id = id;
        }

        String name() {
            return email != null ? email : "User " + id;
        }
    }

    static final class ItemList {
        int id, ownerId;
        String name;
        boolean isPrivate, grouped = true;
        /** Per store id: the normalised item texts in the order they are found in that store. */
        final Map<Integer, List<String>> storeOrder = new HashMap<>();
    }

    static final class Item {
        int id, listId, manualSortIndex;
        String text, barcode;
        /** The known text the user chose among the item's possible matches (PUT Items/{id} matchingItem), or null. */
        String matching;
        boolean isPermanent, isChecked, isTaken;
        long addedAt;
        final List<Integer> activeRecipeIds = new ArrayList<>();
    }

    /** A list share (listId set) or a user link, from its owner to someone (email, Facebook or Google id) under a link id. */
    static final class Invite {
        int id, listId, ownerId, targetId;
        String linkId, email, fbId, googleId;
        boolean confirmed;
    }

    static final class Store {
        int id;
        String name;
        boolean isAddedByUser;
        Integer distance;
    }

    static final class Recipe {
        int id, portions, cookTime, originalCookTime, rating, cookCount;
        String title, description, ingredients, instructions, advice, notes, portionType, selectedPortions, sourceText, sourceUrl, imageUrl;
        /** The page a recipe made from a URL came from (edits keep it): its images are the ones to choose from. */
        String pageUrl;
        byte[] image;
        List<String> tags = new ArrayList<>();
        long createdAt, updatedAt, lastCookedAt;
    }

    /** Serialised as it is (Gson field names are the API's). */
    static final class ActiveRecipe {
        int id, recipeId, itemListId;
        boolean isPurchased;
        String portions2, occasion, occasionDate, notes, ingredients, ingredientsMarkup;
        List<Ingredient> parsedIngredients = new ArrayList<>();
    }

    record Ingredient(String text, boolean selected, Integer itemId) {
    }

    int newId() {
        return nextId++;
    }

    // ---- accounts and invitations ----

    Account newAccount() {
        Account a = new Account(newId());
        accounts.put(a.id, a);
        a.defaultListId = newList(a, "Shopping list", false).id;
        return a;
    }

    String newSession(Account a) {
        String cookie = UUID.randomUUID().toString().replace("-", "");
        sessions.put(cookie, a.id);
        return cookie;
    }

    Account sessionAccount(String cookie) {
        Integer id = cookie == null ? null : sessions.get(cookie);
        return id == null ? null : accounts.get(id);
    }

    Account find(Predicate<Account> test) {
        return accounts.values().stream().filter(test).findFirst().orElse(null);
    }

    Account byEmail(String email) {
        return email == null ? null : find(a -> email.equalsIgnoreCase(a.email));
    }

    void deleteAccount(Account a) {
        lists.values().removeIf(l -> l.ownerId == a.id);
        items.values().removeIf(i -> !lists.containsKey(i.listId));
        shares.removeIf(s -> s.ownerId == a.id || s.targetId == a.id || !lists.containsKey(s.listId));
        links.removeIf(l -> l.ownerId == a.id || l.targetId == a.id);
        sessions.values().removeIf(id -> id == a.id);
        accounts.remove(a.id);
    }

    /** Whether two contacts (email, Facebook id, Google id; any may be null) name the same person. */
    static boolean sameContact(String email, String fbId, String googleId, String email2, String fbId2, String googleId2) {
        return email != null && email.equalsIgnoreCase(email2) || fbId != null && fbId.equals(fbId2)
                || googleId != null && googleId.equals(googleId2);
    }

    /** Whether the invitation is for (or was accepted by) this account. */
    static boolean targets(Invite s, Account a) {
        return s.targetId == a.id || s.targetId == 0 && sameContact(a.email, null, a.googleId, s.email, s.fbId, s.googleId);
    }

    /** A new invitation from the body's linkId and email | fbId | googleId; 400 when it names oneself, 409 when already invited. */
    Invite invite(Account me, int listId, JsonObject f, List<Invite> existing) {
        Invite s = new Invite();
        s.id = newId();
        s.listId = listId;
        s.ownerId = me.id;
        s.linkId = str(f, "linkId") != null ? str(f, "linkId") : me.id + "-" + UUID.randomUUID();
        s.email = str(f, "email");
        s.fbId = str(f, "fbId");
        s.googleId = str(f, "googleId");
        check(!sameContact(me.email, null, me.googleId, s.email, s.fbId, s.googleId), 400, "CannotInviteSelf");
        check(existing.stream().noneMatch(x -> x.ownerId == me.id && x.listId == listId
                && sameContact(x.email, x.fbId, x.googleId, s.email, s.fbId, s.googleId)), 409, "AlreadyInvited");
        existing.add(s);
        return s;
    }

    // ---- item lists ----

    ItemList newList(Account a, String name, boolean isPrivate) {
        ItemList l = new ItemList();
        l.id = newId();
        l.ownerId = a.id;
        l.name = name;
        l.isPrivate = isPrivate;
        lists.put(l.id, l);
        return l;
    }

    boolean canSee(Account a, ItemList l) {
        return l != null && (l.ownerId == a.id || shares.stream().anyMatch(s -> s.listId == l.id && s.confirmed && s.targetId == a.id));
    }

    List<ItemList> visibleLists(Account a) {
        return lists.values().stream().filter(l -> canSee(a, l)).collect(Collectors.toList());
    }

    ItemList list(Account a, int id) {
        ItemList l = lists.get(id);
        check(canSee(a, l), 404, "NotFound");
        return l;
    }

    /** The account's default list; if it is gone, another visible list (or a new one) takes its place. */
    int defaultList(Account a) {
        if (!canSee(a, lists.get(a.defaultListId))) {
            List<ItemList> visible = visibleLists(a);
            a.defaultListId = visible.stream().filter(l -> l.ownerId == a.id).findFirst()
                    .or(() -> visible.stream().findFirst()).orElseGet(() -> newList(a, "Shopping list", false)).id;
        }
        return a.defaultListId;
    }

    JsonObject listJson(Account a, ItemList l) {
        return obj("id", l.id, "name", l.name, "isDefault", l.id == defaultList(a), "isPrivate", l.isPrivate,
                "isSharedToMe", l.ownerId != a.id, "manualSortOrderIsGrouped", l.grouped);
    }

    JsonObject itemListsBody(Account a) {
        defaultList(a);
        return obj("list", arr(visibleLists(a).stream().map(l -> listJson(a, l)).collect(Collectors.toList())));
    }

    // ---- items ----

    Item item(Account a, int id) {
        Item i = items.get(id);
        check(i != null && canSee(a, lists.get(i.listId)), 404, "NotFound");
        return i;
    }

    Item newItem(Account a, int listId, String text, int secondsAgo) {
        Item i = new Item();
        i.id = newId();
        i.listId = listId;
        i.text = text;
        i.addedAt = System.currentTimeMillis() - 1000L * secondsAgo;
        items.put(i.id, i);
        a.addedTexts.add(text);
        return i;
    }

    List<Item> itemsIn(int listId) {
        return items.values().stream().filter(i -> i.listId == listId).collect(Collectors.toList());
    }

    /**
     * The texts the list's owner added or made favourites that hold the item's text as one of their words, when there are
     * two or more of them and none was chosen yet: the item could be any of them.
     */
    List<String> possibleMatches(Item i) {
        Account owner = accounts.get(lists.get(i.listId).ownerId);
        if (i.matching != null || owner == null) {
            return List.of();
        }
        Map<String, String> found = new LinkedHashMap<>();
        List<String> known = new ArrayList<>(owner.addedTexts);
        known.addAll(owner.manualFavorites);
        known.stream().filter(k -> !same(k, i.text) && Arrays.asList(norm(k).split(" ")).contains(norm(i.text)))
                .forEach(k -> found.putIfAbsent(norm(k), k.trim()));
        return found.size() < 2 ? List.of() : new ArrayList<>(found.values());
    }

    /** The stand-in's own word table: place categories in the order a shop has them, each with the words of its items. */
    static final String[][] CATEGORIES = {
            {"Dairy", "milk", "cheese", "butter", "yogurt", "cream"},
            {"Bakery", "bread", "bun", "roll", "bagel", "cake"},
            {"Fruit", "apple", "banana", "orange", "pear", "grape", "lemon"},
            {"Household", "soap", "detergent", "shampoo", "sponge", "toothpaste"},
    };

    /** The index in CATEGORIES of the category that a word of the text (or the word without a plural s) names; CATEGORIES.length when none. */
    static int categoryIndex(String text) {
        for (String word : norm(text).split(" ")) {
            for (int n = 0; n < CATEGORIES.length; n++) {
                List<String> words = Arrays.asList(CATEGORIES[n]).subList(1, CATEGORIES[n].length);
                if (words.contains(word) || words.contains(word.replaceAll("s$", ""))) {
                    return n;
                }
            }
        }
        return CATEGORIES.length;
    }

    /** The item's place (from 1) in its list grouped by category: in table order, items of no category last, else in list order. */
    int groupedSortIndex(Item i) {
        List<Item> grouped = itemsIn(i.listId);
        grouped.sort(Comparator.comparingInt(x -> categoryIndex(x.text)));
        return grouped.indexOf(i) + 1;
    }

    /** An ambiguous item has possible matches and no matchingItem; a chosen match is its matchingItem. */
    JsonObject itemJson(Item i) {
        List<String> matches = possibleMatches(i);
        int category = categoryIndex(i.text);
        return obj("id", i.id, "text", i.text, "isPermanent", i.isPermanent, "listId", i.listId,
                "placeCategory", category < CATEGORIES.length ? CATEGORIES[category][0] : null, "groupedText", i.text, "groupedSortIndex", groupedSortIndex(i),
                "matchingItem", i.matching != null ? norm(i.matching) : matches.isEmpty() ? norm(i.text) : null,
                "matchingItemText", i.matching != null ? i.matching : i.text, "possibleMatches", matches.isEmpty() ? null : matches, "isTaken", i.isTaken, "isChecked", i.isChecked, "manualSortIndex", i.manualSortIndex,
                "addedAt", iso(i.addedAt), "activeRecipeIds", i.activeRecipeIds.isEmpty() ? null : i.activeRecipeIds);
    }

    JsonObject itemsBody(Account a) {
        return obj("list", arr(items.values().stream().filter(i -> canSee(a, lists.get(i.listId)))
                .map(this::itemJson).collect(Collectors.toList())));
    }

    // ---- favourites ----

    /** Texts added at least twice, most often first (then most recent): [display text, normalised]. */
    static List<String[]> automaticFavorites(Account a) {
        Map<String, Integer> count = new HashMap<>(), last = new HashMap<>();
        Map<String, String> display = new HashMap<>();
        for (int n = 0; n < a.addedTexts.size(); n++) {
            String t = norm(a.addedTexts.get(n));
            count.merge(t, 1, Integer::sum);
            last.put(t, n);
            display.put(t, a.addedTexts.get(n).trim());
        }
        return count.keySet().stream().filter(t -> count.get(t) >= 2)
                .sorted(Comparator.comparing((String t) -> -count.get(t)).thenComparing(t -> -last.get(t)))
                .map(t -> new String[] {display.get(t), t}).collect(Collectors.toList());
    }

    /** The manual favourites, then the automatic ones not hidden. */
    JsonObject favoritesBody(Account a) {
        JsonArray list = new JsonArray();
        Set<String> seen = new HashSet<>();
        a.manualFavorites.stream().filter(t -> seen.add(norm(t))).forEach(t -> list.add(obj("text", t, "matchingItem", norm(t))));
        automaticFavorites(a).stream().filter(t -> !a.hideAllAutomatic && !a.hiddenAutomatic.contains(t[1]) && seen.add(t[1]))
                .forEach(t -> list.add(obj("text", t[0], "matchingItem", t[1])));
        return obj("list", list);
    }

    // ---- stores, active recipes, indicators ----

    JsonObject storesBody(Account a) {
        return obj("list", GSON.toJsonTree(a.stores));
    }

    JsonObject activeRecipesBody(Account a) {
        return obj("list", GSON.toJsonTree(a.activeRecipes.values()));
    }

    /** GET / : one hash per data set, each equal to the X-MD5-Sum of that set's list call. */
    JsonObject indicators(Account a) {
        long updated = a.recipes.values().stream().mapToLong(r -> r.updatedAt).max().orElse(0);
        return obj("activeRecipesHash", hash(activeRecipesBody(a)), "favoriteItemsHash", hash(favoritesBody(a)),
                "itemListsHash", hash(itemListsBody(a)), "itemsHash", hash(itemsBody(a)), "storesHash", hash(storesBody(a)),
                "recipeBoxIndicators", obj("count", a.recipes.size(), "updatedAt", updated == 0 ? null : iso(updated)));
    }

    static boolean same(String x, String y) {
        return x != null && y != null && norm(x).equals(norm(y));
    }
}
