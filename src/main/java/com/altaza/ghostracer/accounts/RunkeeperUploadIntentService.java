/*
 * Uploads one recorded track from the tracking database to Runkeeper as a new fitness activity,
 * working as a background intent service. startActionUpload packs the track row id and access
 * token into an intent. onHandleIntent reads them back, checks connectivity and calls
 * uploadToRunkeeper, which opens a POST connection and has trackToJson stream the activity JSON
 * straight into the request body. trackToJson takes type, start time, distance and duration from
 * the summary row, then exportHeartRate and exportPath query the track_history rows for the same
 * key to fill the heart_rate and path arrays. On a 2xx reply the row is marked uploaded and a
 * local newUpload broadcast is sent; every other outcome is reported through toasts or the
 * notification.
 */
package com.altaza.ghostracer.accounts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.JsonWriter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.database.DB;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Uploads a recorded track to Runkeeper.
 */
public class RunkeeperUploadIntentService extends UploadIntentService {
    private static final String EXTRA_ROW_ID = "com.altaza.ghostracer.upload.extra.ROWID";
    private static final String EXTRA_ACCESS_TOKEN = "com.altaza.ghostracer.upload.extra.ACCESS_TOKEN";
    private static final String TAG = "upload runkeeper";
    public static String REST_URL = "https://api.runkeeper.com";


    /**
     * Starts this service to upload the given track.
     */
    public static void startActionUpload(Context context, String accessToken, long trackIdentifier) {
        // The row id and token travel as intent extras and are read back under the same keys in
        // onHandleIntent.
        Intent intent = new Intent(context, RunkeeperUploadIntentService.class);
        intent.putExtra(EXTRA_ROW_ID, trackIdentifier);
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        context.startService(intent);
    }

    public RunkeeperUploadIntentService() {
        super("RunkeeperUploadIntentService", 2);
    }

    @Override
    public void onHandleIntent(Intent intent) {

        if (intent != null) {
            showNotification();

            // Both extras are put there by startActionUpload; if the row id extra were absent,
            // getLong would yield 0.
            final long rowID = intent.getExtras().getLong(EXTRA_ROW_ID);
            final String accessToken = intent.getExtras().getString(EXTRA_ACCESS_TOKEN);
            // Check that there is a signal and upload
            if( isOnline() ) {
                showNotification();
                showToast("Runkeeper" + getString(R.string.upload_started));
                uploadToRunkeeper(rowID,accessToken);
            }else{
                showToast("No internet connection");
            }


        }
    }

