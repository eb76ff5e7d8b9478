// Part of the stand-in for the app's backend server, for tests and local runs: item lists and their
// shares and store sort, items, favourites, item search, stores and store search.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;

import standin.State.Account;
import standin.State.Item;
import standin.State.ItemList;
import standin.State.Invite;

import static standin.BackendServer.*;

final class ListRoutes {
    private final State state;

    ListRoutes(BackendServer server) {
        this.state = server.state;
    }

    Reply handle(Call c) {
        Account me = c.me();
        JsonObject f = c.body;
        return switch (c.route) {
            case "GET ItemLists" -> hashed(state.itemListsBody(me));
            case "POST ItemLists" -> {
                String name = checkListName(me, str(f, "name"), 0);
                check(state.lists.values().stream().filter(l -> l.ownerId == me.id).count() < State.MAX_ITEM_LISTS, 400, "MaxLimitItemLists");
                yield created(state.listJson(me, state.newList(me, name, flag(f, "isPrivate"))));
            }
            case "PUT ItemLists/{}" -> {
                ItemList l = state.list(me, c.id(1));
                l.name = checkListName(me, str(f, "name"), l.id);
                l.isPrivate = flag(f, "isPrivate");
                yield ok(state.listJson(me, l));
            }
            case "PATCH ItemLists/{}" -> {
                ItemList l = state.list(me, c.id(1));
                me.defaultListId = flag(f, "isDefault") ? l.id : me.defaultListId;
                yield ok(state.listJson(me, l));
            }
            case "DELETE ItemLists/{}" -> deleteList(me, state.list(me, c.id(1)));
            case "GET ItemLists/Shares" -> {
                Map<Integer, List<Invite>> byList = new LinkedHashMap<>();
                state.shares.stream().filter(s -> s.ownerId == me.id || State.targets(s, me))
                        .forEach(s -> byList.computeIfAbsent(s.listId, x -> new ArrayList<>()).add(s));
                JsonArray list = new JsonArray();
                byList.forEach((id, shares) -> list.add(shareJson(me, state.lists.get(id), shares)));
                yield hashed(obj("list", list));
            }
            // By link id: what an invitation link shows.
            case "GET ItemLists/{}/Shares/{}" -> ok(shareJson(me, state.lists.get(c.id(1)), List.of(share(c.id(1), c.seg(3)))));
            case "POST ItemLists/{}/Shares" -> flag(f, "isConfirming") ? confirmShare(me, share(c.id(1), str(f, "linkId")))
                    : addShare(me, state.list(me, c.id(1)), f);
            case "DELETE ItemLists/{}/Shares/{}" -> {
                // The owner removes the share with that account (or that pending invitation); the invited side removes (ignores) its own.
                int other = c.id(3);
                check(state.shares.removeIf(s -> s.listId == c.id(1)
                        && (s.ownerId == me.id && (s.targetId != 0 ? s.targetId : s.id) == other || State.targets(s, me) && s.ownerId == other)), 404, "NotFound");
                yield done();
            }
            case "PUT ItemLists/{}/SortedByStore/{}" -> {
                // The client's order for this store: item ids grouped by place category, kept as item texts.
                ItemList l = state.list(me, c.id(1));
                List<String> order = new ArrayList<>();
                for (JsonElement category : f.getAsJsonArray("placeCategories")) {
                    for (JsonElement id : category.getAsJsonObject().getAsJsonArray("itemIds")) {
                        Item i = state.items.get(id.getAsInt());
                        if (i != null && i.listId == l.id && !order.contains(norm(i.text))) {
                            order.add(norm(i.text));
                        }
                    }
                }
                l.storeOrder.put(c.id(3), order);
                yield done();
            }
            case "GET ItemLists/{}/SortedByStore/{}" -> {
                ItemList l = state.list(me, c.id(1));
                List<String> order = l.storeOrder.getOrDefault(c.id(3), List.of());
                JsonArray sorted = new JsonArray();
                JsonArray unknown = new JsonArray();
                List<Item> items = state.itemsIn(l.id);
                items.sort(Comparator.comparingInt(i -> order.indexOf(norm(i.text))));
                items.forEach(i -> (order.contains(norm(i.text)) ? sorted : unknown).add(i.id));
                yield etagged(c, obj("unknownItems", unknown, "sortedItems", sorted));
            }
            case "GET Items" -> hashed(state.itemsBody(me));
            case "POST Items" -> addItem(me, f);
            case "PUT Items/{}" -> {
                Item i = state.item(me, c.id(1));
                String text = checkText(str(f, "text"));
                // matchingItem names the possible match the user chose; a new text drops an earlier choice.
                String chosen = state.possibleMatches(i).stream().filter(m -> State.same(m, str(f, "matchingItem"))).findFirst().orElse(null);
                i.matching = chosen != null ? chosen : State.same(text, i.text) ? i.matching : null;
                i.text = text;
                i.listId = state.list(me, num(f, "listId", i.listId)).id;
                i.isPermanent = flag(f, "isPermanent");
                rememberBarcode(me, str(f, "barcode"), i);
                yield ok(state.itemJson(i));
            }
            case "DELETE Items/{}" -> {
                state.items.remove(state.item(me, c.id(1)).id);
                yield done();
            }
            case "PUT Items/{}/Checked" -> {
                Item i = state.item(me, c.id(1));
                i.isChecked = flag(f, "isChecked");
                i.isTaken = i.isChecked && (str(f, "checkedReason") == null || str(f, "checkedReason").equals("Taken"));
                int store = num(f, "manuallySelectedStoreId", 0);
                if (i.isTaken && store != 0) { // taken in a known store: the text joins that store's order for this list
                    List<String> order = state.lists.get(i.listId).storeOrder.computeIfAbsent(store, x -> new ArrayList<>());
                    if (!order.contains(norm(i.text))) {
                        order.add(norm(i.text));
                    }
                }
                yield ok(state.itemJson(i));
            }
            case "PUT Items/ManualSort" -> {
                List<String> ids = strings(f.get("sortedIds"));
                for (int n = 0; n < ids.size(); n++) {
                    state.item(me, Integer.parseInt(ids.get(n))).manualSortIndex = n + 1;
                }
                state.list(me, num(f, "listId", 0)).grouped = "Grouped".equals(str(f, "basedOnSortOrder"));
                yield done();
            }
            case "GET Items/Favorites" -> hashed(state.favoritesBody(me));
            case "PATCH Items/Favorites" -> {
                if (f.has("manualItemTexts")) {
                    me.manualFavorites.clear();
                    me.manualFavorites.addAll(strings(f.get("manualItemTexts")));
                }
                if (f.has("hideAutomaticItemText") && flag(f, "hideAutomaticItemValue")) {
                    me.hiddenAutomatic.add(norm(str(f, "hideAutomaticItemText")));
                } else if (f.has("hideAutomaticItemText")) {
                    me.hiddenAutomatic.remove(norm(str(f, "hideAutomaticItemText")));
                }
                me.hideAllAutomatic = f.has("hideAllAutomaticItems") ? flag(f, "hideAllAutomaticItems") : me.hideAllAutomatic;
                yield done();
            }
            case "GET Items/ManualFavoriteData" -> {
                JsonArray automatic = new JsonArray();
                State.automaticFavorites(me).forEach(t -> automatic.add(obj("text", t[0], "isHidden", me.hiddenAutomatic.contains(t[1]))));
                yield etagged(c, obj("manualFavoriteTexts", me.manualFavorites, "automaticFavorites", automatic,
                        "hideAllAutomaticFavorites", me.hideAllAutomatic));
            }
            case "GET ItemSearch" -> ok(search(me, c.q("query")));
            case "POST ItemSearch" -> ok(voiceMatch(me, f));
            case "GET Stores" -> hashed(state.storesBody(me));
            case "POST Stores" -> {
                State.Store s = new State.Store();
                s.id = state.newId();
                s.name = str(f, "name");
                s.isAddedByUser = true;
                check(s.name != null && !s.name.isBlank(), 400, "MissingName");
                me.stores.add(s);
                yield created(GSON.toJsonTree(s));
            }
            case "DELETE Stores/{}" -> {
                me.stores.removeIf(s -> s.id == c.id(1)); // 2xx for unknown ids too: a repeated deletion is no error
                yield done();
            }
            case "POST StoreSearch" -> {
                // The chain stores and this account's stores whose names contain the query, nearest first.
                Double lat = str(f, "lat") == null ? null : Double.valueOf(str(f, "lat"));
                Double lng = str(f, "long") == null ? null : Double.valueOf(str(f, "long"));
                List<State.Store> found = new ArrayList<>(me.stores);
                ShoppingRoutes.CHAIN_STORES.forEach(s -> found.add(ShoppingRoutes.chainStore(s, lat, lng)));
                found.removeIf(s -> !norm(s.name).contains(norm(str(f, "query"))));
                found.sort(Comparator.comparing(s -> s.distance == null ? Integer.MAX_VALUE : s.distance));
                yield ok(GSON.toJsonTree(found));
            }
            default -> throw Fail.notFound();
        };
    }

