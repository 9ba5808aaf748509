/*
 * Uploads one recorded tracking row to Strava from a queued intent, then waits until Strava
 * reports the created activity. onHandleIntent copies the row id, activity type, access token and
 * account id from the extras into instance fields, and refreshToken renews the token first when
 * the settings database asks for it. upload exports the row as TCX or GPX, depending on a
 * preference, and posts it as multipart form data through postMulti. After a 201 response,
 * checkUploadStatus and checkStravaUpload poll the upload id until an activity id appears or the
 * retry limit is reached. Progress and errors are reported through toasts and the notification.
 */
package com.altaza.ghostracer.strava;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.BaseBundle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.accounts.Accounts;
import com.altaza.ghostracer.accounts.StravaAuth;
import com.altaza.ghostracer.accounts.UploadIntentService;
import com.altaza.ghostracer.databases.SettingsDBHelper;
import com.altaza.ghostracer.gpx.GPXStrava;
import com.altaza.ghostracer.gpx.TCX;
import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.strava.Models.UploadResponse;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Uploads a recorded activity to Strava and polls the upload status until
 * the activity has been created.
 */
public class StravaUploadIntentService extends UploadIntentService {
    private static final String TAG = "upload service";
    /**
     * Extra keys written by startActionUpload and read back by onHandleIntent. Both sides must
     * agree on key and type: row and account ids are long, the activity type is int and the token
     * is String.
     */
    private static final String EXTRA_ROW_ID = "com.altaza.ghostracer.strava.extra.ROWID";
    private static final String EXTRA_ACTIVITY_TYPE = "com.altaza.ghostracer.strava.extra.ACTIVITY_TYPE";
    private static final String EXTRA_ACCESS_TOKEN = "com.altaza.ghostracer.strava.extra.ACCESS_TOKEN";
    private static final String EXTRA_ACCOUNT_ROW_ID = "com.altaza.ghostracer.strava.extra.ACCOUNT_ROW";

    /**
     * Id that Strava assigns in the 201 upload response; upload sets it and each status poll in
     * checkStravaUpload reads it.
     */
    private long uploadID;
    private long accountID;
    private long rowId;
    /**
     * Strava activity_type form value, replaced for every intent by getActivityUploadType.
     */
    private String activityUploadType = "ride";
    private String accessToken = "";
    /**
     * Polls so far that found no activity id. onHandleIntent resets it for each intent so a
     * previous upload's count cannot shorten this one's polling.
     */
    private int checkTimes = 0;
    /**
     * checkStravaUpload polls again only while checkTimes < 15, so at most 15 polls run: the 15th
     * empty answer raises the count to 15 and polling stops.
     */
    private final static int maxCheckTimes = 15;


    public StravaUploadIntentService() {
        super("UploadIntentService", 0);
    }

    /**
     * Starts this service to upload the given tracking row to Strava. If
     * the service is already performing a task this action will be queued.
     */
    public static void startActionUpload(Context context, long account, String token, long rowID) {
        // The activity type is looked up here, on the caller's side, and travels in the intent as
        // an int rather than being read again by the service.
        int type = TrackingDatabaseHelper.getInstance(context).getActivityTypeForRow(rowID);
        Intent intent = new Intent(context, StravaUploadIntentService.class);
        intent.putExtra(EXTRA_ROW_ID, rowID);
        intent.putExtra(EXTRA_ACTIVITY_TYPE, type);
        intent.putExtra(EXTRA_ACCESS_TOKEN, token);
        intent.putExtra(EXTRA_ACCOUNT_ROW_ID, account);
        context.startService(intent);
    }

