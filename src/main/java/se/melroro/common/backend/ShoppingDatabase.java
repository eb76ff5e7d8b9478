/*
 * Keeps the app's local SQLite copy of item lists, favorite items, shopping items and a recipe
 * box, and converts between its rows and the server model objects. open() must run first: it
 * creates the helper and the writable database that every other method reaches through the shared
 * database field. Server data comes in through merge, replace, insert and update methods that
 * build ContentValues from model objects. Reads either return cursors for the caller to close or
 * copy rows into lists and value objects. Recipes span a main recipebox row plus tag, ingredient,
 * yield and image URL tables keyed by recipe_id, and rating and cook time are kept as a server
 * copy and a local copy whose difference marks a recipe as unsynced.
 */
package se.melroro.common.backend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.Weeks;

import se.melroro.common.misc.Logging;

/**
 * Each instance holds one connection once opened. The column arrays below fix what each query
 * returns, and where code reads column 0 by position that column is _id.
 */
public class ShoppingDatabase {

    /**
     * Projection for queryItems. The cursor goes to callers unchanged, so they look these names up
     * themselves.
     */
    private static final String[] itemColumns = new String[] {
            "_id", "text", "newtext", "matching", "newmatching", "matching_item", "permanent",
            "newpermanent", "serverid", "pctext", "has_pm", "order_default", "order_manual", "order_manual_local", "order_grouped", "order_store", "order_store_is_unknown",
            "knownitemtext", "list_id", "list_id_local", "added_at", "added_at_local", "taken", "taken_local", "checked", "checked_local",
            "taken_reason_local", "sel_storeid",
            "man_sel_storeid", "barcode", "barcode_type", "voice", "source", "steps", "taken_latitude", "taken_longitude", "taken_pos_accuracy",
            "secs_after_start", "checked_at", "checked_at_local", "grouped_text", "searched_text"};

    /**
     * Only the text column is read back, by getPossibleMatches.
     */
    private static final String[] possibleMatchColumns = new String[] {"_id", "itemrowid", "text"};

    private static final String[] favoriteItemColumns = new String[] {"_id", "text", "matching_text"};

    private static final String[] networkColumns = new String[] {"itemid", "net_id", "net_level"};

    /**
     * _id must stay first: mergeItemLists and setDefaultItemList read cursor.getLong(0) as the row
     * id.
     */
    private static final String[] itemListColumns = new String[] {
            "_id", "name", "serverid", "is_default", "is_shared_to_me", "is_private", "sort_local", "sort_is_grouped", "storeid", "manual_sort_base"};

    /**
     * Full recipebox row, used by getRecipeDetail and handed out unchanged by queryRecipes.
     */
    public static final String[] recipeColumns = new String[] {
            "recipeid", "title", "updated_at", "cooktime_orig", "cooktime_orig_lower", "rating", "rating_local", "cooktime", "cooktime_local", "cooktime_sorting", "description",
            "image_original_url", "instructions", "instructions_markup", "ingredients", "ingredients_markup", "advice", "notes", "portions",
            "portions_span_lower", "portionType", "source_text", "source_url", "source_original_text",
            "created_at", "is_public", "is_own", "last_cooked_at", "cook_count",
            "last_viewed_at", "sel_portions"};

    /**
     * Just enough for getRecipeCursor to let a caller read the stored updated_at millis.
     */
    private static final String[] recipeUpdatedColumns = new String[] {"recipeid", "updated_at"};

    /**
     * Narrow projection for getRecipeSummaries, which builds one summary per row without loading
     * instructions or markup.
     */
    private static final String[] recipeSummaryColumns = new String[] {
            "recipeid", "title", "ingredients", "cooktime_local", "cooktime_orig", "cooktime_orig_lower", "cooktime_sorting", "rating_local", "created_at", "last_cooked_at", "cook_count", "source_text", "source_url", "image_original_url"
    };

    /**
     * Portion columns read by getRecipeEditData.
     */
    public static final String[] recipePortionColumns = new String[] {"recipeid", "title", "portions", "portions_span_lower", "portionType", "sel_portions"};

    /**
     * Tags carry no idx column, so their original order is not stored and getRecipeDetail sorts
     * them by text instead.
     */
    private static final String[] recipeTagColumns = new String[] {"_id", "recipe_id", "text"};

    /**
     * idx holds the ingredient's list position and needed its flag, so readers sort by idx to
     * rebuild the list.
     */
    private static final String[] recipeIngredientColumns = new String[] {"recipe_id", "idx", "text", "needed"};

    private static final String[] recipeYieldColumns = new String[] {"recipe_id", "idx", "text", "is_default"};

    /**
     * The yield and image URL tables also carry idx for list order.
     */
    private static final String[] recipeImageUrlColumns = new String[] {"recipe_id", "idx", "text"};


    /**
     * Both this and database are set by open() and stay null until then, so any query made before
     * open() hits a null field.
     */
    private DatabaseHelper dbHelper;

    private SQLiteDatabase database;

    /**
     * Used only to build the helper in open().
     */
    private final Context context;

    private static final Logging.Logger log = new Logging.Logger("Melroro.Db");

    /**
     * Does no database work; call open() before using any other method.
     */
    public ShoppingDatabase(Context context) {
        this.context = context;
    }

    /**
     * Picks the entry whose URL recipeValues stores as image_original_url.
     */
    private static boolean isOriginalImage(ServerModels.ImageUrl e){
        return e.imageSize == ServerModels.ImageSize.Original;
    }

    /**
     * Writes one recipebox_ingredients row per parsed ingredient, with idx as its list position so
     * getRecipeEditData can restore order. Nothing is written when the parsed list or its wrapper
     * is null. Callers delete the old rows first and call this inside their transaction.
     */
    private void insertIngredients(ServerModels.Recipe recipe) {
        if ((null != recipe.parsedIngredients) && (null != recipe.parsedIngredients.list)) {
            for (int i = 0; i != recipe.parsedIngredients.list.size(); ++i) {
                ContentValues vals = new ContentValues();
                vals.put("recipe_id", recipe.id);
                vals.put("idx", i);
                vals.put("text", recipe.parsedIngredients.list.get(i).text);
                vals.put("needed", recipe.parsedIngredients.list.get(i).isProbablyNeeded);
                database.insert("recipebox_ingredients", null, vals);
            }
        }
    }

