// Part of the stand-in for the app's backend server, for tests and local runs: online shopping with
// three made-up retailers whose products and prices are computed from the item texts, and the small web shop pages that
// the checkout steps open.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.*;
import java.util.stream.Collectors;

import standin.State.Account;
import standin.State.Item;
import standin.State.ItemList;

import static standin.BackendServer.*;

final class ShoppingRoutes {
    /** id, name, price level in percent, hours until the first delivery slot, start of the postal codes it delivers to. */
    private static final String[][] RETAILERS = {
            {"freshcart", "FreshCart", "100", "20", ""}, {"budgetbasket", "Budget Basket", "85", "44", ""}, {"greengrocer", "Green Grocer", "115", "6", "1"}};
    private static final String[] VARIANTS = {"value", "standard", "organic"};
    private static final int[] VARIANT_PERCENT = {80, 100, 140};
    private static final String[][] SIZES = {{"500 g", "kg", "2"}, {"1 kg", "kg", "1"}, {"1 l", "l", "1"}, {"6 pcs", "pcs", "0.1666667"}};

    /** A physical store of one of the retailers: id, name, retailer id, latitude, longitude. */
    static final List<Object[]> CHAIN_STORES = List.of(
            new Object[] {3001, "FreshCart Central", "freshcart", 59.3326, 18.0649},
            new Object[] {3002, "FreshCart Södermalm", "freshcart", 59.3150, 18.0700},
            new Object[] {3003, "Budget Basket Kungsholmen", "budgetbasket", 59.3320, 18.0300},
            new Object[] {3004, "Green Grocer Östermalm", "greengrocer", 59.3380, 18.0850});

    private final State state;
    private final BackendServer server;

    ShoppingRoutes(BackendServer server) {
        this.state = server.state;
        this.server = server;
    }

    static State.Store chainStore(Object[] s, Double lat, Double lng) {
        State.Store store = new State.Store();
        store.id = (Integer) s[0];
        store.name = (String) s[1];
        // Metres, from the position given (a flat-earth estimate is close enough within a town).
        store.distance = lat == null || lng == null ? null
                : (int) Math.round(111_195 * Math.hypot((Double) s[3] - lat, ((Double) s[4] - lng) * Math.cos(Math.toRadians(lat))));
        return store;
    }

    private static int h(String s) {
        return s.hashCode() & 0x7fffffff;
    }

    private static String[] retailer(String id) {
        return found(Arrays.stream(RETAILERS).filter(r -> r[0].equals(id)).findFirst().orElse(null));
    }

    /** One product of a retailer, computed from the item text and the variant. */
    private static final class Product {
        String id, name, brand;
        String[] size;
        BigDecimal price;
        boolean outOfStock;

        JsonObject json() {
            BigDecimal unitPrice = price.multiply(new BigDecimal(size[2])).setScale(2, RoundingMode.HALF_UP);
            return obj("id", id, "name", name, "brand", brand, "containerSize", size[0], "outOfStock", outOfStock,
                    "price", obj("unitPrice", unitPrice, "unit", size[1], "containerPrice", price));
        }
    }

    /** The retailer's products for a text (its words, as in the product ids): three variants, or none for about one text in six. */
    private static List<Product> products(String[] r, String text) {
        String t = slug(text).replace('-', ' ');
        List<Product> out = new ArrayList<>();
        if (t.isEmpty() || h(r[0] + t) % 6 == 0) {
            return out;
        }
        for (int k = 0; k < VARIANTS.length; k++) {
            Product p = new Product();
            p.id = VARIANTS[k] + "-" + slug(t);
            p.name = capitalize(t) + (k == 1 ? "" : " (" + VARIANTS[k] + ")");
            p.brand = k == 0 ? r[1] + " Basic" : k == 2 ? "Organic Farm" : r[1];
            p.size = SIZES[h(t) % SIZES.length];
            long cents = (990 + h(t) % 6000L) * VARIANT_PERCENT[k] / 100 * Integer.parseInt(r[2]) / 100;
            p.price = BigDecimal.valueOf(cents, 2);
            p.outOfStock = h(r[0] + t + k) % 9 == 0;
            out.add(p);
        }
        return out;
    }

    /** The products of each word (of three letters or more) of a text. */
    private static List<Product> wordProducts(String[] r, String text) {
        List<Product> out = new ArrayList<>();
        Arrays.stream(norm(text).split(" ")).filter(w -> w.length() > 2).forEach(w -> out.addAll(products(r, w)));
        return out;
    }

