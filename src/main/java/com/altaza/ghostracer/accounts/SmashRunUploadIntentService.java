/*
 * Uploads one recorded run to the Smash Run activities API as a single JSON document. A caller
 * queues the work with startActionUpload, and onHandleIntent checks connectivity before handing
 * off to checkRefreshToken. checkRefreshToken renews the access token when the settings database
 * asks for it, then calls uploadToSmashRun, which posts the track. trackToJson streams the request
 * body straight into the connection, using helpers that each reposition the same track_history
 * cursor themselves, so their results depend only on the rows and startPosition. On success the
 * remote activity id is stored on the track row and a local "newUpload" broadcast is sent.
 */
package com.altaza.ghostracer.accounts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BaseBundle;
import android.util.JsonWriter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.databases.SettingsDBHelper;
import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.database.DB;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.google.gson.JsonElement;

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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class SmashRunUploadIntentService extends UploadIntentService {
    /**
     * Base endpoint; uploadToSmashRun passes it through Accounts.url before opening the
     * connection, so the address actually used comes from that call. It is public and non-final,
     * so other code can reassign it.
     */
    public static String REST_URL = "https://api.smashrun.com/v1/my/activities/";
    private static final String TAG = "SmashRun upload";
    /**
     * Extra keys written by startActionUpload and read back by onHandleIntent; both sides use
     * these constants, so the names only need to stay unique.
     */
    private static final String EXTRA_ROW_ID = "com.altaza.ghostracer.upload.extra.ROWID";
    private static final String EXTRA_ACCESS_TOKEN = "com.altaza.ghostracer.upload.extra.ACCESS_TOKEN";
    private static final String EXTRA_ACCOUNT_ROW_ID = "com.altaza.ghostracer.upload.extra.ACCOUNT_ROW_ID";

    /**
     * Queues an upload of track row rowId for the account stored in settings row account_rowId.
     * The token is used as given unless the settings database reports that it needs renewal.
     */
    public static void startActionUpload(Context context, long account_rowId, String accessToken, long rowId) {
        Intent intent = new Intent(context, SmashRunUploadIntentService.class);
        intent.putExtra(EXTRA_ROW_ID, rowId);
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        intent.putExtra(EXTRA_ACCOUNT_ROW_ID, account_rowId);
        context.startService(intent);
    }


    public SmashRunUploadIntentService() {
        super("SmashRunUploadIntentService", 1);
    }

    /**
     * Reads the three extras written by startActionUpload; a missing long extra reads as 0. When
     * offline, nothing is uploaded and only a toast is shown.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            BaseBundle extras = intent.getExtras();
            long rowID = extras.getLong(EXTRA_ROW_ID);
            String accessToken = extras.getString(EXTRA_ACCESS_TOKEN);
            long account_rowId = extras.getLong(EXTRA_ACCOUNT_ROW_ID);
            if (isOnline()) {
                showNotification();
                showToast("Smash Run " + getString(R.string.upload_started));
                // Argument order is account row first, then track row, matching the
                // checkRefreshToken parameters.
                checkRefreshToken(account_rowId, rowID, accessToken);
            } else {
                showToast("No internet connection");
            }
        }
    }

    private void checkRefreshToken(long rowId, long trackId, String accessToken) {
        SettingsDBHelper db = SettingsDBHelper.getInstance(this);
        // A non-null result is the refresh token and means the stored access token must be renewed
        // first; null means the token passed in is used directly.
        String refreshToken = db.getExpiryTokenNeeded(rowId);
        if (refreshToken != null) {
            Timber.i("new update token needed");
            Call<JsonElement> call = APISmashRun.getClient().refreshToken(APISmashRun.CLIENT_ID, APISmashRun.CLIENT_SECRET, refreshToken, "refresh_token");
            try {
                // execute is synchronous and blocks this thread until the token endpoint replies.
                retrofit2.Response<JsonElement> response = call.execute();
                if (response.isSuccessful()) {
                    String newAccessToken = response.body().getAsJsonObject().get("access_token").getAsString();
                    long expires_in = response.body().getAsJsonObject().get("expires_in").getAsLong();
                    // Expiry is stored as epoch seconds: with the clock at 2,000,000 ms and
                    // expires_in 3600, the stored value is 2000 + 3600 = 5600.
                    long expiry = (System.currentTimeMillis() / 1000) + expires_in;
                    Timber.i("new token received");
                    // The new token is saved before uploading, so later uploads for this account
                    // reuse it instead of refreshing again.
                    db.updateToken(rowId, expiry, newAccessToken);
                    uploadToSmashRun(trackId, newAccessToken);
                } else {
                    showToast(getString(R.string.error) + " access token update failure");
                    Timber.e("access token update failure");
                }
            } catch (IOException ex) {
                showToast(getString(R.string.error) + " access token update failure" + ex.getMessage());
                updateNotification("access token update failure" + ex.getMessage());
            }
        } else {
            Timber.i("upload to smash run, token ok");
            uploadToSmashRun(trackId, accessToken);
        }
    }

    private void uploadToSmashRun(long rowID, String accessToken) {
        // activity type 1 is running
        if (TrackingDatabaseHelper.getInstance(this).getActivityTypeForRow(rowID) != Constants.RUNNING) {
            showToast("Smash run only supports running");
            return;
        }
        HttpURLConnection mRequest = null;
        try {
            URL REST_API = new URL(Accounts.url(REST_URL));
            System.err.println("url: " + REST_API.toString());
            mRequest = (HttpURLConnection) REST_API.openConnection();
            mRequest.getURL().toString();
            mRequest.setDoOutput(true);
            mRequest.setRequestMethod("POST");
            mRequest.setRequestProperty("Content-Type", "application/json");
            mRequest.setRequestProperty("Accept", "application/json");
            mRequest.addRequestProperty("Authorization", "Bearer " + accessToken);
            // trackToJson writes the body as UTF-8 straight into the request stream. The flush
            // pushes the buffered JSON out before getResponseCode completes the request; without
            // it part of the body could stay in the buffer.
            BufferedWriter jsonWriter = new BufferedWriter(new OutputStreamWriter(mRequest.getOutputStream(), StandardCharsets.UTF_8));
            trackToJson(rowID, jsonWriter);
            jsonWriter.flush();
            // getResponseCode finishes sending the request if needed and waits for the reply.
            int status = mRequest.getResponseCode();
            String msg = mRequest.getResponseMessage();
            // Statuses below 400 read the response body; 400 and above only report the status code
            // and message in a toast.
            if (status < HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream is = mRequest.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String strResponse = "";
                String responseLine = "";
                // Lines are joined without separators, which the JSON parsing below tolerates.
                while ((responseLine = br.readLine()) != null) {
                    strResponse += responseLine;
                }

                is.close();
                isr.close();

                status = mRequest.getResponseCode();
                msg = mRequest.getResponseMessage();
                // Only a 2xx status counts as a completed upload; other statuses below 400 end
                // silently.
                if (status >= 200 && status < 300) {
                    TrackingDatabaseHelper trackingDBHelper = TrackingDatabaseHelper.getInstance(this);
                    JSONObject responseJson = new JSONObject(strResponse);
                    if (responseJson.has("activityIds")) {
                        // The first element of activityIds is taken as this activity's Smash Run
                        // id. It is stored on the track row with uploaded flag 1, narrowed to int.
                        long smashRunID = responseJson.getJSONArray("activityIds").getLong(0);
                        trackingDBHelper.updateUploaded(rowID, 1, (int) responseJson.getJSONArray("activityIds").getLong(0));
                        // The "newUpload" broadcast lets receivers registered with
                        // LocalBroadcastManager refresh their view of uploaded tracks.
                        Intent responseIntent = new Intent("newUpload");

                        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
                        bm.sendBroadcast(responseIntent);
                        showToast("Smash Run Upload finished");
                        updateNotification(null);
                    } else {
                        showToast("Smash Run error, " + strResponse);
                        updateNotification("Smash Run error: " + strResponse);
                    }

                }
            } else {
                InputStream es = mRequest.getErrorStream();
                showToast("error status: " + status + " " + msg);
            }
            mRequest.disconnect();
        } catch (Exception ex) {
            ex.getMessage();
            updateNotification("SmashRun" + ex.getMessage());
            if (mRequest != null) {
                mRequest.disconnect();
            }
        }

    }

    /**
     * Writes the whole activity as one JSON object. On IOException the writer may hold a partial
     * object; a toast and a notification report the error.
     */
    private void trackToJson(long rowID, Writer responseWriter) {
        TrackingDatabaseHelper dbHelper = TrackingDatabaseHelper.getInstance(getApplicationContext());

        Cursor summary = dbHelper.getSummary(rowID);
        summary.moveToFirst();
        try {
            JsonWriter jsonWriter = new JsonWriter(responseWriter);
            String selection = "key = ?"; // selection criteria
            String[] selectionArgs = {String.valueOf(rowID)};  // The array of selection criteria
            // This order must match the recordingKeys written below, because each values array is
            // paired with the key at the same index.
            String[] recordingNames = {"distance", "clock", "latitude", "longitude", "elevation", "heartRate", "cadence"};
            // The projection fixes the column indexes every helper uses: 0 timestamp, 1 latitude,
            // 2 longitude, 3 altitude, 4 heart rate, 5 cadence, 6 distance.
            String[] projection = {"timeStamp", "latitude", "longitude", "altitude", "heartRate", "cadence", "distance" }; // The array of columns to return

            SQLiteDatabase trackDb = dbHelper.getReadableDatabase();
            Cursor c = trackDb.query("track_history", projection, selection, selectionArgs, null, null, null);
            c.moveToFirst();
            // The start skips leading pause and resume markers, so startTime is the timestamp of
            // the first real point.
            int startPosition = getStartPosition(c);
            c.moveToPosition(startPosition);
            long startTime = c.getLong(0);
            long endTime = getEndTime(c);
            long pausedTime = getPauseTime(c,startPosition);
            // Example: start 1000, end 4600 and 600 paused give a duration of 3000, in timestamp
            // units (seconds, given the *1000 below).
            long duration = (endTime - startTime) - pausedTime;
            int hr = 0;
            int cadence = 0;
            // Each optional column is reported if at least one row in the track has a non-null
            // value there. A track with no heart-rate readings omits both the key and its values
            // array.
            int[] checkArrays = {4,5 };
            for (int check = 0; check < checkArrays.length; check++) {
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    if (!c.isNull(checkArrays[check])) {
                        if (checkArrays[check] == 4) {
                            hr = 1;
                        }
                        if (checkArrays[check] == 5) {
                            cadence = 1;
                        }
                    }
                }
            }
            c.moveToFirst();
            // The pattern gives local time with milliseconds plus the zone offset; the Date is
            // built from the start timestamp in seconds times 1000.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
            TimeZone defaultZone = TimeZone.getDefault();
            int offset = defaultZone.getRawOffset();
            Date smashRunTime = new Date(startTime * 1000);
            String start = df.format(smashRunTime);
            jsonWriter.beginObject();
            jsonWriter.name("activityType").value("running");
            jsonWriter.name("startDateTimeLocal").value(start);
            // The row id combined with the start string gives the same externalId each time the
            // same track is posted.
            jsonWriter.name("externalId").value(rowID + "-" + start);
            // Summary column 4 is divided by 1000 (5230 becomes 5.23), the same scaling
            // exportArray applies to per-point distance.
            jsonWriter.name("distance").value(summary.getInt(4) / 1000f);
            jsonWriter.name("duration").value(duration);
            jsonWriter.name("pauseIndexes");
            jsonWriter.beginArray();
            writePauseIndexes(jsonWriter, c, startPosition);
            jsonWriter.endArray();

            // Lap columns used: 3 end distance, 4 end time, 5 lap type.
            Cursor lapsCursor = TrackingDatabaseHelper.getInstance(getApplicationContext()).getLaps(rowID);
            boolean generalLaps = false;
            if (lapsCursor.getCount() > 0) {
                while (lapsCursor.moveToNext()) {
                    // lap type 0 is a general lap
                    if (lapsCursor.getInt(5) == 0) {
                        generalLaps = true;
                    }
                }
                // If any lap has type 0, every lap row is written with lapType "general", whatever
                // its own type.
                if (generalLaps) {
                    jsonWriter.name("laps");
                    jsonWriter.beginArray();
                    lapsCursor.moveToPosition(-1);
                    while (lapsCursor.moveToNext()) {
                        jsonWriter.beginObject();
                        jsonWriter.name("lapType").value("general");
                        jsonWriter.name("endDistance").value(lapsCursor.getInt(3));
                        jsonWriter.name("endTime").value(lapsCursor.getInt(4));
                        jsonWriter.endObject();
                    }
                    jsonWriter.endArray();
                }

            }

            lapsCursor.close();

            jsonWriter.name("recordingKeys");
            jsonWriter.beginArray();
            jsonWriter.value("distance");
            jsonWriter.value("clock");
            jsonWriter.value("latitude");
            jsonWriter.value("longitude");
            jsonWriter.value("elevation");
            if (hr == 1)
                jsonWriter.value("heartRate");
            if (cadence == 1)
                jsonWriter.value("cadence");
            jsonWriter.endArray();

            jsonWriter.name("recordingValues");
            jsonWriter.beginArray();
            // Skipping indexes 5 and 6 when their flags are unset keeps the values arrays aligned
            // with recordingKeys.
            for (int column = 0; column < recordingNames.length; column++) {
                if (column == 5 && hr != 1 || column == 6 && cadence != 1)
                    continue;
                jsonWriter.beginArray();
                exportArray(jsonWriter, c, recordingNames[column], startPosition);
                jsonWriter.endArray();
            }
            // c is closed inside the try, while summary is closed after the catch, so summary is
            // released on IOException too.
            c.close();
            jsonWriter.endArray();
            jsonWriter.endObject();
        } catch (IOException ex) {
            ex.getMessage();
            showToast("Exception create track: " + ex.getMessage());
            updateNotification("SmashRun: " + ex.getMessage());
        }
        summary.close();
    }

    /**
     * Writes one column's values for the rows from startPosition on. Whether a row writes a value
     * depends only on the row, never on the column, so every recordingValues array has the same
     * length and index i refers to the same point in each.
     */
    private void exportArray(JsonWriter trackWriter, Cursor c, String column, int startPosition) throws IOException {
        // Starting one row back makes the first moveToNext land on startPosition.
        c.moveToPosition(startPosition -1);
        double previousLatitude = 1000;
        double previousLongitude = 0;
        long lastPausedTime = -1;
        long startTime = 0;
        long pausedTime = 0;
        while (c.moveToNext()) {
            // a latitude of 100 marks a pause, 200 marks a resume
            if (c.getDouble(1) == DB.Track.PAUSE_LATITUDE) {

                if (lastPausedTime == -1) {
                    lastPausedTime = c.getLong(0);
                }
                // A pause row emits a sample once a regular point has set startTime. Latitude and
                // longitude repeat the last real position, while clock, distance, elevation and
                // sensor values come from the pause row itself.
                if (previousLongitude < 1000 && startTime > 0){
                    switch (column) {
                        case "clock":
                            trackWriter.value(c.getLong(0) - startTime);
                            Timber.d("clock %d", c.getLong(0) - startTime);
                            break;
                        case "duration":
                            trackWriter.value(c.getLong(0) - startTime);
                            Timber.d("duration %d", c.getLong(0) - startTime);
                            break;
                        case "distance":
                            trackWriter.value(c.getFloat(6) / 1000);
                            break;
                        case "cadence":
                            // Cadence is halved with integer division, so 171 becomes 85.
                            trackWriter.value(c.getInt(5) / 2);
                            break;
                        case "latitude":
                            trackWriter.value(previousLatitude);
                            break;
                        case "longitude":
                            trackWriter.value(previousLongitude);
                            break;
                        case "elevation":
                            trackWriter.value(c.getFloat(3));
                            break;
                        case "heartRate":
                            trackWriter.value(c.getInt(4));
                            break;
                    }
                }

            } else if (c.getDouble(1) == DB.Track.RESUME_LATITUDE && startTime > 0){
                if (lastPausedTime > 0) {
                    pausedTime = c.getLong(0) - lastPausedTime;
                    lastPausedTime = -1;
                }
            } else {
                // The first regular row fixes the time origin: a row at 1250 with start 1000 gives
                // a clock value of 250.
                if (startTime == 0) {
                    startTime = c.getLong(0);
                }
                switch (column) {
                    case "clock":
                        trackWriter.value(c.getLong(0) - startTime);
                        break;
                    case "duration":
                        trackWriter.value(c.getLong(0) - startTime);
                        break;
                    case "distance":
                        trackWriter.value(c.getFloat(6) / 1000);
                        break;
                    case "cadence":
                        trackWriter.value(c.getInt(5) / 2);
                        break;
                    case "latitude":
                        trackWriter.value(c.getDouble(1));
                        break;
                    case "longitude":
                        trackWriter.value(c.getDouble(2));
                        break;
                    case "elevation":
                        trackWriter.value(c.getFloat(3));
                        break;
                    case "heartRate":
                        trackWriter.value(c.getInt(4));
                        break;
                }
                // Kept so that a following pause row can repeat this position.
                previousLatitude = c.getDouble(1);
                previousLongitude = c.getDouble(2);
            }
        }
    }

    /**
     * Each pause index is the count of non-resume rows from startPosition up to a resume row.
     * Because exportArray writes one value per non-resume row, this equals the index of the next
     * sample. Example: regular, regular, pause, resume, regular writes 3, the index of the sample
     * after the resume.
     */
    private void writePauseIndexes(JsonWriter writer, Cursor c, int startPosition) throws IOException {
        c.moveToPosition(startPosition -1);
        int position = 0;
        while (c.moveToNext()) {
            if (c.getDouble(1) != DB.Track.RESUME_LATITUDE){
                position++;
                continue;
            }
            // A resume row at the cursor's first or last row, or at position 1, writes no index.
            if (!c.isFirst() && !c.isLast() && c.getPosition() != 1) {
                writer.value(position);
            }
        }
    }

    /**
     * Sums the pauses, measuring each from the latest pause row to the row after its resume
     * marker. Example: pause at 500, resume at 520, next point at 530 adds 30.
     */
    private long getPauseTime(Cursor c, int startPosition) {
        c.moveToPosition(startPosition -1);
        long lastPausedTime = 0;
        long pausedTime = 0;
        while (c.moveToNext()) {
            // A pause in the cursor's first row is ignored, and a resume in the last row is
            // ignored because no row follows it.
            if (c.getDouble(1) == DB.Track.PAUSE_LATITUDE && !c.isFirst()) {
                lastPausedTime = c.getLong(0);
            } else if (c.getDouble(1) == DB.Track.RESUME_LATITUDE && !c.isLast() && lastPausedTime > 0){
                // Steps forward to read the following timestamp, then back, so the loop continues
                // from the resume row and skips nothing.
                c.moveToNext();
                pausedTime += (c.getLong(0) - lastPausedTime);
                c.moveToPrevious();
                lastPausedTime = 0;
            }
        }
        return  pausedTime;
    }

    /**
     * Returns 0 if the cursor is empty or every row is a pause or resume marker, so the callers
     * then start from row 0.
     */
    private int getStartPosition(Cursor c) {
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            if (c.getDouble(1) != DB.Track.PAUSE_LATITUDE && c.getDouble(1) != DB.Track.RESUME_LATITUDE) {
                return c.getPosition();
            }
        }
        return 0;
    }

    private long getEndTime(Cursor c) {
        c.moveToLast();
        // moveToLast followed by move(1) places the cursor after the last row, so the first
        // moveToPrevious lands on the last row. Trailing resume markers are skipped, a pause row
        // can serve as the end, and 0 is returned if no row qualifies.
        c.move(1);
        while (c.moveToPrevious()) {
            if (c.getDouble(1) != DB.Track.RESUME_LATITUDE) {
                return c.getLong(0);
            }
        }
        return 0;
    }

}
