/*
 * Inserts a new ghost row into table main on an AsyncTask background thread. The row is built from
 * a chosen search segment, a Strava effort id, and the time and distance passed to execute. It
 * starts with downloaded set to 0; DownLoadSegmentData sets it to 1 once the effort's points are
 * stored.
 */
package com.altaza.ghostracer.strava;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.altaza.ghostracer.shared.ghost.Ghost;

public class SaveGhost extends AsyncTask<Integer, Integer, Long> {
    SQLiteDatabase db;
    SearchSegment segment;
    long effortID;

    public SaveGhost(SQLiteDatabase db,SearchSegment segment, long effortID){
        this.db = db;
        this.segment = segment;
        this.effortID = effortID;
    }

    /**
     * Expects at least two arguments, time first and then distance. Returns the new row id, and
     * insertOrThrow throws SQLException if the insert fails.
     */
    @Override
    public Long doInBackground(Integer... timeDistance) {
        ContentValues ghostValues = new ContentValues();
        ghostValues.put("type", Ghost.NORMAL);
        ghostValues.put("name", segment.name);
        ghostValues.put("distance", segment.distance);
        ghostValues.put("elevation", segment.elevation);
        ghostValues.put("cat", segment.cat);
        ghostValues.put("grade", segment.avgGrade);
        ghostValues.put("downloaded", 0);
        ghostValues.put("enabled", 1);
        ghostValues.put("auto_cancel", 1);
        ghostValues.put("effort_id", effortID);
        ghostValues.put("time", timeDistance[0]);
        ghostValues.put("distance", timeDistance[1]);
        return db.insertOrThrow("main", null, ghostValues);
    }
}
