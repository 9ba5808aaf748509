/*
 * Opens the shared ghosts database for reading and queries the main table for rows where enabled
 * and type are both 0. The returned cursor is closed straight after the query runs.
 */
package com.altaza.ghostracer.ghost;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;

public class OfflineSegmentSearch {

    public void search(Context context) {

        GhostsDatabaseHelper dbHelper = GhostsDatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String query = "SELECT _id, name, distance, start_lat, start_lng FROM main WHERE enabled = 0 AND type = 0";

        db.rawQuery(query, null).close();
    }
}