    /**
     * One row per candidate URL, with idx keeping its position; a null list writes nothing.
     */
    private void insertPossibleImageUrls(ServerModels.Recipe recipe) {
        if (null != recipe.possibleImageUrls) {
            for(int i = 0; i != recipe.possibleImageUrls.size(); ++i) {
                ContentValues vals = new ContentValues();
                vals.put("recipe_id", recipe.id);
                vals.put("idx", i);
                vals.put("text", recipe.possibleImageUrls.get(i));
                database.insert("recipebox_possible_image_urls", null, vals);
            }
        }
    }

    /**
     * is_default is true for each yield equal by equals to defaultYield. With a null defaultYield
     * every row gets false, and repeated yield texts equal to the default would all be flagged.
     */
    private void insertSelectableYields(ServerModels.Recipe recipe) {
        if (null != recipe.selectableYields && null != recipe.selectableYields.list) {
            for (int i = 0; i != recipe.selectableYields.list.size(); ++i) {
                ContentValues vals = new ContentValues();
                vals.put("recipe_id", recipe.id);
                vals.put("idx", i);
                vals.put("text", recipe.selectableYields.list.get(i));
                vals.put("is_default", recipe.selectableYields.list.get(i).equals(recipe.selectableYields.defaultYield));
                database.insert("recipebox_selectable_yields", null, vals);
            }
        }
    }

    /**
     * Tag rows are keyed only by recipe_id, so a recipe with no tags simply has no rows here.
     */
    private void insertTags(ServerModels.Recipe recipe) {
        if (null != recipe.tags) {
            for (int i = 0; i != recipe.tags.size(); ++i) {
                ContentValues vals = new ContentValues();
                vals.put("recipe_id", recipe.id);
                vals.put("text", recipe.tags.get(i).text);
                database.insert("recipebox_tags", null, vals);
            }
        }
    }

    /**
     * Maps the current cursor row to an ItemList without moving the cursor. Booleans are read back
     * by comparing the stored int with 1, matching how ContentValues writes Java booleans as 1 or
     * 0.
     */
    private ServerModels.ItemList itemListFromCursor(Cursor cursor) {
        ServerModels.ItemList vo = new ServerModels.ItemList();

        vo.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        vo.isDefault = (1 == cursor.getInt(cursor.getColumnIndexOrThrow("is_default")));
        vo.isSharedToMe = (1 == cursor.getInt(cursor.getColumnIndexOrThrow("is_shared_to_me")));
        vo.isPrivate = (1 == cursor.getInt(cursor.getColumnIndexOrThrow("is_private")));
        vo.id = cursor.getInt(cursor.getColumnIndexOrThrow("serverid"));
        // sort_local is an enum ordinal used as an index into values(), so reordering
        // ItemListSortOrder changes how stored rows are read and an ordinal past the end throws.
        vo.sortOrder = ServerModels.ItemListSortOrder.values()[cursor.getInt(cursor.getColumnIndexOrThrow("sort_local"))];
        vo.sortByStoreId = cursor.getInt(cursor.getColumnIndexOrThrow("storeid"));
        vo.manualSortOrderIsGrouped = (1 == cursor.getInt(cursor.getColumnIndexOrThrow("sort_is_grouped")));

        // skip manual sort order base here

        return vo;
    }

    /**
     * Builds a full item_lists row from a server list. The local-only settings are always reset:
     * sort_local to Date, storeid and manual_sort_base to 0. Because updateItemList and
     * updateItemListByServerId use it too, any server update also resets the list's local sort
     * choice.
     */
    private ContentValues itemListValues(ServerModels.ItemList list_vo){
        ContentValues vals = new ContentValues();
        vals.put("name", list_vo.name);
        vals.put("is_default", list_vo.isDefault);
        vals.put("is_shared_to_me", list_vo.isSharedToMe);
        vals.put("is_private", list_vo.isPrivate);
        vals.put("serverid", list_vo.id);
        vals.put("sort_is_grouped", list_vo.manualSortOrderIsGrouped);
        vals.put("manual_sort_base", 0);
        vals.put("sort_local", ServerModels.ItemListSortOrder.Date.ordinal());
        vals.put("storeid", 0);
        return vals;
    }

