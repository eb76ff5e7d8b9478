// Part of the stand-in for the app's backend server, for tests and local runs: the recipe box
// (including recipes made from a URL), recipe views and active (planned) recipes.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import standin.State.Account;
import standin.State.ActiveRecipe;
import standin.State.Ingredient;
import standin.State.Recipe;

import static standin.BackendServer.*;

final class RecipeRoutes {
    /** Ingredients most kitchens already have: not "probably needed" on the shopping list. */
    private static final Pattern PANTRY = Pattern.compile("\\b(salt|pepper|water|oil|sugar)\\b", Pattern.CASE_INSENSITIVE);
    /** An ingredient's leading quantity: "400", "1.5", "1/2". */
    private static final Pattern AMOUNT = Pattern.compile("^(\\d+(?:[.,]\\d+)?)(?:/(\\d+))?");
    /** A time in the instructions ("simmer for 10 minutes"): a timer. */
    private static final Pattern TIME = Pattern.compile("(\\d+)\\s*(hours?|minutes?|mins?|seconds?|secs?)\\b", Pattern.CASE_INSENSITIVE);
    private final BackendServer server;
    private final State state;

    RecipeRoutes(BackendServer server) {
        this.server = server;
        this.state = server.state;
    }

    Reply handle(Call c) {
        Account me = c.me();
        JsonObject f = c.body;
        return switch (c.route) {
            case "GET RecipeBox" -> {
                JsonArray list = new JsonArray();
                me.recipes.values().forEach(r -> list.add(obj("id", r.id, "updatedAt", iso(r.updatedAt))));
                yield ok(obj("list", list));
            }
            case "POST RecipeBox" -> f.has("url") ? fromUrl(me, str(f, "url")) : addRecipe(me, f); // {url} or the recipe's fields
            case "GET RecipeBox/{}" -> ok(recipeJson(me, recipe(me, c.id(1))));
            case "PUT RecipeBox/{}" -> {
                edit(recipe(me, c.id(1)), f);
                yield ok(recipeJson(me, recipe(me, c.id(1))));
            }
            case "PATCH RecipeBox/{}" -> { // {rating, cookTime} or {selectedPortions}
                Recipe r = recipe(me, c.id(1));
                r.rating = num(f, "rating", r.rating);
                r.cookTime = num(f, "cookTime", r.cookTime);
                r.selectedPortions = f.has("selectedPortions") ? str(f, "selectedPortions") : r.selectedPortions;
                r.updatedAt = System.currentTimeMillis();
                yield ok(recipeJson(me, r));
            }
            case "DELETE RecipeBox/{}" -> {
                Recipe r = recipe(me, c.id(1));
                check(me.activeRecipes.values().stream().noneMatch(a -> a.recipeId == r.id), 409, "RecipeIsPlanned");
                me.recipes.remove(r.id);
                yield done();
            }
            case "POST Recipes/{}/Views" -> {
                me.recipeViews.merge(recipe(me, c.id(1)).id, 1, Integer::sum);
                yield done();
            }
            case "GET ActiveRecipes" -> hashed(state.activeRecipesBody(me));
            case "POST ActiveRecipes" -> plan(me, f);
            case "PUT ActiveRecipes/{}", "PATCH ActiveRecipes/{}" -> editActive(me, activeRecipe(me, c.id(1)), f);
            case "DELETE ActiveRecipes/{}" -> {
                remove(me, activeRecipe(me, c.id(1)));
                yield done();
            }
            default -> throw Fail.notFound();
        };
    }

    private Reply addRecipe(Account me, JsonObject f) {
        Recipe r = new Recipe();
        r.id = state.newId();
        r.createdAt = System.currentTimeMillis();
        edit(r, f);
        me.recipes.put(r.id, r);
        return created(recipeJson(me, r));
    }

    private static Recipe recipe(Account me, int id) {
        return found(me.recipes.get(id));
    }