    /** A product id is "variant-words-of-the-text". */
    private static Product product(String[] r, String productId) {
        int dash = productId.indexOf('-');
        String text = dash < 0 ? "" : productId.substring(dash + 1).replace('-', ' ');
        return products(r, text).stream().filter(p -> p.id.equals(productId)).findFirst().orElse(null);
    }

    private static long firstSlot(String[] r) {
        long hour = 3600_000L;
        return (System.currentTimeMillis() / hour + 1 + Integer.parseInt(r[3])) * hour;
    }

    private static String postalCode(Call c) {
        // Some calls send the country code as postalCode and the other way round; the postal code has digits.
        String p = c.q("postalCode");
        return p != null && p.matches(".*\\d.*") ? p : c.q("countryCode");
    }

    /** The list's items not yet taken, grouped by text: one cart entry per group. */
    private Map<String, List<Item>> entries(ItemList l) {
        Map<String, List<Item>> groups = new LinkedHashMap<>();
        state.itemsIn(l.id).stream().filter(i -> !i.isTaken).forEach(i -> groups.computeIfAbsent(slug(i.text), x -> new ArrayList<>()).add(i));
        return groups;
    }

    Reply handle(Call c) {
        Account me = c.me();
        if (c.route.equals("GET Shopping/Retailer/{}/Product/{}")) {
            return ok(productInfo(c.seg(2), found(product(retailer(c.seg(2)), c.seg(4)))));
        }
        ItemList l = state.list(me, c.id(1));
        Map<String, List<Item>> groups = entries(l);
        if (c.route.equals("GET Shopping/{}/Comparison")) {
            return ok(comparison(c, groups));
        }
        String[] r = retailer(c.seg(3));
        Map<String, JsonObject> choices = me.cartChoices.computeIfAbsent(l.id + "/" + r[0], x -> new HashMap<>());
        return switch (c.route) {
            case "GET Shopping/{}/Cart/{}" -> etagged(c, cart(l, r, groups, choices, c.q("postalCode")));
            case "PUT Shopping/{}/Cart/{}/{}/Product" -> { // {productId, count}: the entry's product chosen by hand
                check(groups.containsKey(c.seg(4)) && product(r, String.valueOf(str(c.body, "productId"))) != null, 404, "NotFound");
                choices.put(c.seg(4), obj("productId", str(c.body, "productId"), "count", Math.max(0, num(c.body, "count", 1))));
                yield ok(cart(l, r, groups, choices, null));
            }
            case "GET Shopping/{}/Cart/{}/{}/Alternatives" -> ok(alternatives(c, r, found(groups.get(c.seg(4)))));
            case "GET Shopping/{}/CheckoutInfo/{}" -> ok(checkoutInfo(r, cart(l, r, groups, choices, null)));
            case "POST Shopping/{}/Order/{}" -> {
                // The ordered entries' items count as taken; the order is kept with its total.
                JsonObject cart = cart(l, r, groups, choices, null);
                List<String> ids = strings(c.body.get("cartEntryIds"));
                BigDecimal total = BigDecimal.ZERO;
                for (var e : cart.getAsJsonArray("entries")) {
                    if (ids.contains(str(e.getAsJsonObject(), "id"))) {
                        total = total.add(e.getAsJsonObject().getAsJsonObject("price").get("total").getAsBigDecimal());
                    }
                }
                for (String id : ids) {
                    groups.getOrDefault(id, List.of()).forEach(i -> i.isChecked = i.isTaken = true);
                    choices.remove(id);
                }
                JsonObject order = obj("id", state.newId(), "itemListId", l.id, "retailerId", r[0], "cartEntryIds", ids, "total", total,
                        "storeId", str(c.body, "storeId"), "at", iso(System.currentTimeMillis()));
                me.orders.add(order);
                yield created(order);
            }
            default -> throw Fail.notFound();
        };
    }

    private static JsonObject productInfo(String retailerId, Product p) {
        JsonObject info = p.json();
        info.remove("id");
        info.remove("outOfStock");
        info.addProperty("description", p.name + " from " + p.brand);
        info.addProperty("content", p.name);
        info.addProperty("storage", "Store cool and dry");
        info.addProperty("origin", p.brand.equals("Organic Farm") ? "Local farm" : "Various");
        info.addProperty("sourceUrl", "https://" + retailerId + ".shop.example/product/" + p.id);
        return info;
    }