    /**
     * Maps a server recipe to a recipebox row. Rating and cook time fill both the server and the
     * local column with the same value, so a recipe just written this way is not reported by
     * queryUnsyncedRecipes.
     */
    private ContentValues recipeValues(ServerModels.Recipe recipe){
        ContentValues vals = new ContentValues();

        vals.put("recipeid", recipe.id);
        vals.put("title", recipe.title);
        // Timestamps are stored as epoch millis and left out when null, so an update keeps the
        // stored value rather than clearing it.
        if (null != recipe.updatedAt) {
            vals.put("updated_at", recipe.updatedAt.getMillis());
        }
        vals.put("cooktime_orig", recipe.originalCookTime);
        vals.put("cooktime_orig_lower", recipe.originalCookTimeSpanLower);
        vals.put("rating", recipe.rating);
        vals.put("rating_local", recipe.rating);
        vals.put("cooktime", recipe.cookTime);
        vals.put("cooktime_local", recipe.cookTime);
        // cooktime_sorting falls back from cook time to original time to its lower span bound. For
        // example 0, 0, 20 stores 20, and all three zero stores Integer.MAX_VALUE so recipes with
        // no known time sort after every real time in ascending order.
        if (recipe.cookTime != 0) {
            vals.put("cooktime_sorting", recipe.cookTime);
        } else {
            if (recipe.originalCookTime != 0) {
                vals.put("cooktime_sorting", recipe.originalCookTime);
            } else {
                if (recipe.originalCookTimeSpanLower != 0) {
                    vals.put("cooktime_sorting", recipe.originalCookTimeSpanLower);
                } else {
                    vals.put("cooktime_sorting", Integer.MAX_VALUE);
                }
            }
        }
        vals.put("description", recipe.description);
        vals.put("instructions", recipe.instructions);
        vals.put("instructions_markup", recipe.instructionsMarkup);
        vals.put("ingredients", recipe.ingredients);
        vals.put("ingredients_markup", recipe.ingredientsMarkup);
        vals.put("advice", recipe.advice);
        vals.put("notes", recipe.notes);
        vals.put("portions", recipe.portions);
        vals.put("portions_span_lower", recipe.portionsSpanLower);
        vals.put("sel_portions", recipe.selectedPortions);
        vals.put("portionType", recipe.portionType);
        // A missing source becomes empty strings, not nulls, in all three columns.
        if (null != recipe.source) {
            vals.put("source_text", recipe.source.text);
            vals.put("source_url", recipe.source.url);
            vals.put("source_original_text", recipe.source.originalText);
        } else {
            vals.put("source_text", "");
            vals.put("source_url", "");
            vals.put("source_original_text", "");
        }
        if (null != recipe.createdAt) {
            vals.put("created_at", recipe.createdAt.getMillis());
        }
        vals.put("is_public", recipe.isPublic);
        vals.put("is_own", recipe.isOwn);
        if(null != recipe.lastCookedAt) {
            vals.put("last_cooked_at", recipe.lastCookedAt.getMillis());
        }
        vals.put("cook_count", recipe.cookCount);

        // Only the first Original-size URL is kept. With no such entry or no list, the column is
        // written as an explicit null, so an update clears a previously stored URL; the cast
        // selects the String overload of put.
        if (null != recipe.imageUrls) {
            Optional<ServerModels.ImageUrl> imageUrl = recipe.imageUrls.stream().filter(e -> isOriginalImage(e)).findFirst();

            if (imageUrl.isPresent()) {
                vals.put("image_original_url", imageUrl.get().url);
            } else {
                vals.put("image_original_url", (String)null);
            }
        } else {
            vals.put("image_original_url", (String)null);
        }

        return vals;
    }

    /**
     * Copies every item_lists row through itemListFromCursor, in query order; an empty table gives
     * an empty list.
     */
    public List getItemLists() {
        List<ServerModels.ItemList> lists = new ArrayList<ServerModels.ItemList>();

        Cursor cursor = queryItemLists();

        try {
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ServerModels.ItemList vo = itemListFromCursor(cursor);
                    lists.add(vo);
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }

        return lists;
    }

    /**
     * Returns the text of each possible_matches row for one item row id as plain strings, or an
     * empty list when none match.
     */
    public List getPossibleMatches(long itemRowId){
        ArrayList possible_match = new ArrayList();

        Cursor cursor = database.query(
                "possible_matches",
                possibleMatchColumns,
                "itemrowid=" + itemRowId,
                null,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    possible_match.add(cursor.getString(cursor.getColumnIndexOrThrow("text")));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }

        return possible_match;
    }

    /**
     * Rows with last_viewed_at 0, the value insertRecipe sets, never appear; markRecipeViewed
     * stamps the time that brings a recipe in, newest first. The caller owns and must close the
     * cursor.
     */
    public Cursor getRecentlyViewedRecipes() {
        return database.query(
                "recipebox",
                new String[] { "recipeid", "last_viewed_at", "title" },
                "last_viewed_at<> 0",
                null,
                null,
                null,
                "last_viewed_at DESC");
    }

