/*
 * Runs one raw SQL query, taken from the first argument, on an AsyncTask worker thread and returns
 * the open Cursor, which the receiver must close.
 */
package com.altaza.ghostracer.shared.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

public class GetCursor extends AsyncTask<String, Integer, Cursor> {

    SQLiteDatabase database;

    public GetCursor(SQLiteDatabase database ){
        super();
        this.database = database;
    }

    @Override
    public Cursor doInBackground(String... params) {
        String query = params[0];
        return database.rawQuery(query, null);
    }
}