    // ---- item lists and shares ----

    private String checkListName(Account me, String name, int selfId) {
        check(name != null && !name.isBlank(), 400, "MissingName");
        check(state.visibleLists(me).stream().noneMatch(l -> l.id != selfId && State.same(l.name, name)), 409, "NameExists");
        return name.trim();
    }

    private Reply deleteList(Account me, ItemList l) {
        if (l.ownerId != me.id) {
            state.shares.removeIf(s -> s.listId == l.id && s.targetId == me.id); // leaving a list shared to me
        } else {
            check(state.lists.values().stream().anyMatch(x -> x.ownerId == me.id && x != l), 406, "CannotDeleteLastList");
            state.lists.remove(l.id);
            state.items.values().removeIf(i -> i.listId == l.id);
            state.shares.removeIf(s -> s.listId == l.id);
        }
        return done();
    }

    private Invite share(int listId, String linkId) {
        return found(state.shares.stream().filter(s -> s.listId == listId && s.linkId.equals(linkId)).findFirst().orElse(null));
    }

    /** An ItemListShare as the viewer sees it: the owner sees whom it shared with, the invited side sees the owner. */
    private JsonObject shareJson(Account me, ItemList l, List<Invite> shares) {
        JsonArray infos = new JsonArray();
        for (Invite s : shares) {
            boolean owner = s.ownerId == me.id;
            Account other = state.accounts.get(owner ? s.targetId : s.ownerId);
            String name = other != null ? other.name() : s.email != null ? s.email : s.googleId != null ? s.googleId : s.fbId;
            infos.add(obj("status", s.confirmed ? "Confirmed" : owner ? "Initiated" : "Requested", "sharedWithLoginId", other == null ? s.id : other.id,
                    "sharedWithName", name, "linkId", s.linkId, "isOwner", owner, "sharedWithIsOwner", !owner));
        }
        return obj("itemListId", l.id, "itemListName", l.name, "shareInfos", infos);
    }

