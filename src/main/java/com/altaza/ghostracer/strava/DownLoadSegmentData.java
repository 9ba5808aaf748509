/*
 * Background worker that downloads the streams of one Strava segment effort and stores them as a
 * ghost's track. onHandleIntent copies the row id and access token from the intent into fields.
 * getEffortStream then fetches the streams through APIStrava and turns each named stream into a
 * list. With at least two coordinates, it writes every point with insertEffortData, and
 * UpdateGhostInfo then fills the row's start, end and bearing columns. Every step reads the shared
 * db, id and accessToken fields, so these must be set before getEffortStream runs. After the row
 * is updated, two local broadcasts name the changed row.
 */
package com.altaza.ghostracer.strava;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.geographic.Position;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class DownLoadSegmentData extends IntentService {

    private String tag = "downloadSegment";
    /**
     * The _id of the row in table main being filled. It is also the key column of every inserted
     * point and is reset for each intent.
     */
    private long id;
    SQLiteDatabase db;
    GhostsDatabaseHelper dbHelper;
    Intent mIntent;
    Bundle extras;
    String accessToken = "";

    public DownLoadSegmentData() {
        super("DownLoadSegmentData");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The helper and one writable database are obtained once per service instance and reused
        // for every intent it handles.
        dbHelper = GhostsDatabaseHelper.getInstance(this);
        db = dbHelper.getWritableDatabase();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Runs the request synchronously with execute. This works because IntentService calls
     * onHandleIntent on a worker thread, not the main thread.
     */
    public void getEffortStream(long id) {
        Call<JsonElement> call;
        APIStrava.StravaAPIInterface apiInterface;
        apiInterface = APIStrava.getClient();
        call = apiInterface.effort("" + id, "Bearer " + accessToken);

        List<Integer> timestamps = null;
        List<List<Float>> latlng = null;
        List<Float> distance = null;
        List<Float> velocityStream = null;
        List<Float> altitude = null;

        try {
        Response<JsonElement> response = call.execute();
        if(response.isSuccessful()){
            JsonArray streams = response.body().getAsJsonArray();
            Type integerType = new TypeToken<Collection<Integer>>() {}.getType();
            Type floatType = new TypeToken<Collection<Float>>() {}.getType();
            Type doubleCollectionType = new TypeToken<Collection<Collection<Float>>>() {}.getType();

            // Streams are matched by their type member, so their order in the array does not
            // matter. Unknown types fall through the switch, and a stream that is absent leaves
            // its list null.
            for (JsonElement jsonElement : streams) {
                String streamType = jsonElement.getAsJsonObject().get("type").getAsString();
                Gson gson = new Gson();
                switch (streamType) {
                    case "latlng":
                        latlng = gson.fromJson(jsonElement.getAsJsonObject().getAsJsonArray("data"), doubleCollectionType);
                        break;

                    case "velocity_smooth":
                        velocityStream = gson.fromJson(jsonElement.getAsJsonObject().getAsJsonArray("data"), floatType);
                        break;

                    case "distance":
                        distance = gson.fromJson(jsonElement.getAsJsonObject().getAsJsonArray("data"), floatType);
                        break;

                    case "time":
                        timestamps = gson.fromJson(jsonElement.getAsJsonObject().getAsJsonArray("data"), integerType);
                        break;

                    case "altitude":
                        altitude = gson.fromJson(jsonElement.getAsJsonObject().getAsJsonArray("data"), floatType);
                        break;
                }
            }

            // Two points is the minimum because the start bearing reads index 1 and the end
            // bearing reads index size-2. With exactly two points, both bearings use the same
            // pair, taken in opposite directions.
            if(latlng != null && latlng.size()>1) {
                // Save fetched data to the database
                insertEffortData(timestamps, latlng, distance, velocityStream, altitude);

                // Each coordinate is a [latitude, longitude] pair parsed as Float. The value goes
                // through float before LatLng widens it to double.
                LatLng startPoint = new LatLng((latlng.get(0).get(0)).floatValue(), (latlng.get(0).get(1)).floatValue());
                LatLng nextPoint = new LatLng((latlng.get(1).get(0)).floatValue(), latlng.get(1).get(1).floatValue());
                LatLng endPoint = new LatLng((latlng.get(latlng.size()-1).get(0)).floatValue(), latlng.get(latlng.size()-1).get(1).floatValue());
                LatLng lastPoint = new LatLng((latlng.get(latlng.size()-2).get(0)).floatValue(), latlng.get(latlng.size()-2).get(1).floatValue());
                int startBearing = Position.StartBearing(startPoint, nextPoint);
                int endBearing = Position.EndBearing(endPoint, lastPoint);

                // Save summary info to database including start/end coords, and mark as downloaded
                UpdateGhostInfo(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude, startBearing, endBearing);
            }
        }

        } catch (IOException | SQLException e) {
            // pass
        }
    }

    private void UpdateGhostInfo(double startLat, double startLng, double endLat, double endLng, int startBearing, int endBearing){
        ContentValues values = new ContentValues();
        values.put("downloaded", 1);
        values.put("start_lat", startLat);
        values.put("start_lng", startLng);
        values.put("end_lat", endLat);
        values.put("end_lng", endLng);
        values.put("start_bearing", startBearing);
        values.put("end_Bearing", endBearing);

        // The update matches by _id. If no row has that id, nothing changes, but both broadcasts
        // are still sent.
        String[] ghost_id = {String.valueOf(id)};
        db.update("main", values, "_id=?", ghost_id);
        // Both broadcasts carry the same row id as an int, under different extra names: segmentID
        // for newGhost and ghostID for addGhost.
        newGhostBroadcast((int)id);
        AddGhostBroadcast((int)id);
    }

    private void insertEffortData(List<Integer> timestamps, List<List<Float>> latlng, List<Float> distance, List<Float> velocity, List<Float> altitude){
        // The time stream sets the point count, and every other stream is read at the same index i
        // up to that count.
        int n = timestamps.size();

        // All points go in one transaction. On SQLException, setTransactionSuccessful is skipped
        // and endTransaction rolls every point back. The exception is printed and rethrown, so the
        // caller does not go on to mark the row.
        db.beginTransaction();
        SQLiteStatement statement = null;
        try {
            String sql = "insert into points (key, time, latitude, longitude, distance, velocity, altitude) values (?, ?, ?, ?, ?, ?, ?)";
            statement = db.compileStatement(sql);

            for (int i = 0; i < n; ++i) {
                statement.bindLong(1, id);
                // Time and distance are stored relative to the first sample, so the first point is
                // always zero. For example, times 100, 101, 103 become 0, 1, 3, and distances
                // 250.5, 260.0 become 0, 9.5.
                statement.bindDouble(2, timestamps.get(i) - timestamps.get(0));
                statement.bindDouble(3, latlng.get(i).get(0));
                statement.bindDouble(4, latlng.get(i).get(1));
                statement.bindDouble(5, distance.get(i) - distance.get(0));

                // A missing velocity stream stores 0 for every point. Altitude also falls back to
                // 0 when its stream is missing or came back empty.
                if (velocity != null) {
                    statement.bindDouble(6, velocity.get(i));
                } else {
                    statement.bindDouble(6, 0);
                }
                if (altitude != null && altitude.size() > 0) {
                    statement.bindDouble(7, altitude.get(i));
                } else {
                    statement.bindDouble(7, 0);
                }
                statement.executeInsert();
            }
            db.setTransactionSuccessful();
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            if (statement != null) {
                statement.close();
            }
            db.endTransaction();
        }
    }

    private void newGhostBroadcast(int ghostID){
        Intent intent = new Intent("newGhost");
        intent.putExtra("segmentID", ghostID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void AddGhostBroadcast(int ghostID){
        Intent intent = new Intent("addGhost");
        intent.putExtra("ghostID", ghostID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        mIntent = intent;
        extras = intent.getExtras();
        long effortID = extras.getLong("effortID");
        id = extras.getLong("rowID");
        accessToken = extras.getString("access_token");
        getEffortStream(effortID);
    }
}
