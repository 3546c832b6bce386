/*
 * Keeps saved trips as rows of one SQLite table and maps them to and from MyItem. Writes go
 * through addHistory and deleteHistory. Every read goes through query, which returns rows ordered
 * by id and reads cursor columns by their position in COLUMNS, so that array and the CREATE
 * statement must list the columns in the same order.
 */
package com.melnovio.gps.kilometer.mile.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved trips, one row each.
 */
public class MapDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "map.db";
    /**
     * Raising this runs onUpgrade, which drops the table and every stored trip.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_HISTORY = "history";
    private static final String[] COLUMNS = {"id", "time_travel", "distance", "max_speed", "avg_speed", "poly_line", "list_pic"};

    public MapDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps the ids of deleted rows from being reused, so a trip's id stays
        // unique over the table's life.
        db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (id INTEGER PRIMARY KEY AUTOINCREMENT, time_travel TEXT, "
                + "distance TEXT, max_speed TEXT, avg_speed TEXT, poly_line TEXT, list_pic TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
        onCreate(db);
    }

    /**
     * Stores the trip under a new id; the item's own id is not used.
     */
    public void addHistory(MyItem item) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[1], item.getTimeTravel());
        values.put(COLUMNS[2], item.getDistance());
        values.put(COLUMNS[3], item.getMaxSpeed());
        values.put(COLUMNS[4], item.getAvgSpeed());
        values.put(COLUMNS[5], item.getPolyLine());
        values.put(COLUMNS[6], item.getListPic());
        // Values are stored as given; a null getter stores SQL NULL.
        getWritableDatabase().insert(TABLE_HISTORY, null, values);
    }

    public List<MyItem> getAllHistory() {
        return query(null, null);
    }

    /**
     * Returns null when no trip has this id.
     */
    public MyItem getHistory(int id) {
        List<MyItem> items = query("id = ?", new String[]{String.valueOf(id)});
        // id is the primary key, so the list holds at most one item.
        return items.isEmpty() ? null : items.get(0);
    }

    public void deleteHistory(int id) {
        getWritableDatabase().delete(TABLE_HISTORY, "id = ?", new String[]{String.valueOf(id)});
    }

    private List<MyItem> query(String selection, String[] selectionArgs) {
        List<MyItem> items = new ArrayList<>();
        // Sorted by id, oldest trip first; a null selection returns every row.
        Cursor cursor = getReadableDatabase().query(TABLE_HISTORY, COLUMNS, selection, selectionArgs, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                items.add(new MyItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), cursor.getString(6)));
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
        return items;
    }
}