    /**
     * Sends the track and interprets the reply. A status of 400 or above only produces a toast. A
     * 2xx status marks the row uploaded, broadcasts and updates the notification with null. Any
     * other status puts the server's reason phrase in the notification. Exceptions from opening,
     * writing or reading are caught below and reported with the line in this method where they
     * surfaced.
     */
    private void uploadToRunkeeper(long rowId,String access_token)
    {
        String errorMessage = "";
        String message = "";
        // code stays -1 and errorMessage stays empty when the failure happens before any response,
        // which is what the catch block's toast then shows.
        int code = -1;
        int lineNumber = 0;

        TrackingDatabaseHelper DBHelper = TrackingDatabaseHelper.getInstance(this);
        DBHelper.getReadableDatabase();

        HttpURLConnection con = null;
        try {
            URL url = new URL(Accounts.url(REST_URL) + "/fitnessActivities");
            System.err.println("url: " + url.toString());
            con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.addRequestProperty("Authorization", "Bearer " + access_token);
            // The vendor media type marks the body as a new fitness activity, and the same type is
            // sent as Accept.
            con.addRequestProperty("Content-type", "application/vnd.com.runkeeper.NewFitnessActivity+json");
            con.addRequestProperty("Accept", "application/vnd.com.runkeeper.NewFitnessActivity+json");
            OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8);
            BufferedWriter wr = new BufferedWriter(out);
            // The JSON is written directly into the connection's output stream. The flush pushes
            // the buffered remainder out before getResponseCode completes the request and waits
            // for the reply.
            trackToJson(rowId,wr);
            wr.toString();
            wr.flush();
            code = con.getResponseCode();
            message = con.getResponseMessage();
            errorMessage = message;
            // This check must come before getInputStream, because HttpURLConnection throws from
            // getInputStream for statuses of 400 and above.
            if (code >= 400) {
                Objects.toString(con.getErrorStream());
                showToast("error status: " + code + " " + message);
            }else{
                InputStream in;
                in = con.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                // Read the response body
                String response = "";
                String line;
                // Reads the whole response body line by line until the stream ends.
                while ((line = reader.readLine()) != null) {
                    response += line;
                }
                errorMessage = con.getResponseMessage();
                in.close();
                inputStreamReader.close();

                code = con.getResponseCode();
                message = con.getResponseMessage();

                // Only 2xx counts as success; any other status that reaches this branch is
                // reported with its reason phrase instead.
                if(code >= 200 && code < 300){
                    // Records the upload against this track row, then sends a local broadcast with
                    // the action newUpload so other components in the app can react.
                    TrackingDatabaseHelper.getInstance(this).updateUploaded(rowId, 2, 1L);
                    Intent intent = new Intent("newUpload");
                    // Broadcast the complete
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    updateNotification(null);
                    showToast("Runkeeper Upload Complete");
                } else {
                    String uploadMessage = "Runkeeper: " + message;
                    updateNotification(uploadMessage);
                }

            }
            con.disconnect();

        } catch (Exception ex) {

            // find stacktrace element with the method name
            // so we can report the line number
            for (int i = 0; i < ex.getStackTrace().length; i++) {
                if (ex.getStackTrace()[i].getMethodName().contains("uploadToRunkeeper")) {
                    lineNumber = ex.getStackTrace()[i].getLineNumber();
                    String mName = ex.getStackTrace()[i].getMethodName();
                    break;
                }
            }

            String errorStatus = "Error " + ex.getClass().getName() + " " + ex.getMessage() + " " + ex.getCause() + " line number: " + lineNumber;
            showToast(errorStatus + "status: " + code + " " + errorMessage);
            ex.getMessage();
            String uploadMessage = "Runkeeper: " + ex.getMessage();
            updateNotification(uploadMessage);
        } finally {
            // Runs on every path, so the connection is released after an exception as well as
            // after a reply.
            if (con != null) {
                con.disconnect();
            }
        }

    }

    /**
     * Streams the upload JSON for track key into writer. The summary cursor supplies column 2
     * (start time in seconds), 3 (duration), 4 (distance) and 5 (activity type). An IOException
     * while writing is reported here and not rethrown, so the caller still goes on to read a
     * response status for whatever was written.
     */
    private void trackToJson(long key, Writer writer) {

        TrackingDatabaseHelper DBHelper = TrackingDatabaseHelper.getInstance(getApplicationContext());


        Cursor summary = DBHelper.getSummary(key);
        try {
        summary.moveToFirst();
        String type;
        int activityType = summary.getInt(5);
        // Only Constants.CYCLING maps to Cycling; running and any other value are sent as Running.
        switch (activityType) {
            case Constants.CYCLING:
                type = "Cycling";
                break;
            case Constants.RUNNING:
            default:
                type = "Running";
        }
        try {
            JsonWriter jsonWriter = new JsonWriter(writer);
            jsonWriter.beginObject();
            jsonWriter.name("type").value(type);
            // Time stored in seconds in the database
            jsonWriter.name("start_time").value(formatTime(summary.getLong(2) * 1000));
            formatTime(summary.getLong(2) * 1000);

            jsonWriter.name("total_distance").value(summary.getInt(4));
            jsonWriter.name("duration").value(summary.getInt(3));

            // Each array is opened and closed here; the export methods only write its elements.
            jsonWriter.name("heart_rate");
            jsonWriter.beginArray();
            exportHeartRate(key, jsonWriter,DBHelper);
            jsonWriter.endArray();

            jsonWriter.name("path");
            jsonWriter.beginArray();
            exportPath(key, jsonWriter,DBHelper);
            jsonWriter.endArray();

            jsonWriter.name("post_to_facebook").value(false);
            jsonWriter.name("post_to_twitter").value(false);

            jsonWriter.endObject();

        } catch (IOException e) {
            showToast("Exception create track: " + e.getMessage());
            String uploadMessage = "Runkeeper: " + e.getMessage();
            updateNotification(uploadMessage);
        }
        } finally {
            summary.close();
        }
    }

    /**
     * Writes one element for each history row that has a heart rate value, timed relative to the
     * first row the query returns, even when that first row has no value. Example: rows at 100
     * (null), 105 (120) and 110 (125) give elements with timestamps 5 and 10.
     */
    private void exportHeartRate(long key, JsonWriter jsonWriter,TrackingDatabaseHelper DBHelper) throws IOException {

        SQLiteDatabase db = DBHelper.getReadableDatabase();
        Cursor timeAverage = db.query(
                "track_history",
                new String[]{"timeStamp", "heartRate"},
                "key = ?",
                new String[]{String.valueOf(key)},
                null,
                null,
                null);

        if(timeAverage.moveToFirst()) {
            long startTime = timeAverage.getLong(0);
            do {
                if (!timeAverage.isNull(1)) {
                    jsonWriter.beginObject();
                    jsonWriter.name("timestamp").value(timeAverage.getLong(0) - startTime);
                    jsonWriter.name("heart_rate").value(timeAverage.getInt(1));
                    jsonWriter.endObject();
                }
            } while (timeAverage.moveToNext());
        }

        timeAverage.close();
    }

    /**
     * Builds the path array from the history rows for key, in the order the query returns them. A
     * row with the pause latitude becomes a point at the last real position. A row with the resume
     * latitude only sets a flag, so that the next real point is typed resume. The first real point
     * is typed start, the last row end and the rest gps, with timestamps relative to the first
     * real point.
     */
    private void exportPath(long key, JsonWriter jsonWriter,TrackingDatabaseHelper DBHelper) throws IOException {

        SQLiteDatabase db = DBHelper.getReadableDatabase();
        Cursor path = db.query(
                "track_history",
                new String[]{
                        "timeStamp",
                        "latitude",
                        "longitude",
                        "altitude"},
                "key = ?",
                new String[]{String.valueOf(key)},
                null,
                null,
                null);
        boolean startRecord = true;
        boolean resume = false;
        long startTime = 0;
        // 1000 is outside the range of real latitudes, so it means no real point has been written
        // yet; pause rows seen before the first real point are skipped.
        double latitude = 1000;
        double longitude = 0;
        // A latitude of 100 marks a stop, 200 marks a resume
        if(path.moveToFirst()) {
            do{
                // A pause row reuses the previous fix's coordinates but takes its own timestamp
                // and altitude. In this branch the type can only come out as end, when the row is
                // last, or pause.
                if( path.getDouble(1) == DB.Track.PAUSE_LATITUDE){
                    if( latitude < 1000 ) {
                        jsonWriter.beginObject();
                        jsonWriter.name("timestamp").value(path.getLong(0) - startTime);
                        jsonWriter.name("latitude").value( latitude);
                        jsonWriter.name("longitude").value(longitude);
                        if (!path.isNull(3))
                            jsonWriter.name("altitude").value(path.getDouble(3));
                        if (path.isLast())
                            jsonWriter.name("type").value("end");
                        else if(path.getDouble(1) == DB.Track.PAUSE_LATITUDE)
                            jsonWriter.name("type").value("pause");
                        else if(path.getDouble(1) == DB.Track.RESUME_LATITUDE)
                            jsonWriter.name("type").value("resume");
                        else
                            jsonWriter.name("type").value("gps");
                        jsonWriter.endObject();
                    }
                } else if( path.getDouble(1) == DB.Track.RESUME_LATITUDE ){
                    resume = true;
                } else {
                    // Example: real rows at 100 and 105, a pause at 110, a resume at 115 and a
                    // real last row at 120 give 0 start, 5 gps, 10 pause at the 105 position, then
                    // 20 end. The end check comes before the resume flag, so a pending resume on
                    // the final row is dropped.
                    if (startRecord)
                        startTime = path.getLong(0);
                    jsonWriter.beginObject();
                    jsonWriter.name("timestamp").value(path.getLong(0) - startTime);
                    latitude = path.getDouble(1);
                    longitude = path.getDouble(2);
                    jsonWriter.name("latitude").value(latitude);
                    jsonWriter.name("longitude").value(longitude);
                    if (!path.isNull(3))
                        jsonWriter.name("altitude").value(path.getDouble(3));
                    if (startRecord) {
                        jsonWriter.name("type").value("start");
                        startTime = path.getLong(0);
                        startRecord = false;
                    } else if (path.isLast())
                        jsonWriter.name("type").value("end");
                    else if (path.getDouble(1) == DB.Track.PAUSE_LATITUDE)
                        jsonWriter.name("type").value("pause");
                    else if (resume == true) {
                        jsonWriter.name("type").value("resume");
                        resume = false;
                    } else
                        jsonWriter.name("type").value("gps");
                    jsonWriter.endObject();
                }

            } while (path.moveToNext());
        }else{
            // A track with no history rows still gets an empty path array; only this toast reports
            // it.
            showToast("Error no path" );
        }
        path.close();

    }

    /**
     * Formats epoch milliseconds as weekday, two-digit day, month abbreviation, four-digit year
     * and 24-hour time. It uses the device's default time zone and puts no zone in the text;
     * Locale.US keeps day and month names in English.
     */
    public static String formatTime(long time) {
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US).format(new Date(time));
    }


}