    private JsonObject cart(ItemList l, String[] r, Map<String, List<Item>> groups, Map<String, JsonObject> choices, String postalCode) {
        JsonArray entries = new JsonArray();
        BigDecimal sum = BigDecimal.ZERO;
        for (Map.Entry<String, List<Item>> g : groups.entrySet()) {
            JsonObject choice = choices.get(g.getKey());
            List<Product> found = products(r, g.getValue().get(0).text);
            Product p = choice != null ? product(r, str(choice, "productId")) : found.isEmpty() ? null : found.get(1);
            int count = choice != null ? num(choice, "count", 1) : g.getValue().size();
            // Without products for the whole text, the products of its words are several candidates to pick from.
            String none = wordProducts(r, g.getValue().get(0).text).isEmpty() ? "NoProducts" : "TooManyMatches";
            String reason = choice != null ? "Manual" : p == null ? none : p.outOfStock ? "OutOfStock" : null;
            BigDecimal total = p == null || p.outOfStock ? BigDecimal.ZERO : p.price.multiply(BigDecimal.valueOf(count));
            sum = sum.add(total);
            JsonArray refs = new JsonArray();
            g.getValue().forEach(i -> refs.add(obj("id", i.id)));
            entries.add(obj("id", g.getKey(), "price", obj("total", total), "product", p == null ? null : p.json(), "items", refs,
                    "count", count, "matchInfo", reason == null ? null : obj("reason", reason)));
        }
        JsonArray ignored = new JsonArray();
        state.itemsIn(l.id).stream().filter(i -> i.isTaken).forEach(i -> ignored.add(obj("id", i.id)));
        BigDecimal shipping = sum.signum() == 0 || sum.compareTo(BigDecimal.valueOf(500)) >= 0 ? BigDecimal.ZERO : BigDecimal.valueOf(49);
        return obj("postalCode", postalCode, "entries", entries, "ignoredItems", ignored,
                "price", obj("currency", "SEK", "products", sum, "discounts", BigDecimal.ZERO, "shipping", shipping, "total", sum.add(shipping)),
                "delivery", obj("earliestAt", iso(firstSlot(r))));
    }

    /** Per retailer: how many of the list's texts it has (Match) and how its price compares (Economy). */
    private JsonObject comparison(Call c, Map<String, List<Item>> groups) {
        String postal = c.q("postalCode");
        int[] found = new int[RETAILERS.length];
        BigDecimal[] totals = new BigDecimal[RETAILERS.length];
        for (int n = 0; n < RETAILERS.length; n++) {
            totals[n] = BigDecimal.ZERO;
            for (List<Item> g : groups.values()) {
                List<Product> p = products(RETAILERS[n], g.get(0).text);
                if (!p.isEmpty()) {
                    found[n]++;
                    totals[n] = totals[n].add(p.get(1).price.multiply(BigDecimal.valueOf(g.size())));
                }
            }
        }
        int best = Arrays.stream(found).max().orElse(0);
        BigDecimal cheapest = Arrays.stream(totals).filter(t -> t.signum() > 0).min(Comparator.naturalOrder()).orElse(BigDecimal.ZERO);
        int fastest = Arrays.stream(RETAILERS).mapToInt(r -> Integer.parseInt(r[3])).min().orElse(0);
        JsonArray retailers = new JsonArray();
        JsonArray pickup = new JsonArray();
        Double lat = c.q("lat") == null ? null : Double.valueOf(c.q("lat"));
        Double lng = c.q("long") == null ? null : Double.valueOf(c.q("long"));
        for (int n = 0; n < RETAILERS.length; n++) {
            String[] r = RETAILERS[n];
            int match = groups.isEmpty() ? 100 : found[n] * 100 / groups.size();
            int economy = totals[n].signum() == 0 ? 100
                    : cheapest.multiply(BigDecimal.valueOf(100)).divide(totals[n], RoundingMode.HALF_UP).intValue();
            List<String> tags = new ArrayList<>(found[n] == best ? List.of("BestMatch") : List.of());
            tags.addAll(totals[n].signum() > 0 && totals[n].compareTo(cheapest) == 0 ? List.of("LowestPrice") : List.of());
            tags.addAll(postal != null && Integer.parseInt(r[3]) == fastest ? List.of("EarliestDelivery") : List.of());
            JsonObject delivery = postal == null ? obj("hasSlotInfo", false, "slotInfoMissingReason", "NotProvided")
                    : obj("hasSlotInfo", true, "earliestSlotStart", iso(firstSlot(r)), "earliestSlotEnd", iso(firstSlot(r) + 2 * 3600_000L));
            boolean outside = postal != null && !postal.startsWith(r[4]);
            JsonObject info = obj("id", r[0], "name", r[1], "premium", false, "unavailable", outside, "version", 1, "showAffiliateDisclaimer", false);
            JsonObject retailer = obj("retailerInfo", info, "deliveryInfo", delivery, "foundCount", found[n], "searchCount", groups.size(),
                    "comparisonValues", arr(List.of(
                            obj("aspect", "Match", "valuePercent", match, "quality", match / 100f, "irrelevant", false),
                            obj("aspect", "Economy", "valuePercent", economy, "quality", economy / 100f, "irrelevant", totals[n].signum() == 0))),
                    "comparisonTags", tags);
            retailers.add(retailer);
            CHAIN_STORES.stream().filter(s -> s[2].equals(r[0])).map(s -> chainStore(s, lat, lng))
                    .forEach(s -> pickup.add(obj("retailer", retailer, "store", GSON.toJsonTree(s))));
        }
        return obj("postalCode", postal, "retailers", retailers, "pickupStores", pickup);
    }

