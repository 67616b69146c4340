/*
 * Keeps one SQLite table of played stations. addStation inserts a row with the station's title,
 * uri, MIME type and artwork, and getAllStations reads every row back into new MCStation objects
 * in descending id order. Each call opens and closes its own database handle.
 */
package com.miretro.minxcontrol.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The stations played from this app, kept in SQLite so the recent stations screen can list them.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "stations";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_RECENT = "recent";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT id only orders the rows; nothing deduplicates them, so playing the
        // same station twice stores two rows.
        db.execSQL("CREATE TABLE " + TABLE_RECENT + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, uri TEXT, mime TEXT, artwork TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every stored station rather than migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENT);
        onCreate(db);
    }

    public void addStation(MCStation station) {
        ContentValues values = new ContentValues();
        values.put("title", station.title);
        values.put("uri", station.stationUri);
        values.put("mime", station.mimeType);
        values.put("artwork", station.stationArtworkUri);
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_RECENT, null, values);
        db.close();
    }

    /** Newest first. */
    public ArrayList<MCStation> getAllStations() {
        ArrayList<MCStation> stations = new ArrayList<MCStation>();
        SQLiteDatabase db = getReadableDatabase();
        // The column order here fixes the indexes 0 to 3 read below.
        Cursor cursor = db.query(TABLE_RECENT, new String[] {"title", "uri", "mime", "artwork"}, null, null, null, null, "id DESC");
        while (cursor.moveToNext()) {
            MCStation station = new MCStation();
            station.title = cursor.getString(0);
            station.stationUri = cursor.getString(1);
            // A row stored with a null mime gives null here, replacing MCStation's empty default.
            station.mimeType = cursor.getString(2);
            station.stationArtworkUri = cursor.getString(3);
            stations.add(station);
        }
        cursor.close();
        db.close();
        return stations;
    }
}