    private Reply confirmShare(Account me, Invite s) {
        if (s.ownerId != me.id) {
            s.targetId = me.id;
            s.confirmed = true;
        }
        return ok(shareJson(me, state.lists.get(s.listId), List.of(s)));
    }

    private Reply addShare(Account me, ItemList l, JsonObject f) {
        check(l.ownerId == me.id, 400, "NotListOwner");
        return created(shareJson(me, l, List.of(state.invite(me, l.id, f, state.shares))));
    }

    // ---- items ----

    private static String checkText(String text) {
        check(text != null && !text.isBlank(), 400, "MissingText");
        check(text.length() <= State.MAX_TEXT_LENGTH, 400, "TextTooLong");
        return text.trim();
    }

    private static void rememberBarcode(Account me, String barcode, Item i) {
        if (barcode != null && !barcode.isEmpty()) {
            i.barcode = barcode;
            me.barcodeTexts.put(barcode, i.text);
        }
    }

    /** POST Items: a text (or a barcode, named by an earlier item with it; 404 when none was), the list id as text (none: default list), secondsAgo. */
    private Reply addItem(Account me, JsonObject f) {
        String barcode = str(f, "barcode");
        check(str(f, "text") != null || barcode == null || me.barcodeTexts.containsKey(barcode), 404, "UnknownBarcode");
        String text = str(f, "text") == null && barcode != null ? me.barcodeTexts.get(barcode) : str(f, "text");
        int listId = num(f, "listId", 0);
        ItemList l = state.lists.get(listId == 0 ? state.defaultList(me) : listId);
        check(state.canSee(me, l), 410, "ItemListGone");
        check(state.itemsIn(l.id).stream().filter(x -> !x.isTaken).count() < State.MAX_ITEMS_PER_LIST, 400, "MaxLimitPerItemList");
        Item i = state.newItem(me, l.id, checkText(text), num(f, "secondsAgo", 0));
        rememberBarcode(me, barcode, i);
        return created(state.itemJson(i));
    }

    /** Earlier texts (added items and manual favourites) containing the query: prefix matches first, then most used. */
    private JsonArray search(Account me, String query) {
        String q = norm(query);
        Map<String, String> display = new LinkedHashMap<>();
        Map<String, Integer> uses = new HashMap<>();
        List<String> all = new ArrayList<>(me.addedTexts);
        all.addAll(me.manualFavorites);
        all.forEach(t -> {
            display.put(norm(t), t.trim());
            uses.merge(norm(t), 1, Integer::sum);
        });
        JsonArray out = new JsonArray();
        display.keySet().stream().filter(t -> t.contains(q))
                .sorted(Comparator.comparing((String t) -> !t.startsWith(q)).thenComparing(t -> -uses.get(t)).thenComparing(t -> t))
                .limit(10).forEach(t -> out.add(obj("text", display.get(t), "matchingItemText", display.get(t))));
        return out;
    }

    /** POST ItemSearch: the voice alternatives this account used before (best score first), else the best scored one. */
    private JsonArray voiceMatch(Account me, JsonObject f) {
        List<JsonObject> matches = new ArrayList<>();
        f.getAsJsonArray("voiceMatches").forEach(m -> matches.add(m.getAsJsonObject()));
        matches.sort(Comparator.comparing(m -> -(m.has("score") ? m.get("score").getAsDouble() : 0)));
        List<String> known = new ArrayList<>(me.addedTexts);
        known.addAll(me.manualFavorites);
        JsonArray out = new JsonArray();
        matches.stream().filter(m -> known.stream().anyMatch(k -> State.same(k, str(m, "text")))).forEach(m -> out.add(obj("text", str(m, "text"))));
        if (out.size() == 0 && !matches.isEmpty()) {
            out.add(obj("text", str(matches.get(0), "text")));
        }
        return out;
    }
}
