/*
 * Converts database content to and from JSON for moving ghost and tracking data. The three get
 * methods read ghost tables through GhostsDatabaseHelper and build JSON arrays, picking cursor
 * columns by position. The Json/JSON methods parse strings and write tracks, samples, ghost
 * summaries and laps through TrackingDatabaseHelper. JsonToTrackKey returns a map from each
 * track's JSON _id to its new database key; the other writers take that key as a parameter, so
 * tracks are written before their data.
 */
package com.altaza.ghostracer.databases;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import androidx.collection.LongSparseArray;

import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.components.LapManager;
import com.altaza.ghostracer.shared.database.DB;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseToJSON {

    private static String TAG = "DatabaseToJSON";

    /**
     * Reads the manual ghost table by column position, so its select must return columns in the
     * order listed here. A JSONException discards all rows built so far and returns an empty
     * array. The cursor is closed on both paths.
     */
    public static JSONArray getGhostManualTable(Context context) {
        Cursor cursor = GhostsDatabaseHelper.getInstance(context).getManualTable();

        JSONArray categories = new JSONArray();
        while (cursor.moveToNext()) {
            JSONObject category = new JSONObject();
            try {
                category.put("_id", cursor.getLong(0));
                category.put("ghost_key", cursor.getInt(1));
                category.put("name", cursor.getString(2));
                category.put("type", cursor.getInt(3));
                category.put("amount", cursor.getInt(4));
                category.put("target", cursor.getFloat(5));

                categories.put(category);
            } catch (JSONException e) {
                e.printStackTrace();
                cursor.close();
                return new JSONArray();
            }

        }
        cursor.close();

        return categories;
    }

    /**
     * Same pattern as getGhostManualTable over enabled ghosts, with eighteen positional columns
     * from _id to auto_cancel.
     */
    public static JSONArray getJSONArrayGhosts(Context context) {
        Cursor cursor = GhostsDatabaseHelper.getInstance(context).getEnabledGhosts();

        JSONArray categories = new JSONArray();
        while (cursor.moveToNext()) {
            JSONObject category = new JSONObject();
            try {
                category.put("_id", cursor.getLong(0));
                category.put("type", cursor.getInt(1));
                category.put("name", cursor.getString(2));
                category.put("distance", cursor.getDouble(3));
                category.put("elevation", cursor.getInt(4));
                category.put("cat", cursor.getInt(5));
                category.put("grade", cursor.getDouble(6));
                category.put("time", cursor.getInt(7));
                category.put("effort_id", cursor.getLong(8));
                category.put("downloaded", cursor.getInt(9));
                category.put("start_lat", cursor.getDouble(10));
                category.put("start_lng", cursor.getDouble(11));
                category.put("end_lat", cursor.getDouble(12));
                category.put("end_lng", cursor.getDouble(13));
                category.put("start_bearing", cursor.getInt(14));
                category.put("end_bearing", cursor.getInt(15));
                category.put("enabled", cursor.getInt(16));
                category.put("auto_cancel", cursor.getInt(17));

                categories.put(category);
            } catch (JSONException e) {
                e.printStackTrace();
                cursor.close();
                return new JSONArray();
            }
        }

        categories.toString();

        cursor.close();

        return categories;
    }

    /**
     * Builds one effort as five series objects of shape {"type": name, "data": [...]}. Each cursor
     * row adds one value to every series, so all five arrays have the same length. Example: two
     * rows give time [t1, t2] and latlng [[lat1, lng1], [lat2, lng2]].
     */
    public static JSONArray getJSONArrayEffort(Context context, long key) {
        Cursor cursor = GhostsDatabaseHelper.getInstance(context).getEffort(key);

        JSONArray categories = new JSONArray();

        JSONObject latlng = new JSONObject();
        JSONObject distance = new JSONObject();
        JSONObject time = new JSONObject();
        JSONObject velocity = new JSONObject();
        JSONObject altitude = new JSONObject();

        try {
            latlng.put("type", "latlng");
            latlng.put("data", new JSONArray());

            distance.put("type", "distance");
            distance.put("data", new JSONArray());

            time.put("type", "time");
            time.put("data", new JSONArray());

            velocity.put("type", "velocity");
            velocity.put("data", new JSONArray());

            altitude.put("type", "altitude");
            altitude.put("data", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        while (cursor.moveToNext()) {
            try {
                time.getJSONArray("data").put(cursor.getLong(0));
                // Each point is written as a two-element [lat, lng] array built from the two
                // double columns.
                latlng.getJSONArray("data").put(new JSONArray("[" + cursor.getDouble(1) + "," + cursor.getDouble(2) + "]"));
                distance.getJSONArray("data").put(cursor.getDouble(3));
                velocity.getJSONArray("data").put(cursor.getDouble(4));
                altitude.getJSONArray("data").put(cursor.getDouble(5));
            } catch (JSONException e) {
                e.printStackTrace();
                cursor.close();
                return new JSONArray();
            }
        }

        // The series go out in a fixed order: time, latlng, distance, velocity, altitude.
        categories.put(time);
        categories.put(latlng);
        categories.put(distance);
        categories.put(velocity);
        categories.put(altitude);
        categories.toString();

        cursor.close();

        return categories;
    }

    /**
     * Saves each track key and maps its JSON _id to the new database key. Missing activity,
     * calories and elevation_gain fall back to RUNNING, 0 and 0; the other fields are required. On
     * a JSONException the map is returned with the entries saved before the failure.
     */
    public static LongSparseArray JsonToTrackKey(String json, TrackingDatabaseHelper trackingDatabaseHelper) {
        LongSparseArray keys = new LongSparseArray();
        try {
            JSONArray jTracks = new JSONArray(json);
            for (int i = 0; i < jTracks.length(); i++) {
                long key = trackingDatabaseHelper.saveTrackKey(jTracks.getJSONObject(i).getString("name"),
                        jTracks.getJSONObject(i).getLong("date"),
                        jTracks.getJSONObject(i).getLong("distance"),
                        jTracks.getJSONObject(i).getLong("time"),
                        jTracks.getJSONObject(i).optInt("activity", Constants.RUNNING),
                        jTracks.getJSONObject(i).optInt("calories", 0),
                        jTracks.getJSONObject(i).optInt("elevation_gain", 0));
                keys.put(jTracks.getJSONObject(i).getLong("_id"), key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keys;
    }

    /**
     * Expects an array of {"type", "data"} series, where type names a TrackingType, and inserts
     * one track_history row per timestamp under the given key. A series that is absent stays an
     * empty array.
     */
    public static boolean JSONtoTrackingTable(String trackingTable, long key, TrackingDatabaseHelper trackingDatabaseHelper){
        // get JSON Array
        JSONArray jTracking;
        try {
            // Get Tracking JSONArray
            jTracking = new JSONArray(trackingTable);

            // Declare JSONArrays
            JSONArray timeStamps = new JSONArray();
            JSONArray latitudes = new JSONArray();
            JSONArray longitudes = new JSONArray();
            JSONArray distances = new JSONArray();
            JSONArray altitudes = new JSONArray();
            JSONArray speeds = new JSONArray();
            JSONArray cadences = new JSONArray();
            JSONArray heartRates = new JSONArray();
            JSONArray powers = new JSONArray();

            // Extract series arrays from JSONArray
            try {
                for (int i = 0; i < jTracking.length(); i++) {
                    // If two entries share a type, the later one wins. A TrackingType without a
                    // case here, such as type, is skipped.
                    switch (TrackingType.valueOf(jTracking.getJSONObject(i).getString("type"))) {
                        case timeStamp:
                            timeStamps = jTracking.getJSONObject(i).getJSONArray("data");
                            break;
                        case latitude:
                            latitudes = jTracking.getJSONObject(i).getJSONArray("data");
                            break;
                        case longitude:
                            longitudes = jTracking.getJSONObject(i).getJSONArray("data");
                            break;
                        case distance:
                            distances = jTracking.getJSONObject(i).getJSONArray("data");
                            break;
                        case altitude:
                            altitudes = jTracking.getJSONObject(i).getJSONArray("data");
                            break;
                        case speed:
                            speeds = jTracking.getJSONObject(i).getJSONArray("data");
                            break;
                        case cadence:
                            cadences = jTracking.getJSONObject(i).getJSONArray("data");
                            break;
                        case heartRate:
                            heartRates = jTracking.getJSONObject(i).getJSONArray("data");
                            break;
                        case power:
                            powers = jTracking.getJSONObject(i).getJSONArray("data");
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            // write lists to database
            SQLiteStatement insertStatement = null;

            SQLiteDatabase db = trackingDatabaseHelper.getWritableDatabase();
            // The timestamp series sets the row count. Latitude, longitude, distance, altitude and
            // speed are read at the same index, so each needs at least that many values.
            int length = timeStamps.length();

            // Write lists into database
            if (timeStamps.length() > 0) {

                String insertString = "insert into track_history (key, timeStamp, latitude, longitude, distance,  altitude, speed, cadence, heartRate, power) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                // All rows go in one transaction. Any exception leaves it unmarked, so
                // endTransaction in finally rolls back every row of this call.
                db.beginTransaction();
                try {
                    insertStatement = db.compileStatement(insertString);
                    for (int i = 0; i < length; i++) {
                        // Clearing the bindings makes any column left unbound in this row NULL
                        // instead of the previous row's value.
                        insertStatement.clearBindings();
                        insertStatement.bindLong(1, key);
                        insertStatement.bindLong(2, timeStamps.getLong(i));
                        insertStatement.bindDouble(3, latitudes.getDouble(i));
                        insertStatement.bindDouble(4, longitudes.getDouble(i));
                        // distance is bound as a whole number, so fractional values are truncated.
                        insertStatement.bindLong(5, distances.getLong(i));
                        insertStatement.bindDouble(6, altitudes.getDouble(i));
                        insertStatement.bindDouble(7, speeds.getDouble(i));
                        // Cadence, heart rate and power are optional. A shorter series yields NULL
                        // for the later rows, and a heart rate of 0 or less is also stored as
                        // NULL.
                        if (cadences.length() > i) {
                            insertStatement.bindLong(8, cadences.getLong(i));
                        }
                        if (heartRates.length() > i) {
                            if (heartRates.getLong(i) > 0) {
                                insertStatement.bindLong(9, heartRates.getLong(i));
                            }
                        }
                        if (powers.length() > i) {
                            insertStatement.bindLong(10, powers.getLong(i));
                        }
                        insertStatement.executeInsert();

                    }
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                    // The finally block still runs first, closing the statement and rolling back.
                    return false;
                } finally {
                    if (insertStatement != null) {
                        insertStatement.close();
                    }
                    db.endTransaction();
                }
                return true;
            }
            return true;
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
    }

    /**
     * Inserts one ghost summary row per JSON object under the given track key. startTime and
     * endTime are optional and become 0 when missing; the other fields are required and a missing
     * one returns false.
     */
    public static boolean JsonToGhostsSummary(String summary, long key, TrackingDatabaseHelper trackingDatabaseHelper) {
        try {
            // Get Summary JSONArray
            JSONArray jSummary = new JSONArray(summary);
            try {
                for (int i = 0; i < jSummary.length(); i++) {
                    trackingDatabaseHelper.insertGhostSummaryTable(key,
                            jSummary.getJSONObject(i).getString("name"),
                            jSummary.getJSONObject(i).getLong("distance"),
                            jSummary.getJSONObject(i).getInt("time"),
                            (float) jSummary.getJSONObject(i).getDouble("speed"),
                            jSummary.getJSONObject(i).getInt("split"),
                            jSummary.getJSONObject(i).optLong("startTime"),
                            jSummary.getJSONObject(i).optLong("endTime"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Parses every lap first and saves them in one saveLaps call only if there is at least one. A
     * bad entry therefore returns false before any lap is written. A missing timestamp becomes 0.
     */
    public static boolean JsonToLaps(String laps, long key, TrackingDatabaseHelper databaseHelper) {
        ArrayList<LapManager.Lap> lapList = new ArrayList<>();
        try {
            // Get Laps JSONArray
            JSONArray jLaps = new JSONArray(laps);
            try {
                for (int i = 0; i < jLaps.length(); i++) {
                    lapList.add(new LapManager.Lap(jLaps.getJSONObject(i).getInt(DB.LAP.LAP_NUMBER),
                            jLaps.getJSONObject(i).getInt(DB.LAP.DISTANCE),
                            jLaps.getJSONObject(i).getInt(DB.LAP.TIME),
                            jLaps.getJSONObject(i).getInt(DB.LAP.TOTAL_DISTANCE),
                            jLaps.getJSONObject(i).getInt(DB.LAP.TOTAL_TIME),
                            jLaps.getJSONObject(i).getInt(DB.LAP.TYPE),
                            jLaps.getJSONObject(i).optLong(DB.LAP.TIMESTAMP)));
                }
                if (!lapList.isEmpty()) {
                    databaseHelper.saveLaps(key, lapList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Names match the "type" strings read by JSONtoTrackingTable through valueOf, so the spelling
     * and case must match the JSON exactly.
     */
    public enum TrackingType {
        timeStamp,
        latitude,
        longitude,
        distance,
        altitude,
        speed,
        cadence,
        heartRate,
        power,
        type
    }

}