    /**
     * Only Constants.RUNNING maps to "run"; every other stored type is uploaded as "ride".
     */
    private String getActivityUploadType(int type){
        String result = "ride";
        switch (type){
            case Constants.RUNNING:
                result = "run";
                break;
        }
        return result;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Stores this service in the inherited context field, which upload passes to TCX and
            // checkStravaUpload passes to the tracking database helper.
            context = this;
            final BaseBundle extras = intent.getExtras();
            rowId = extras.getLong(EXTRA_ROW_ID);
            activityUploadType = getActivityUploadType(extras.getInt(EXTRA_ACTIVITY_TYPE));
            accessToken = extras.getString(EXTRA_ACCESS_TOKEN);
            accountID = extras.getLong(EXTRA_ACCOUNT_ROW_ID);
            checkTimes = 0;
            // When offline, only a toast is shown: no notification is created and nothing is
            // uploaded.
            if (isOnline()) {
                showNotification();
                showToast("Upload Started");
                // Token refresh, upload and polling all run synchronously on this thread, so
                // onHandleIntent returns only after polling has finished.
                refreshToken();
            } else {
                showToast("No internet connection");
            }
        }
    }

    /**
     * A non-null result from getExpiryTokenNeeded is used as the refresh token for a new access
     * token; null means the token from the intent is still used and the upload starts directly.
     */
    private void refreshToken() {
        SettingsDBHelper settings = SettingsDBHelper.getInstance(this);
        String refreshToken = settings.getExpiryTokenNeeded(accountID);
        String newToken;
        long refreshTime;
        if (refreshToken != null) {
            Timber.i("new update token needed");
            Call<JsonElement> call = APIStrava.getClient().refreshToken(StravaAuth.CLIENT_ID, StravaAuth.CLIENT_SECRET, "refresh_token", refreshToken);
            try {
                // execute blocks this worker thread until the token endpoint answers.
                Response<JsonElement> accessTokenResponse = call.execute();
                if (accessTokenResponse.isSuccessful()) {
                    JsonObject updateKey = accessTokenResponse.body().getAsJsonObject();
                    // Overwriting the field makes the upload and every later status poll use the
                    // renewed token. The new refresh token and expiry are saved before uploading,
                    // so later runs can reuse them.
                    accessToken = updateKey.get("access_token").getAsString();
                    newToken = updateKey.get("refresh_token").getAsString();
                    refreshTime = updateKey.get("expires_at").getAsLong();
                    Timber.i("new token received");
                    settings.updateToken(accountID, refreshTime, accessToken, newToken);
                    upload();
                } else {
                    // When the refresh fails, the upload is not attempted at all.
                    showToast(getString(R.string.error) + " access token update failure");
                    updateNotification(getString(R.string.error) + " access token update failure");
                    Timber.e("access token update failure");
                }
            } catch (IOException e) {
                showToast(getString(R.string.error) + " access token update failure" + e.getMessage());
                updateNotification(getString(R.string.error) + " access token update failure" + e.getMessage());
            }
        } else {
            upload();
        }
    }

    /**
     * Writes the given parts as a multipart/form-data body to the connection.
     *
     * @param conn  The connection to post to.
     * @param parts The parts to include in the request.
     */
    public static void postMulti(HttpURLConnection conn, Part<?>[] parts) throws IOException {
        // The boundary includes the current time. Each part opens with "--boundary" and the body
        // ends with "--boundary--". For the file part this writes Content-Disposition with name
        // "file" and its filename, then the Content-Type line, a blank line, the file bytes and a
        // closing CRLF.
        final String boundary = "*****" + System.currentTimeMillis() + "*****";
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // HttpURLConnection fixes the request headers once the output stream is opened, so the
        // Content-Type must be set before this call.
        final DataOutputStream os = new DataOutputStream(conn.getOutputStream());
        for (final Part<?> part : parts) {
            os.writeBytes("--" + boundary + "\r\n");
            os.writeBytes("Content-Disposition: form-data; name=\"" + part.getName() + "\"");
            if (part.getFilename() != null) {
                os.writeBytes("; filename=\"" + part.getFilename() + "\"");
            }
            os.writeBytes("\r\n");
            if (part.getContentType() != null) {
                os.writeBytes("Content-Type: " + part.getContentType() + "\r\n");
            }
            if (part.getContentTransferEncoding() != null) {
                os.writeBytes("Content-Transfer-Encoding: " + part.getContentTransferEncoding() + "\r\n");
            }
            os.writeBytes("\r\n");
            part.getValue().write(os);
            os.writeBytes("\r\n");
        }

        os.writeBytes("--" + boundary + "--" + "\r\n");
        os.flush();
        // Closing the stream completes the request body; the caller reads the response afterwards.
        os.close();
    }

    /**
     * String part body written with getBytes(), which uses the platform default charset (UTF-8 on
     * Android).
     */
    public static class StringWritable implements Writable {
        final String value;

        public StringWritable(final String value) {
            this.value = value;
        }

        public void write(final OutputStream os) throws IOException {
            os.write(value.getBytes());
        }
    }

    /**
     * Inner non-static class, so each part is tied to a service instance. Filename, content type
     * and transfer encoding are optional: postMulti writes those header lines only when they are
     * non-null.
     */
    public class Part<Value extends Writable> {
        String name;
        String filename = null;
        String contentType = null;
        String contentTransferEncoding = null;
        Value value;

        public Part(final String name, final Value value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setFilename(String s) {
            this.filename = s;
        }

        public String getFilename() {
            return filename;
        }

        public void setContentType(String s) {
            this.contentType = s;
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentTransferEncoding(String s) {
            this.contentTransferEncoding = s;
        }

        public String getContentTransferEncoding() {
            return contentTransferEncoding;
        }

        public Value getValue() {
            return value;
        }
    }

    /**
     * Lets postMulti copy any part body straight into the request stream.
     */
    public interface Writable {
        public void write(OutputStream os) throws IOException;
    }

    /**
     * Returns true only after a 201 response whose JSON parsed. Any status polling has already
     * finished inside this call before it returns.
     */
    private boolean upload() {
        HttpURLConnection connection = null;
        SQLiteDatabase db = TrackingDatabaseHelper.getInstance(this).getReadableDatabase();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored value the default is true, so TCX is uploaded unless the preference is
        // turned off.
        boolean tcxUpload = prefs.getBoolean("pref_strava_tcx_upload", true);
        try {
            StringWriter writer = new StringWriter();
            // The whole export is built in memory before the connection opens, so an export
            // failure sends nothing to Strava.
            if (tcxUpload) {
                new TCX(context, db).export(rowId, writer);
            } else {
                new GPXStrava(db).export(rowId, writer);
            }
            URL url = new URL(Accounts.url("https://www.strava.com/api/v3/uploads"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            final Part<StringWritable> authTokenP = new Part<>("access_token", new StringWritable(accessToken));
            final Part<StringWritable> activityTypeP = new Part<>("activity_type", new StringWritable(activityUploadType));
            // data_type, the file name extension and the exporter chosen above must all agree: tcx
            // when the preference is true, gpx otherwise.
            String data_type = "gpx";
            if (tcxUpload) {
                data_type = "tcx";
            }
            final Part<StringWritable> dataTypeP = new Part<>("data_type", new StringWritable(data_type));
            final Part<StringWritable> file = new Part<>("file", new StringWritable(writer.toString()));
            if (tcxUpload) {
                file.setFilename("Ghostracer.tcx");
            } else {
                file.setFilename("Ghostracer.gpx");
            }
            file.setContentType("application/octet-stream");
            new StringWritable(accessToken);
            // The tracking row id is sent as external_id as a decimal string, for example row 42
            // becomes "42".
            final Part<StringWritable> ext_id = new Part<>("external_id", new StringWritable(Long.toString(rowId)));
            postMulti(connection, new Part[]{authTokenP, activityTypeP, dataTypeP, file, ext_id});

            // Strava servers answer with 201 CREATED on upload success
            int code = connection.getResponseCode();
            String message = connection.getResponseMessage();

            // Strava servers answer with a JSON object
            // on success or failure as well, we need to check
            // for the 'id' key to find the assigned upload id
            JSONObject json;
            String responseContent;
            if (code != HttpURLConnection.HTTP_CREATED) {
                InputStream stream = connection.getErrorStream();
                // The error stream is null when the server sent no body, so only the status code
                // and reason phrase are shown.
                if (stream == null) {
                    connection.disconnect();
                    showToast("error " + code + " " + message);
                    updateNotification("error " + code + " " + message);
                    return false;
                }
                InputStreamReader reader = new InputStreamReader(stream);

                BufferedReader bufReader = new BufferedReader(reader);
                Scanner scanner = new Scanner(bufReader);
                // The "\A" delimiter matches only at the start of the input, so next() returns the
                // entire response as one token.
                responseContent = scanner.useDelimiter("\\A").next();
                json = new JSONObject(responseContent);
                scanner.close();
                connection.disconnect();
                // If the error JSON has no "error" key, get throws a JSONException and the catch
                // block below shows that exception's message instead.
                showToast("error " + json.get("error").toString());
                updateNotification("error " + json.get("error").toString());
                return false;
            } else {
                InputStream stream = connection.getInputStream();
                InputStreamReader reader = new InputStreamReader(stream);
                BufferedReader bufReader = new BufferedReader(reader);
                Scanner scanner = new Scanner(bufReader);
                responseContent = scanner.useDelimiter("\\A").next();
                json = new JSONObject(responseContent);
                scanner.close();
                connection.disconnect();

                // getLong throws a JSONException when "id" is missing, which sends control to the
                // catch block. Polling starts only for a positive id.
                if (json.getLong("id") > 0) {
                    uploadID = json.getLong("id");
                    if (uploadID > 0) {
                        checkUploadStatus();
                    }
                }
                if (json.getString("status") != null) {
                    // The %S format upper-cases the status text in the log.
                    Timber.i("%S", json.getString("status"));
                }
                return true;
            }


        } catch (IOException | JSONException e) {
            e.printStackTrace();
            showToast("error " + e.getMessage());
            updateNotification("Strava: " + e.getMessage());
            if (connection != null) connection.disconnect();
        }
        return false;
    }

    private void checkStravaUpload() {
        // The status check sends the token as a Bearer header, whereas the upload sends it as a
        // form field.
        Call<UploadResponse> call = APIStrava.getClient().checkUpload(Long.toString(uploadID), "Bearer " + accessToken);
        try {
            Response<UploadResponse> uploadResponseResponse = call.execute();
            if (uploadResponseResponse.isSuccessful()) {
                UploadResponse uploadResponse = uploadResponseResponse.body();
                Timber.d("uploadResponse %d", uploadResponse.getActivity_id());
                // A positive activity id means Strava has finished processing the file. It is
                // stored against the row and the completion broadcast follows.
                if (uploadResponse.getActivity_id() > 0) {
                    TrackingDatabaseHelper.getInstance(context).updateUploaded(rowId, 0, uploadResponse.getActivity_id());
                    onUploadComplete(rowId);
                } else {
                    checkTimes++;
                    if (checkTimes < maxCheckTimes) {
                        // Each retry calls back into checkUploadStatus, so the call stack grows by
                        // one wait-and-check level per poll, up to the 15-poll limit.
                        checkUploadStatus();
                    }
                }
            } else {
                // Any non-successful HTTP answer ends polling immediately, with the server's error
                // body shown.
                String error = uploadResponseResponse.errorBody().string();
                showToast("error:" + error);
                updateNotification("Strava: " + error);
            }
        } catch (IOException e) {
            e.printStackTrace();
            showToast("error" + e.getMessage());
            updateNotification("Strava: " + e.getMessage());
        }
    }

    private void checkUploadStatus() {
        // Deadline about two seconds ahead. checkStravaUpload runs right after each wait returns,
        // whether or not the full timeout elapsed. The loop repeats only if the deadline has not
        // passed when that check comes back.
        long futureTime = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < futureTime) {
            synchronized (this) {
                try {
                    // Math.max keeps the timeout at least 1 ms, because wait(0) would block until
                    // notified instead of timing out.
                    wait(Math.max(1, futureTime - System.currentTimeMillis()));
                    checkStravaUpload();
                } catch (Exception e) {
                    updateNotification("Strava: " + e.getMessage());
                    String err = e.getMessage();
                }
            }
        }
    }

    private void onUploadComplete(long rowId) {
        showToast("Upload Complete");
        // Local broadcast "newUpload" carrying the uploaded row id under "segmentID", for
        // receivers within this app.
        Intent intent = new Intent("newUpload");
        intent.putExtra("segmentID", rowId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        updateNotification(null);
    }
}
