/*
 * Lists every table of the app's local SQLite database in name order, each with its row count, in
 * a plain list. The counts are read once in onCreate, and the helper is closed before the list
 * view is built, so the screen does not follow later changes to the data.
 */
package se.melroro.misc;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import se.melroro.common.backend.DatabaseHelper;

/**
 * Admin-only debug screen: the tables of the app's local database with their row counts.
 */
public class AndroidDatabaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> rows = new ArrayList<>();
        DatabaseHelper helper = new DatabaseHelper(this);
        SQLiteDatabase database = helper.getReadableDatabase();
        // The type filter is bound as an argument; whatever sqlite_master reports as a table,
        // internal ones included, gets a line.
        try (Cursor tables = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[] {"table"})) {
            while (tables.moveToNext()) {
                String table = tables.getString(0);
                // Table names come from sqlite_master, not from the user; SQL cannot bind them.
                try (Cursor count = database.rawQuery("SELECT COUNT(*) FROM \"" + table.replace("\"", "\"\"") + "\"", null)) {
                    // COUNT(*) always yields exactly one row, so moveToFirst needs no result
                    // check.
                    count.moveToFirst();
                    rows.add(table + ": " + count.getLong(0));
                }
            }
        } finally {
            // Runs even when a query throws; the exception then leaves onCreate and no list is
            // shown.
            helper.close();
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }
}
