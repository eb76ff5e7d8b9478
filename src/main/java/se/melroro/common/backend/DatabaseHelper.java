/*
 * Opens shopping.db through SQLiteOpenHelper and, when the file does not exist yet, runs each
 * statement of TABLES to build the schema; nothing here reads or writes rows.
 */
package se.melroro.common.backend;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local database that ShoppingDatabase reads and writes, and creates its tables: item
 * lists, favourites and the recipe box, plus the legacy item tables that are read once when
 * items.json can't be.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "shopping.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onCreate only
     * for a new file, so a change to TABLES reaches only databases created afterwards.
     */
    private static final int VERSION = 1;

    /**
     * Each string is one complete CREATE TABLE statement that onCreate runs as it stands;
     * recipebox.recipeid is UNIQUE, while favorite_items and the recipebox child tables declare no
     * primary key and refer to a recipe through a recipe_id column.
     */
    private static final String[] TABLES = {
            "CREATE TABLE item_lists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, serverid INTEGER, is_default INTEGER, is_shared_to_me INTEGER, is_private INTEGER, sort_local INTEGER, sort_is_grouped INTEGER, storeid INTEGER, manual_sort_base INTEGER)",
            "CREATE TABLE favorite_items (_id INTEGER, text TEXT, matching_text TEXT)",
            "CREATE TABLE recipebox (recipeid INTEGER UNIQUE, title TEXT, updated_at INTEGER, cooktime_orig INTEGER, cooktime_orig_lower INTEGER, rating INTEGER, rating_local INTEGER, cooktime INTEGER, cooktime_local INTEGER, cooktime_sorting INTEGER, description TEXT, image_original_url TEXT, instructions TEXT, instructions_markup TEXT, ingredients TEXT, ingredients_markup TEXT, advice TEXT, notes TEXT, portions INTEGER, portions_span_lower INTEGER, portionType TEXT, source_text TEXT, source_url TEXT, source_original_text TEXT, created_at INTEGER, is_public INTEGER, is_own INTEGER, last_cooked_at INTEGER, cook_count INTEGER, last_viewed_at INTEGER, sel_portions TEXT)",
            "CREATE TABLE recipebox_tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipe_id INTEGER, text TEXT)",
            "CREATE TABLE recipebox_ingredients (recipe_id INTEGER, idx INTEGER, text TEXT, needed INTEGER)",
            "CREATE TABLE recipebox_selectable_yields (recipe_id INTEGER, idx INTEGER, text TEXT, is_default INTEGER)",
            "CREATE TABLE recipebox_possible_image_urls (recipe_id INTEGER, idx INTEGER, text TEXT)",
            "CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, newtext TEXT, matching TEXT, newmatching TEXT, matching_item TEXT, permanent INTEGER, newpermanent INTEGER, serverid INTEGER, pctext TEXT, has_pm INTEGER, order_default INTEGER, order_manual INTEGER, order_manual_local INTEGER, order_grouped INTEGER, order_store INTEGER, order_store_is_unknown INTEGER, knownitemtext TEXT, list_id INTEGER, list_id_local INTEGER, added_at INTEGER, added_at_local INTEGER, taken INTEGER, taken_local INTEGER, checked INTEGER, checked_local INTEGER, taken_reason_local INTEGER, sel_storeid INTEGER, man_sel_storeid INTEGER, barcode TEXT, barcode_type INTEGER, voice TEXT, source INTEGER, steps TEXT, taken_latitude TEXT, taken_longitude TEXT, taken_pos_accuracy INTEGER, secs_after_start INTEGER, checked_at INTEGER, checked_at_local INTEGER, grouped_text TEXT, searched_text TEXT)",
            "CREATE TABLE possible_matches (_id INTEGER PRIMARY KEY AUTOINCREMENT, itemrowid INTEGER, text TEXT)",
            "CREATE TABLE visit_item_networks (itemid INTEGER, net_id TEXT, net_level INTEGER)"
    };

    public DatabaseHelper(Context context) {
        // The null factory gives queries the default cursor; the file is opened lazily, on the
        // first getReadableDatabase or getWritableDatabase call, not in this constructor.
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves no
        // half-built schema; the tables are created in array order.
        for (String table : TABLES) {
            db.execSQL(table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