    /** Products for the entry's text (or, when there are none, for each of its words), filtered by brand facets and paged. */
    private JsonObject alternatives(Call c, String[] r, List<Item> group) {
        String text = group.get(0).text;
        List<Product> hits = products(r, text);
        if (hits.isEmpty()) {
            hits.addAll(wordProducts(r, text));
        }
        List<String> used = c.query.getOrDefault("facet", List.of());
        List<String> brands = hits.stream().map(p -> p.brand).distinct().collect(Collectors.toList());
        JsonArray facets = new JsonArray();
        brands.stream().limit(c.q("facetLimit") == null ? brands.size() : Integer.parseInt(c.q("facetLimit")))
                .forEach(b -> facets.add(obj("id", slug(b), "name", b, "used", used.contains(slug(b)))));
        List<Product> filtered = hits.stream().filter(p -> used.isEmpty() || used.contains(slug(p.brand))).collect(Collectors.toList());
        int offset = c.q("offset") == null ? 0 : Integer.parseInt(c.q("offset"));
        int limit = c.q("limit") == null ? 20 : Integer.parseInt(c.q("limit"));
        JsonArray products = new JsonArray();
        filtered.stream().skip(offset).limit(limit).forEach(p -> {
            JsonObject hit = p.json();
            JsonObject price = hit.remove("price").getAsJsonObject();
            hit.add("price", obj("total", p.price.multiply(BigDecimal.valueOf(group.size())), "productPrice", price));
            hit.addProperty("countNeeded", group.size());
            products.add(hit);
        });
        return obj("totalHits", filtered.size(), "products", products, "postalCode", postalCode(c), "facets", facets);
    }

    /**
     * The steps that fill the retailer's web cart on the small shop pages below: open the login page, log in, open the cart
     * page (which starts empty), add each product, open the checkout page. Each script returns {step, success, async}.
     */
    private JsonObject checkoutInfo(String[] r, JsonObject cart) {
        String site = server.baseUrl() + "Shop/" + r[0] + "/";
        JsonArray steps = new JsonArray();
        steps.add(obj("action", "GotoUrl", "processState", "Connecting", "parameters", obj("url", site + "login")));
        steps.add(obj("action", "ExecuteLoginJavascript", "processState", "Authenticating",
                "parameters", obj("src", "(function(username, password) { return shop.login(username, password, 1); })")));
        steps.add(obj("action", "GotoUrl", "processState", "Cleaning", "parameters", obj("url", site + "cart")));
        for (var e : cart.getAsJsonArray("entries")) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.getAsJsonObject("price").get("total").getAsBigDecimal().signum() > 0) { // has a product in stock, count > 0
                String id = str(entry.getAsJsonObject("product"), "id");
                steps.add(obj("action", "ExecuteJavascript", "processState", "Adding", "productId", id,
                        "parameters", obj("src", "shop.add('" + id + "', " + num(entry, "count", 0) + ", " + steps.size() + ")")));
            }
        }
        steps.add(obj("action", "GotoUrl", "processState", "Finishing", "parameters", obj("url", site + "checkout")));
        return obj("createAccountUrl", site + "register", "usernameTitle", "E-mail", "createCart", steps);
    }

    /** GET Shop/{retailer}/{page}: the retailer's web shop page (login, cart, checkout, register), open to anyone. */
    Reply page(Call c) {
        String[] r = retailer(c.seg(1));
        check(List.of("login", "cart", "checkout", "register").contains(c.seg(2)), 404, "NotFound");
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + r[1] + "</title><script>\n"
                + "var shop = {\n"
                + "  login: function (user, password, step) { return {step: step, success: !!user && !!password, async: false}; },\n"
                + "  add: function (id, count, step) { sessionStorage.setItem(id, count); return {step: step, success: count > 0, async: false}; }\n"
                + "};\n"
                + "</script></head><body><h1>" + r[1] + "</h1><p>" + capitalize(c.seg(2)) + "</p></body></html>";
        return new Reply(200, html.getBytes(java.nio.charset.StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }
}