    private static List<String> lines(String text) {
        return text == null ? List.of() : Arrays.stream(text.split("\\R")).map(String::trim).filter(l -> !l.isEmpty()).collect(Collectors.toList());
    }

    /** The instructions with each time marked as a timer, described by its line: the markup the app's recipe view reads. */
    private static String timers(String text) {
        return text == null ? null : Arrays.stream(text.split("\\R", -1)).map(l -> TIME.matcher(l).replaceAll(t -> {
            String unit = t.group(2).toLowerCase();
            int value = Integer.parseInt(t.group(1)) * (unit.startsWith("h") ? 60 : 1);
            return Matcher.quoteReplacement("<timer type=\"" + (unit.startsWith("s") ? "seconds" : "minutes") + "\" value=\"" + value
                    + "\" description=\"" + l.trim() + "\">" + t.group() + "</timer>");
        })).collect(Collectors.joining("\n"));
    }

    /** The line with its leading quantity times the factor: "400 g tomatoes" by 2 is "800 g tomatoes". */
    private static String scaled(String line, double factor) {
        Matcher m = AMOUNT.matcher(line);
        if (factor == 1 || !m.find()) {
            return line;
        }
        double amount = Double.parseDouble(m.group(1).replace(',', '.')) / (m.group(2) == null ? 1 : Integer.parseInt(m.group(2))) * factor;
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(amount) + line.substring(m.end());
    }

    private JsonObject recipeJson(Account me, Recipe r) {
        // The ingredients for the selected portions: their quantities scaled by selected / original portions.
        double factor = r.portions > 0 && r.selectedPortions != null && r.selectedPortions.matches("\\d+") ? Double.parseDouble(r.selectedPortions) / r.portions : 1;
        List<String> ingredients = lines(r.ingredients).stream().map(l -> scaled(l, factor)).toList();
        JsonArray parsed = new JsonArray();
        ingredients.forEach(l -> parsed.add(obj("text", l, "isProbablyNeeded", !PANTRY.matcher(l).find())));
        // Each ingredient line is marked as an ingredient: the recipe view links it to add to the list.
        String ingredientsMarkup = ingredients.stream().map(l -> "<ki>" + l + "</ki>").collect(Collectors.joining("\n"));
        JsonArray tags = new JsonArray();
        r.tags.forEach(t -> tags.add(obj("text", t)));
        JsonArray images = new JsonArray();
        String image = r.image != null ? server.baseUrl() + "Images/" + me.id + "/" + r.id : r.imageUrl;
        if (image != null) {
            images.add(obj("url", image, "imageSize", "Original"));
        }
        JsonObject yields = null;
        if (r.portions > 0) {
            List<String> list = List.of("" + Math.max(1, r.portions / 2), "" + r.portions, "" + r.portions * 2);
            yields = obj("default", "" + r.portions, "list", list.stream().distinct().toArray());
        }
        JsonObject source = r.sourceText == null && r.sourceUrl == null ? null
                : obj("text", r.sourceText != null ? r.sourceText : r.sourceUrl, "originalText", r.sourceText, "url", r.sourceUrl);
        return obj("id", r.id, "title", r.title, "description", r.description, "ingredients", r.ingredients,
                "ingredientsMarkup", ingredientsMarkup, "instructions", r.instructions, "instructionsMarkup", timers(r.instructions),
                "advice", r.advice, "notes", r.notes, "portions", r.portions, "portionType", r.portionType,
                "selectedPortions", r.selectedPortions, "selectableYields", yields, "cookTime", r.cookTime,
                "originalCookTime", r.originalCookTime, "rating", r.rating, "cookCount", r.cookCount, "imageUrls", images,
                "source", source, "tags", tags, "parsedIngredients", obj("list", parsed), "isOwn", true, "isPublic", false,
                "createdAt", iso(r.createdAt), "updatedAt", iso(r.updatedAt), "lastCookedAt", r.lastCookedAt == 0 ? null : iso(r.lastCookedAt),
                "possibleImageUrls", pageImages(r));
    }

