/*
 * Opens the favourites SQLite database through one shared helper instance. A fresh database gets a
 * main table of ghost summaries and a manual table of rows keyed by ghost_key; per-ghost effort
 * tables are added at run time by Favourites. On a version upgrade every user table is dropped,
 * including those effort tables, and the two base tables are recreated empty.
 */
package com.altaza.ghostracer.databases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class FavouritesDatabaseHelper extends SQLiteOpenHelper{
    private static final String DATABASE_NAME = "Favourites.db";
    private static final String TABLE_NAME = "main";
    private static final String MANUAL_TABLE_NAME = "manual";

    /**
     * The _id values from this table become favourite_id values in the ghosts database.
     */
    private String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME +
            " ('_id' INTEGER PRIMARY KEY AUTOINCREMENT," +
            "type INTEGER, name TEXT, distance REAL, elevation INTEGER, cat INTEGER, grade REAL," +
            "time INTEGER," +
            "start_lat REAL," +
            "start_lng REAL," +
            "end_lat REAL," +
            "end_lng REAL," +
            "start_bearing INTEGER," +
            "end_bearing INTEGER"
            + ")";

    private String DATABASE_CREATE_MANUAL_GHOST_TABLE = "CREATE TABLE " + MANUAL_TABLE_NAME + " (" +
            "'_id' INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "ghost_key INTEGER," +
            "name TEXT, " +
            "type INTEGER, " +
            "amount INTEGER," +
            "target REAL" +
            ")";


    @Override
    public void onCreate(SQLiteDatabase db) {

        createTable(db);

    }

    private void createTable(SQLiteDatabase db){

        db.execSQL(DATABASE_CREATE);
        db.execSQL(DATABASE_CREATE_MANUAL_GHOST_TABLE);
    }

    //to handle database upgrades
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        List<String> tables = new ArrayList<>();

        Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
        c.moveToFirst();

        while (!c.isAfterLast()) {
            // Column 1 of sqlite_master is the table name. The two system tables are skipped
            // because SQLite and Android manage them.
            String tableName = c.getString(1);

            if(!tableName.equals("android_metadata") && !tableName.equals("sqlite_sequence"))
                tables.add(tableName);

            c.moveToNext();
        }

        c.close();

        // drop all tables
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }

        // Recreates only main and manual, so every stored favourite and effort table is lost on
        // upgrade.
        onCreate(db);

    }

    private static FavouritesDatabaseHelper sInstance;

    public static FavouritesDatabaseHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new FavouritesDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public FavouritesDatabaseHelper(Context context) {
        // Version 4: opening a file with a lower stored version runs onUpgrade, which wipes all
        // stored favourites.
        super(context, DATABASE_NAME, null, 4);
    }


}