    /**
     * Loads one recipe with its tag, yield and image URL rows into a RecipeDetails, or returns
     * null when the id has no row. Rating and cook time come from the local columns, so changes
     * made on this device show before they are synced.
     */
    public RecipeDetails getRecipeDetail(int recipeId) {
        Cursor cursor = database.query("recipebox",
                recipeColumns,
                "recipeid=?",
                new String[] { Integer.toString(recipeId) },
                null,
                null,
                null);

        if (null != cursor) {
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                RecipeDetails recipeVo = new RecipeDetails();

                recipeVo.id = recipeId;
                recipeVo.advice = cursor.getString(cursor.getColumnIndexOrThrow("advice"));
                recipeVo.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                recipeVo.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                recipeVo.ingredients = cursor.getString(cursor.getColumnIndexOrThrow("ingredients"));
                recipeVo.ingredientsMarkup = cursor.getString(cursor.getColumnIndexOrThrow("ingredients_markup"));
                recipeVo.instructions = cursor.getString(cursor.getColumnIndexOrThrow("instructions"));
                recipeVo.instructionsMarkup = cursor.getString(cursor.getColumnIndexOrThrow("instructions_markup"));
                recipeVo.notes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
                recipeVo.rating = cursor.getInt(cursor.getColumnIndexOrThrow("rating_local"));
                recipeVo.portions = cursor.getInt(cursor.getColumnIndexOrThrow("portions"));
                recipeVo.portionsSpanLower = cursor.getInt(cursor.getColumnIndexOrThrow("portions_span_lower"));
                recipeVo.selectedPortions = cursor.getString(cursor.getColumnIndexOrThrow("sel_portions"));
                recipeVo.portionType = cursor.getString(cursor.getColumnIndexOrThrow("portionType"));
                recipeVo.isPublic = (1 == cursor.getInt(cursor.getColumnIndexOrThrow("is_public")));
                recipeVo.isOwn = (1 == cursor.getInt(cursor.getColumnIndexOrThrow("is_own")));
                recipeVo.cookTime = cursor.getInt(cursor.getColumnIndexOrThrow("cooktime_local"));
                recipeVo.originalCookTime = cursor.getInt(cursor.getColumnIndexOrThrow("cooktime_orig"));
                recipeVo.originalCookTimeSpanLower = cursor.getInt(cursor.getColumnIndexOrThrow("cooktime_orig_lower"));
                recipeVo.sourceText = cursor.getString(cursor.getColumnIndexOrThrow("source_text"));
                recipeVo.sourceOriginalText = cursor.getString(cursor.getColumnIndexOrThrow("source_original_text"));
                recipeVo.sourceUrl = cursor.getString(cursor.getColumnIndexOrThrow("source_url"));
                recipeVo.originalImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("image_original_url"));
                // Closed here because this branch returns; the close after the if covers only the
                // not-found path.
                cursor.close();

                // A fresh cursor sits before its first row, so moveToNext in the loop visits every
                // row, and none when the recipe has no tags.
                Cursor tag_cursor = database.query("recipebox_tags", recipeTagColumns, "recipe_id=" + recipeId, null, null, null, "text");
                while(tag_cursor.moveToNext()){
                    recipeVo.tags.add(tag_cursor.getString(tag_cursor.getColumnIndexOrThrow("text")));
                }
                tag_cursor.close();

                // Yields come back in idx order with is_default turned into the status flag.
                Cursor yield_cursor = database.query("recipebox_selectable_yields", recipeYieldColumns, "recipe_id=" + recipeId, null, null, null, "idx");
                while(yield_cursor.moveToNext()) {
                    SelectableYield result = new SelectableYield();
                    result.text = yield_cursor.getString(yield_cursor.getColumnIndexOrThrow("text"));
                    result.status = 1 == yield_cursor.getInt(yield_cursor.getColumnIndexOrThrow("is_default"));
                    recipeVo.selectableYields.add(result);
                }
                yield_cursor.close();

                // The list is created on the first row only if still null, so with no rows it
                // keeps whatever RecipeDetails starts with.
                Cursor imageUrlsCursor = database.query("recipebox_possible_image_urls", recipeImageUrlColumns, "recipe_id=" + recipeId, null, null, null, "idx");
                while(imageUrlsCursor.moveToNext()) {
                    if (null == recipeVo.possibleImageUrls) {
                        recipeVo.possibleImageUrls = new ArrayList<>();
                    }
                    recipeVo.possibleImageUrls.add(imageUrlsCursor.getString(imageUrlsCursor.getColumnIndexOrThrow("text")));
                }
                imageUrlsCursor.close();

                return recipeVo;
            }
            cursor.close();
        }

        // Reached when the cursor is null or no row matched.
        return null;
    }

    /**
     * Gathers what recipe editing needs: title and portion fields, ingredients in idx order with
     * their needed flag, the selectable yields, and all item lists from getItemLists. Returns null
     * when the recipe is not stored.
     */
    public RecipeEditData getRecipeEditData(int recipeId) {
        Cursor cursor = database.query(
                "recipebox",
                recipePortionColumns,
                "recipeid=?",
                new String[] { Integer.toString(recipeId) },
                null,
                null,
                null);

        if (cursor != null) {
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                RecipeEditData vo = new RecipeEditData();

                vo.id = recipeId;
                vo.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                vo.portions = cursor.getInt(cursor.getColumnIndexOrThrow("portions"));
                vo.portionsSpanLower = cursor.getInt(cursor.getColumnIndexOrThrow("portions_span_lower"));
                vo.selectedPortions = cursor.getString(cursor.getColumnIndexOrThrow("sel_portions"));
                vo.portionType = cursor.getString(cursor.getColumnIndexOrThrow("portionType"));
                cursor.close();

                Cursor ingredient_cursor = database.query("recipebox_ingredients", recipeIngredientColumns, "recipe_id=" + recipeId, null, null, null, "idx");
                while(ingredient_cursor.moveToNext()){
                    ServerModels.RecipeIngredient ingredient = new ServerModels.RecipeIngredient();
                    ingredient.text = ingredient_cursor.getString(ingredient_cursor.getColumnIndexOrThrow("text"));
                    ingredient.isProbablyNeeded = 1 == ingredient_cursor.getInt(ingredient_cursor.getColumnIndexOrThrow("needed"));
                    vo.ingredients.add(ingredient);
                }
                ingredient_cursor.close();

                Cursor yield_cursor = database.query("recipebox_selectable_yields", recipeYieldColumns, "recipe_id=" + recipeId, null, null, null, "idx");
                while(yield_cursor.moveToNext()) {
                    SelectableYield result = new SelectableYield();
                    result.text = yield_cursor.getString(yield_cursor.getColumnIndexOrThrow("text"));
                    result.status = 1 == yield_cursor.getInt(yield_cursor.getColumnIndexOrThrow("is_default"));
                    vo.selectableYields.add(result);
                }
                yield_cursor.close();

                // Item lists are loaded after every recipe cursor is closed, so only one cursor is
                // open at a time.
                vo.itemLists = getItemLists();

                return vo;
            }
            cursor.close();
        }

        return null;
    }

    /**
     * Returns a cursor already moved to the first row, holding recipeid and updated_at. If the
     * recipe is missing the cursor is after last. The caller must close it.
     */
    public Cursor getRecipeCursor(int recipeId) {
        Cursor cursor = database.query(
                "recipebox",
                recipeUpdatedColumns,
                "recipeid=?",
                new String[] {Integer.toString(recipeId)},
                null,
                null,
                null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Reads each net_id and net_level row for one item into a Net. moveToFirst returning false
     * skips the loop on an empty result.
     */
    public List getItemNetworks(int itemId) {
        List networks = new ArrayList<>();

        Cursor cursor = database.query(
                "visit_item_networks",
                networkColumns,
                "itemid=" + itemId,
                null,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        ServerModels.Net net = new ServerModels.Net();
                        net.id = cursor.getString(cursor.getColumnIndexOrThrow("net_id"));
                        net.level = cursor.getInt(cursor.getColumnIndexOrThrow("net_level"));
                        networks.add(net);
                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return networks;
    }

    /**
     * moveToFirst returns true only when at least one row matched, which is the answer.
     */
    public boolean hasRecipe(int id) {

        boolean has_recipe = false;

        Cursor cursor = database.query("recipebox",
                new String[] { "recipeid" },
                "recipeid=?",
                new String[] { Integer.toString(id) },
                null,
                null,
                null);

        if (null != cursor) {
            has_recipe = cursor.moveToFirst();
            cursor.close();
        }

        return has_recipe;
    }

    /**
     * Rewrites the favorites table only when the server list differs from the stored one, and
     * returns whether it did. The lists count as equal only when their sizes match and each text
     * matches at the same index; a change only in matchingItemText does not count. Example: stored
     * [milk, eggs] against server [eggs, milk] is dirty, because index 0 differs.
     */
    public boolean replaceFavoriteItems(List favoriteItems_vo) {
        boolean dirty = false;

        List current_favorites_vo = getFavoriteItems();

        dirty = (current_favorites_vo.size() != favoriteItems_vo.size());
        if (!dirty) {
            for(int i = 0; i != current_favorites_vo.size(); ++i) {
                ServerModels.FavoriteItem db_vo = (ServerModels.FavoriteItem)current_favorites_vo.get(i);
                ServerModels.FavoriteItem srv_vo = (ServerModels.FavoriteItem)favoriteItems_vo.get(i);
                if (!db_vo.text.equals(srv_vo.text)) {
                    dirty = true;
                    break;
                }
            }
        }

        if (dirty) {
            // All old rows go before the new ones are inserted, and _id is set to the list index,
            // so rows get ids 0, 1, 2 and so on.
            database.delete("favorite_items", null, null);
            database.beginTransaction();

            // One ContentValues is reused; each pass overwrites the same three keys before
            // inserting.
            ContentValues vals = new ContentValues();
            for (int i = 0; i != favoriteItems_vo.size(); ++i) {
                ServerModels.FavoriteItem item_vo = (ServerModels.FavoriteItem)favoriteItems_vo.get(i);
                vals.put("text", item_vo.text);
                vals.put("matching_text", item_vo.matchingItemText);
                vals.put("_id", i);
                database.insert("favorite_items", null, vals);
                log.debug("Added favorite item " + i + ": " + item_vo.text);
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }

        return dirty;
    }

    /**
     * Two-pass sync of item lists against the server's, returning true if any row was inserted,
     * updated or deleted. Pass one inserts lists with an unknown serverid and updates known ones
     * whose name or a flag differs; pass two deletes each local list whose serverid the server did
     * not send. Example: local ids {1, 2} and server ids {2, 3} give a change check on 2, an
     * insert for 3 and a delete for 1.
     */
    public boolean mergeItemLists(List lists_vo) {
        HashSet<Integer> serverIds = new HashSet<Integer>();
        boolean changed = false;

        for(ServerModels.ItemList itemList_vo : (List<ServerModels.ItemList>) lists_vo) {
            serverIds.add(itemList_vo.id);

            Cursor cursor = queryItemListByServerId(itemList_vo.id);
            try {
                // queryItemListByServerId has already moved to the first row, so after-last here
                // means there is no local row.
                if (cursor.isAfterLast()) {
                    log.debug("Merge - new item list on server, serverId " + itemList_vo.id);
                    insertItemList(itemList_vo);
                    changed = true;
                } else {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    boolean isDefault = (1 == cursor.getInt(cursor.getColumnIndexOrThrow("is_default")));
                    boolean isSharedToMe = (1 == cursor.getInt(cursor.getColumnIndexOrThrow("is_shared_to_me")));
                    boolean isPrivate = (1 == cursor.getInt(cursor.getColumnIndexOrThrow("is_private")));
                    boolean sortIsGrouped = (1 == cursor.getInt(cursor.getColumnIndexOrThrow("sort_is_grouped")));

                    // Only these five fields are compared. sort_local, storeid and
                    // manual_sort_base are not checked, but an update writes itemListValues and so
                    // resets them.
                    if (!TextUtils.equals(itemList_vo.name, name) ||
                            itemList_vo.isDefault != isDefault ||
                            itemList_vo.isSharedToMe != isSharedToMe ||
                            itemList_vo.isPrivate != isPrivate ||
                            itemList_vo.manualSortOrderIsGrouped != sortIsGrouped) {
                        // Column 0 is _id because itemListColumns starts with it.
                        long rowId = cursor.getLong(0);
                        log.debug("Merge - item list " + rowId + " was changed at the server, serverId " + itemList_vo.id);
                        updateItemList(rowId, itemList_vo);
                        changed = true;
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // serverIds now holds every id the server sent, including lists inserted in pass one, so
        // those are not deleted here.
        Cursor cursor = queryItemLists();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("serverid"));
                if (!serverIds.contains(serverId)) {
                    long rowId = cursor.getLong(0);
                    log.debug("Merge - item list " + rowId + " was removed from the server, serverId " + serverId);
                    deleteItemList(rowId);
                    changed = true;
                }
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return changed;
    }

    /**
     * Must run before any other method; it fills dbHelper and database and returns this so
     * creating and opening can be chained.
     */
    public ShoppingDatabase open() {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        database.setLockingEnabled(true);
        return this;
    }

    /**
     * Moves the default flag: clears is_default on the first row that has it, then sets it on the
     * row with the given server id. If no row has that id, the old default is still cleared, no
     * list is default afterwards, and getDefaultListServerId then returns 0.
     */
    public void setDefaultItemList(int defaultServerId) {
        Cursor cursor = database.query(
                "item_lists",
                itemListColumns,
                "is_default=?",
                new String[] { Integer.toString(1) },
                null,
                null,
                null);

        if (null != cursor) {
            try {
                cursor.moveToFirst();

                if (!cursor.isAfterLast()) {
                    long rowId = cursor.getLong(0);
                    ContentValues vals = new ContentValues();
                    vals.put("is_default", false);
                    database.update("item_lists", vals, "_id=" + rowId, null);
                }
            } finally {
                cursor.close();
            }
        }

        cursor = database.query(
                "item_lists",
                itemListColumns,
                "serverid=?",
                new String[] { Integer.toString(defaultServerId) },
                null,
                null,
                null);

        if (null != cursor) {
            try {
                cursor.moveToFirst();

                if (!cursor.isAfterLast()) {
                    long rowId = cursor.getLong(0);
                    ContentValues vals = new ContentValues();
                    vals.put("is_default", true);
                    database.update("item_lists", vals, "_id=" + rowId, null);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Overwrites the row found by _id with itemListValues, which also resets the local sort
     * fields.
     */
    public void updateItemList(long rowId,ServerModels.ItemList itemListVO) {
        ContentValues values = itemListValues(itemListVO);
        log.debug("Updating item list " + rowId + ", serverId " + itemListVO.id);
        database.update("item_lists", values, "_id=" + rowId, null);
    }

    /**
     * Stores the order a manual sort was started from in manual_sort_base as an ordinal, which
     * getManualSortOrder reads back. Starting from Grouped or Store marks the manual order
     * grouped, any other non-Manual order marks it ungrouped, and starting from Manual leaves
     * sort_is_grouped as it was.
     */
    public void setManualSortOrder(int itemListServerId, ServerModels.ItemListSortOrder fromSortOrder) {
        ContentValues values = new ContentValues();
        values.put("manual_sort_base", fromSortOrder.ordinal());
        if (fromSortOrder != ServerModels.ItemListSortOrder.Manual) {
            // If we were using anything other Manual, we need to apply the sort order itself
            boolean manualSortOrderIsGrouped = fromSortOrder == ServerModels.ItemListSortOrder.Grouped || fromSortOrder == ServerModels.ItemListSortOrder.Store;
            values.put("sort_is_grouped", manualSortOrderIsGrouped);
        }
        log.debug("Updating item list with serverId " + itemListServerId + " with manual sort based on sort order " + fromSortOrder);
        database.update("item_lists", values, "serverid=" + itemListServerId, null);
    }

    /**
     * storeid is written only for the Store order; switching to any other order keeps the previous
     * store id in the row.
     */
    public void setLocalSortOrder(int itemListServerId, ServerModels.ItemListSortOrder sortOrder, int activeStoreId) {
        ContentValues values = new ContentValues();
        values.put("sort_local", sortOrder.ordinal());
        if (sortOrder == ServerModels.ItemListSortOrder.Store) {
            values.put("storeid", activeStoreId);
        }
        log.debug("Updating item list with serverId " + itemListServerId + " with local sort order " + sortOrder);
        database.update("item_lists", values, "serverid=" + itemListServerId, null);
    }

    /**
     * Same as updateItemList but matched on serverid, so every row with that server id is
     * overwritten.
     */
    public void updateItemListByServerId(int itemListServerId, ServerModels.ItemList itemListVO) {
        ContentValues values = itemListValues(itemListVO);
        log.debug("Updating item list with serverId %d", itemListServerId);
        database.update("item_lists", values, "serverid=" + itemListServerId, null);
    }

    /**
     * The recipe row is updated in place, so last_viewed_at and any timestamp the model leaves
     * null keep their stored values, while the four child tables are emptied for this recipe and
     * rewritten from the model. The reinserts are committed together in one transaction.
     */
    public void updateRecipe(ServerModels.Recipe recipeVo) {
        log.debug("Updating recipe " + recipeVo.id);
        ContentValues vals = recipeValues(recipeVo);
        database.update("recipebox", vals, "recipeid=" + recipeVo.id, null);
        database.delete("recipebox_tags", "recipe_id=" + recipeVo.id, null);
        database.delete("recipebox_ingredients", "recipe_id=" + recipeVo.id, null);
        database.delete("recipebox_selectable_yields", "recipe_id=" + recipeVo.id, null);
        database.delete("recipebox_possible_image_urls", "recipe_id=" + recipeVo.id, null);
        database.beginTransaction();
        try {
            insertTags(recipeVo);
            insertIngredients(recipeVo);
            insertSelectableYields(recipeVo);
            insertPossibleImageUrls(recipeVo);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Writes the server copies of rating and cook time; once they equal the local copies,
     * queryUnsyncedRecipes stops reporting the recipe.
     */
    public void updateRecipeCookedParams(int recipeId, int rating, int cookMinutes) {
        log.debug("Updating recipe %d cooked params", recipeId, rating, cookMinutes);
        ContentValues vals = new ContentValues();
        vals.put("rating", rating);
        vals.put("cooktime", cookMinutes);
        database.update("recipebox", vals, "recipeid=" + recipeId, null);
    }

    /**
     * Writes only the local copies; a difference from the server copies makes the recipe show up
     * in queryUnsyncedRecipes until the server copies match again.
     */
    public void updateRecipeLocalCookedParams(int recipeId, int rating, int cookMinutes) {
        log.debug("Updating recipe %d local cooked params", recipeId, rating, cookMinutes);
        ContentValues vals = new ContentValues();
        vals.put("rating_local", rating);
        vals.put("cooktime_local", cookMinutes);
        database.update("recipebox", vals, "recipeid=" + recipeId, null);
    }

    /**
     * Stamps the current epoch millis, which moves the recipe to the top of
     * getRecentlyViewedRecipes.
     */
    public void markRecipeViewed(int recipeId) {
        ContentValues vals = new ContentValues();
        vals.put("last_viewed_at", System.currentTimeMillis());
        database.update("recipebox", vals, "recipeid=" + recipeId, null);
    }

    /**
     * The returned row id is only logged; SQLiteDatabase.insert returns -1 when the insert fails.
     */
    public void insertItemList(ServerModels.ItemList item_list_vo) {
        ContentValues values = itemListValues(item_list_vo);
        long rowId = database.insert("item_lists", null, values);
        log.debug("Added item list " + rowId + " - " + item_list_vo.name + " - serverId " + item_list_vo.id);
    }

    /**
     * Writes the recipe row and all its child rows in one transaction. last_viewed_at starts at 0,
     * keeping the recipe out of the recently viewed list until markRecipeViewed.
     */
    public void insertRecipe(ServerModels.Recipe recipeVo){
        ContentValues vals = recipeValues(recipeVo);
        vals.put("last_viewed_at", 0);
        database.beginTransaction();
        try {
            database.insert("recipebox", null, vals);
            insertTags(recipeVo);
            insertIngredients(recipeVo);
            insertSelectableYields(recipeVo);
            insertPossibleImageUrls(recipeVo);
            database.setTransactionSuccessful();

            log.debug("Added recipe %d", recipeVo.id);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Empties favorites, item lists and every recipe table in one transaction, so either all are
     * cleared or none; shopping items are left to clearItems.
     */
    public void clearRecipeData() {
        try {
            log.info("CLEANING DATABASE");
            database.beginTransaction();
            database.delete("favorite_items", null, null);
            database.delete("item_lists", null, null);
            database.delete("recipebox", null, null);
            database.delete("recipebox_tags", null, null);
            database.delete("recipebox_ingredients", null, null);
            database.delete("recipebox_selectable_yields", null, null);
            database.delete("recipebox_possible_image_urls", null, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Empties items along with possible_matches and visit_item_networks in one transaction.
     */
    public void clearItems() {
        try {
            log.info("Cleaning items");
            database.beginTransaction();
            database.delete("items", null, null);
            database.delete("possible_matches", null, null);
            database.delete("visit_item_networks", null, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Looks up the server id before deleting so it can still be returned; 0 comes back when the
     * row does not exist or holds server id 0.
     */
    public int deleteItemList(long rowId) {
        log.debug("Deleting item list " + rowId);
        int serverId = 0;

        serverId = getServerIdForItemList(rowId);
        if (0 != serverId) {
            log.debug("Deleting item list " + rowId + ", serverId " + serverId);
        }

        database.delete("item_lists", "_id=" + rowId, null);
        return serverId;
    }

    /**
     * Returns its argument unchanged, whether or not a row was deleted.
     */
    public int deleteItemListByServerId(int serverId) {
        log.debug("Deleting item list with serverId %d", serverId);
        database.delete("item_lists", "serverid=" + serverId, null);
        return serverId;
    }

    /**
     * Removes the recipe row and its rows in all four child tables; each delete runs as its own
     * statement.
     */
    public void deleteRecipe(int recipeId) {
        log.debug("Deleting recipe " + recipeId);
        database.delete("recipebox", "recipeid=" + recipeId, null);
        database.delete("recipebox_tags","recipe_id=" + recipeId, null);
        database.delete("recipebox_ingredients","recipe_id=" + recipeId, null);
        database.delete("recipebox_selectable_yields","recipe_id=" + recipeId, null);
        database.delete("recipebox_possible_image_urls","recipe_id=" + recipeId, null);
    }

    /**
     * Unordered cursor over all item lists, not moved before returning; the caller must close it.
     */
    public Cursor queryItemLists() {
        return database.query("item_lists", itemListColumns, null, null, null, null, null);
    }

    /**
     * Items sorted by order_default; the caller must close the cursor.
     */
    public Cursor queryItems() {
        return database.query("items", itemColumns, null, null, null, null, "order_default");
    }

    public Cursor queryRecipes() {
        return database.query("recipebox", recipeColumns, null, null, null, null, null);
    }

    /**
     * Builds one RecipeSummary per recipe with its tags and a ranking weight. All tags are read
     * first in one query and grouped by recipe id in a map, so no per-recipe tag query is needed,
     * and recipes without tags get an empty list.
     */
    public List getRecipeSummaries() {
        List summaries = new ArrayList();

        Map<Integer, List<String>> tagsMap = new HashMap<>();

        Cursor tagsCursor = database.query("recipebox_tags", recipeTagColumns, null, null, null, null, null);
        // Column indexes are looked up once, before the loop, rather than for every row.
        int tag_RecipeId = tagsCursor.getColumnIndexOrThrow("recipe_id");
        int tag_Text = tagsCursor.getColumnIndexOrThrow("text");
        while (tagsCursor.moveToNext()) {
            Integer recipeId = tagsCursor.getInt(tag_RecipeId);
            List<String> tags = tagsMap.get(recipeId);
            if (null == tags) {
                tags = new ArrayList<String>();
                tagsMap.put(recipeId, tags);
            }

            tags.add(tagsCursor.getString(tag_Text));
        }
        tagsCursor.close();

        Cursor cursor = database.query("recipebox", recipeSummaryColumns, null, null, null, null, null);

        int idx_RecipeId = cursor.getColumnIndexOrThrow("recipeid");
        int idx_Title = cursor.getColumnIndexOrThrow("title");
        int idx_Ingredients = cursor.getColumnIndexOrThrow("ingredients");
        int idx_CreatedAt = cursor.getColumnIndexOrThrow("created_at");
        int idx_LastCookedAt = cursor.getColumnIndexOrThrow("last_cooked_at");
        int idx_CookCount = cursor.getColumnIndexOrThrow("cook_count");
        int idx_CookTimeLocal = cursor.getColumnIndexOrThrow("cooktime_local");
        int idx_CookTimeSorting = cursor.getColumnIndexOrThrow("cooktime_sorting");
        int idx_OrigCookTime = cursor.getColumnIndexOrThrow("cooktime_orig");
        int idx_OrigCookTimeLower = cursor.getColumnIndexOrThrow("cooktime_orig_lower");
        int idx_RatingLocal = cursor.getColumnIndexOrThrow("rating_local");
        int idx_SourceText = cursor.getColumnIndexOrThrow("source_text");
        int idx_SourceUrl = cursor.getColumnIndexOrThrow("source_url");
        int idx_ImageOriginalUrl = cursor.getColumnIndexOrThrow("image_original_url");

        // One shared now measures every recipe's weeks from the same instant.
        DateTime now = DateTime.now();

        while (cursor.moveToNext()) {
            RecipeSummary summary = new RecipeSummary();
            summaries.add(summary);

            summary.recipeId = cursor.getInt(idx_RecipeId);
            summary.title = cursor.getString(idx_Title);
            summary.ingredients = cursor.getString(idx_Ingredients);
            summary.createdAt = new DateTime(cursor.getLong(idx_CreatedAt));

            // 0 stands for never cooked and leaves lastCookedAt null.
            long lastCooked = cursor.getLong(idx_LastCookedAt);
            if (0 != lastCooked) {
                summary.lastCookedAt = new DateTime(lastCooked);
            }

            summary.rating = cursor.getInt(idx_RatingLocal);
            summary.cookCount = cursor.getInt(idx_CookCount);
            summary.cookTime = cursor.getInt(idx_CookTimeLocal);
            summary.originalCookTime = cursor.getInt(idx_OrigCookTime);
            summary.originalCookTimeSpanLower = cursor.getInt(idx_OrigCookTimeLower);
            summary.cookTimeSorting = cursor.getInt(idx_CookTimeSorting);
            summary.source = cursor.getString(idx_SourceText);
            summary.url = cursor.getString(idx_SourceUrl);
            summary.tags = tagsMap.get(summary.recipeId);
            if (null == summary.tags) {
                summary.tags = new ArrayList<>();
            }

            summary.imageUrl = cursor.getString(idx_ImageOriginalUrl);

            // A recipe never cooked is treated as cooked now, so its week count is 0 and then
            // raised to 1.
            DateTime weightLastCooked = null != summary.lastCookedAt ? summary.lastCookedAt : now;

            int weight_lastcooked_weeks = Weeks.weeksBetween(weightLastCooked, now).getWeeks();
            // Up to three weeks since last cooked counts as one week.
            if (weight_lastcooked_weeks <= 3) {
                weight_lastcooked_weeks = 1;
            }
            // Capped at 50 weeks.
            if (weight_lastcooked_weeks >= 50) {
                weight_lastcooked_weeks = 50;
            }

            // Weight grows with cook count, rating and weeks since last cooked. Example: cooked 2
            // times, rating 4, last cooked 10 weeks ago gives (2 + 1) * (4 + 3) * 10 = 210; a new
            // recipe with no cooks and rating 0 gives 1 * 3 * 1 = 3.
            summary.weight = (float)((summary.cookCount + 1.0) * (summary.rating + 3) * weight_lastcooked_weeks);
        }

        cursor.close();

        return summaries;
    }

    /**
     * Rows whose local rating or cook time differs from the server copy; the caller must close the
     * cursor.
     */
    public Cursor queryUnsyncedRecipes() {
        return database.query("recipebox", new String[]{"recipeid", "rating", "rating_local", "cooktime", "cooktime_local"},
                "rating<> rating_local OR cooktime<>cooktime_local", null, null, null, null);
    }

    /**
     * Server id of the first list flagged default, or 0 when none is.
     */
    public int getDefaultListServerId() {
        int serverId = 0;

        Cursor cursor = database.query("item_lists",
                itemListColumns,
                "is_default=?", new String[] { Integer.toString(1) },
                null,
                null,
                null);

        if (cursor != null) {
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                serverId = cursor.getInt(cursor.getColumnIndexOrThrow("serverid"));
            }
            cursor.close();
        }

        return serverId;
    }

    /**
     * Reads each favorite's text and matching text; replaceFavoriteItems compares against this
     * list by index.
     */
    public List getFavoriteItems() {
        List<ServerModels.FavoriteItem> itemList = new ArrayList<ServerModels.FavoriteItem>();

        Cursor cursor = database.query("favorite_items", favoriteItemColumns, null, null, null, null, null);

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ServerModels.FavoriteItem vo = new ServerModels.FavoriteItem();
                    vo.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
                    vo.matchingItemText = cursor.getString(cursor.getColumnIndexOrThrow("matching_text"));
                    itemList.add(vo);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }

        return itemList;
    }

    /**
     * Reads manual_sort_base as an enum ordinal for the list, falling back to Default when no list
     * has that server id.
     */
    public ServerModels.ItemListSortOrder getManualSortOrder(int itemListServerId) {
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "item_lists",
                    new String[]{"serverid", "manual_sort_base"},
                    "serverid = " + itemListServerId,
                    null,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                return ServerModels.ItemListSortOrder.values()[cursor.getInt(cursor.getColumnIndexOrThrow("manual_sort_base"))];
            }
        } finally {
            cursor.close();
        }

        return ServerModels.ItemListSortOrder.Default;
    }

    /**
     * Returns 0 when no row has that _id.
     */
    public int getServerIdForItemList(long rowId) {
        Cursor cursor = database.query(
                "item_lists",
                new String[]{"_id", "serverid"},
                "_id=" + rowId,
                null,
                null,
                null,
                null);

        try {
            if (cursor != null) {
                cursor.moveToFirst();

                if (!cursor.isAfterLast()) {
                    return cursor.getInt(cursor.getColumnIndexOrThrow("serverid"));
                }
            }
        } finally {
            cursor.close();
        }

        return 0;
    }

    /**
     * Cursor already moved to the first match; callers test isAfterLast to detect absence and must
     * close it.
     */
    public Cursor queryItemListByServerId(int itemListServerId) {
        Cursor cursor = database.query("item_lists",
                itemListColumns,
                "serverid=?",
                new String[] { Integer.toString(itemListServerId) },
                null,
                null,
                null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns the stored list for a server id, or null when there is none, closing the cursor
     * either way.
     */
    public ServerModels.ItemList getItemListByServerId(int itemListServerId) {
        Cursor cursor = queryItemListByServerId(itemListServerId);

        try {
            if (cursor.isAfterLast()) {
                return null;
            }
            return itemListFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
}