    /** A recipe made from a URL: its page's three images, served by this stand-in (pageImage); else null. */
    private List<String> pageImages(Recipe r) {
        return r.pageUrl == null ? null : List.of(1, 2, 3).stream()
                .map(n -> server.baseUrl() + "PageImages/" + n + "?page=" + URLEncoder.encode(r.pageUrl, StandardCharsets.UTF_8)).toList();
    }

    /** GET PageImages/{n}?page=: the n-th image of a recipe page, a plain picture in a colour computed from both; no session needed, as image loaders send no cookie. */
    Reply pageImage(Call c) {
        check(c.route.equals("GET PageImages/{}") && c.q("page") != null, 404, "NotFound");
        int rgb = (c.q("page") + "#" + c.id(1)).hashCode();
        int w = 64, h = 48;
        ByteBuffer bmp = ByteBuffer.allocate(54 + w * h * 3).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54) // file header, then the bitmap's: 24 bits a pixel, uncompressed
                .putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24).putInt(0).putInt(w * h * 3).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int i = 0; i < w * h; i++) {
            bmp.put((byte) rgb).put((byte) (rgb >> 8)).put((byte) (rgb >> 16)); // blue, green, red
        }
        return new Reply(200, bmp.array(), "image/bmp");
    }

    /** POST/PUT RecipeBox fields. PUT without image or imageUrl leaves the image as it is. */
    private static void edit(Recipe r, JsonObject f) {
        r.title = str(f, "title");
        check(r.title != null && !r.title.isBlank(), 400, "MissingTitle");
        r.description = str(f, "description");
        r.sourceText = str(f, "source");
        r.sourceUrl = r.sourceText != null && r.sourceText.matches("(?i)https?://\\S+") ? r.sourceText : null;
        r.tags = strings(f.get("tags"));
        r.portions = num(f, "portions", 0);
        r.portionType = str(f, "portionType");
        r.cookTime = num(f, "cookTime", 0);
        r.originalCookTime = r.originalCookTime == 0 ? r.cookTime : r.originalCookTime;
        r.rating = num(f, "rating", 0);
        r.ingredients = str(f, "ingredients");
        r.instructions = str(f, "instructions");
        r.advice = str(f, "advice");
        r.notes = str(f, "notes");
        if (str(f, "image") != null) {
            r.image = Base64.getMimeDecoder().decode(str(f, "image"));
            r.imageUrl = null;
        } else if (str(f, "imageUrl") != null && !str(f, "imageUrl").contains("/Images/")) {
            r.image = null;
            r.imageUrl = str(f, "imageUrl");
        }
        r.updatedAt = System.currentTimeMillis();
    }

    /** POST RecipeBox {url}: a recipe named after the last path segment of the page's URL. */
    private Reply fromUrl(Account me, String url) {
        URI uri = url != null && url.trim().matches("(?i)https?://[^/\\s]+(/\\S*)?") ? URI.create(url.trim()) : null;
        check(uri != null && uri.getHost() != null, 406, "UnsupportedUrl"); // not a web page address
        check(!uri.getHost().endsWith(".invalid"), 500, "DownloadFailed");
        Recipe known = me.recipes.values().stream().filter(r -> url.trim().equals(r.sourceUrl)).findFirst().orElse(null);
        if (known != null) {
            return ok(recipeJson(me, known));
        }
        // The title: the last path segment with words in it ("/recipes/123/creamy-tomato-soup.html").
        String last = Arrays.stream(String.valueOf(uri.getPath()).split("/"))
                .map(s -> s.replaceAll("\\.[A-Za-z]{2,5}$", "").replaceAll("[-_+]+", " ").replaceAll("\\b\\d+\\b", "").trim())
                .filter(w -> !w.isEmpty()).reduce((a, b) -> b).orElse("");
        check(!last.isEmpty(), 406, "MultipleRecipesFound"); // a site's front page lists many recipes
        Recipe r = new Recipe();
        r.id = state.newId();
        r.title = capitalize(last.replaceAll("\\s+", " "));
        r.sourceText = uri.getHost().replaceFirst("^www\\.", "");
        r.sourceUrl = r.pageUrl = url.trim();
        r.description = "From " + r.sourceText;
        r.createdAt = r.updatedAt = System.currentTimeMillis();
        me.recipes.put(r.id, r);
        return created(recipeJson(me, r));
    }

    // ---- active recipes ----

    private static String occasionDate(String occasion) {
        try {
            return iso(LocalDate.parse(occasion.trim()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        } catch (RuntimeException e) {
            try {
                return iso(OffsetDateTime.parse(occasion.trim()).toInstant().toEpochMilli());
            } catch (RuntimeException e2) {
                return iso(System.currentTimeMillis());
            }
        }
    }

    private static ActiveRecipe activeRecipe(Account me, int id) {
        return found(me.activeRecipes.get(id));
    }

    /** PUT {portions, itemListId, occasion, notes} and PATCH {occasion} | {isPurchased} | {isCooked}. */
    private Reply editActive(Account me, ActiveRecipe a, JsonObject f) {
        a.portions2 = f.has("portions") ? str(f, "portions") : a.portions2;
        a.itemListId = f.has("itemListId") ? state.list(me, num(f, "itemListId", 0)).id : a.itemListId;
        if (f.has("occasion")) {
            a.occasion = str(f, "occasion");
            a.occasionDate = occasionDate(a.occasion);
        }
        a.notes = f.has("notes") ? str(f, "notes") : a.notes;
        a.isPurchased |= flag(f, "isPurchased");
        if (flag(f, "isCooked")) {
            // Cooked: the recipe counts one more cooking and leaves the plan.
            Recipe r = me.recipes.get(a.recipeId);
            if (r != null) {
                r.cookCount++;
                r.lastCookedAt = r.updatedAt = System.currentTimeMillis();
            }
            remove(me, a);
        }
        return ok(GSON.toJsonTree(a));
    }

    private void remove(Account me, ActiveRecipe a) {
        me.activeRecipes.remove(a.id);
        state.items.values().forEach(i -> i.activeRecipeIds.remove(Integer.valueOf(a.id)));
    }

    /** POST ActiveRecipes: plans a recipe; the selected ingredients become items on the list. */
    private Reply plan(Account me, JsonObject f) {
        Recipe r = recipe(me, num(f, "recipeId", 0));
        check(me.activeRecipes.size() < State.MAX_ACTIVE_RECIPES, 400, "MaxLimitActiveRecipes");
        ActiveRecipe a = new ActiveRecipe();
        a.id = state.newId();
        a.recipeId = r.id;
        a.itemListId = f.has("itemListId") ? state.list(me, num(f, "itemListId", 0)).id : state.defaultList(me);
        a.portions2 = str(f, "portions") != null ? str(f, "portions") : r.portions > 0 ? "" + r.portions : null;
        a.occasion = str(f, "occasion");
        a.occasionDate = occasionDate(a.occasion == null ? "" : a.occasion);
        a.notes = str(f, "notes");
        a.ingredients = a.ingredientsMarkup = r.ingredients;
        lines(r.ingredients).forEach(l -> a.parsedIngredients.add(new Ingredient(l, false, null)));
        if (f.has("ingredients")) {
            a.parsedIngredients.clear();
            for (JsonElement e : f.getAsJsonArray("ingredients")) {
                String text = str(e.getAsJsonObject(), "text");
                boolean selected = flag(e.getAsJsonObject(), "isSelected") && text != null && !text.isBlank();
                State.Item i = selected ? state.newItem(me, a.itemListId, text.trim(), 0) : null;
                if (i != null) {
                    i.activeRecipeIds.add(a.id);
                }
                a.parsedIngredients.add(new Ingredient(text, selected, i == null ? null : i.id));
            }
        }
        me.activeRecipes.put(a.id, a);
        return created(GSON.toJsonTree(a));
    }
}
