package com.altaza.ghostracer.wear;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.collection.LongSparseArray;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.accounts.Accounts;
import com.altaza.ghostracer.databases.DatabaseToJSON;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

public class WearSaveIntentService extends IntentService {

    private static final String ACTION_SAVE = "com.altaza.ghostracer.wear.action.SAVE";
    private static final String EXTRA_NODE_ID = "com.altaza.ghostracer.wear.extra.NODE";
    private static final String TAG = "WearSaveIService";

    /**
     * The node id becomes the authority of the data item URI read later, so it must name the watch
     * that holds the recording.
     */
    public static void startActionSave(Context context, String nodeId) {
        Intent intent = new Intent(context, WearSaveIntentService.class);
        intent.setAction(ACTION_SAVE);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        context.startService(intent);
    }

    public WearSaveIntentService() {
        super("WearSaveIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A null intent or any other action is ignored without feedback.
            if (ACTION_SAVE.equals(intent.getAction())) {
                final String nodeID = intent.getStringExtra(EXTRA_NODE_ID);
                handleActionSave(nodeID);
            }
        }
    }

    private void handleActionSave(final String nodeId) {

        GoogleApiClient client = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();

        // A blocking connect is allowed here because onHandleIntent runs on the service's worker
        // thread; after 3000 ms without a connection the result reports failure.
        ConnectionResult result = client.blockingConnect(3000, TimeUnit.MILLISECONDS);

        if (!result.isSuccess()) {
            // Toasts have to be shown from the main thread, so the work is posted to a Handler
            // bound to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WearSaveIntentService.this, "Google Api Failed", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // The finally block disconnects the client on every path after a successful connect,
        // including a missing data item or an exception from an import call.
        try {
        if (client.isConnected()) {


            DataApi.DataItemResult dataItemResult;
            Uri.Builder uriBuilder = new Uri.Builder();
            Uri uri = uriBuilder.scheme("wear").authority(nodeId).path("/database/history").build();
            // await() blocks the worker thread until the Data API returns a result.
            dataItemResult = Wearable.DataApi.getDataItem(client, uri).await();
            DataItem dataItem = dataItemResult.getDataItem();
            if (dataItem != null && dataItem.isDataValid()) {

                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                DataMap dataMap = dataMapItem.getDataMap();
                Asset asset = dataMap.getAsset("key");
                // success starts true and is only ever cleared, so one failed step marks the whole
                // transfer as failed.
                boolean success = true;
                if (asset == null) {
                    success = false;
                }
                String json = Conversions.loadString(this, asset);

                TrackingDatabaseHelper dbHelper = TrackingDatabaseHelper.getInstance(this);
                // Create new tracks in database and return track id's
                LongSparseArray<Long> trackTimestamps = DatabaseToJSON.JsonToTrackKey(json, dbHelper);
                // An empty map counts as failure; the loop below then does nothing.
                if (trackTimestamps.size() < 1) {
                    success = false;
                }

                // Keys are recording timestamps from the watch and values are the track keys
                // created on the phone; timestamp 1500, for example, reads the assets "track1500",
                // "ghosts1500" and "laps1500".
                for (int i = 0; i < trackTimestamps.size(); i++) {
                    long timestamp = trackTimestamps.keyAt(i);
                    long trackKey = trackTimestamps.get(timestamp);

                    // Update tracking data for track
                    Asset trackAsset = dataMap.getAsset("track" + timestamp);
                    String jsonTrack = Conversions.loadString(this, trackAsset);
                    boolean trackSuccess = DatabaseToJSON.JSONtoTrackingTable(jsonTrack, trackKey, dbHelper);
                    if (!trackSuccess) success = false;

                    // Add ghosts to database
                    Asset ghostAsset = dataMap.getAsset("ghosts" + timestamp);
                    String jsonGhost = Conversions.loadString(this, ghostAsset);
                    boolean ghostSuccess = DatabaseToJSON.JsonToGhostsSummary(jsonGhost, trackKey, dbHelper);
                    if (!ghostSuccess) success = false;

                    // Add lap times to database
                    Asset lapsAsset = dataMap.getAsset("laps" + timestamp);
                    String jsonLaps = Conversions.loadString(this, lapsAsset);
                    boolean lapsSuccess = DatabaseToJSON.JsonToLaps(jsonLaps, trackKey, dbHelper);
                    if (!lapsSuccess) success = false;

                    // Upload is requested per track as soon as it is written, only for timestamps
                    // of zero or more, and regardless of the overall success flag.
                    if (timestamp >= 0) Accounts.autoUpload(this, trackKey);
                }

                // Notify listeners of the new recording
                Intent intentRefreshView = new Intent("newRecording");
                // The broadcast is sent whether or not the import succeeded, so listeners refresh
                // even after a partial copy.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentRefreshView);

                // The clear message goes out only after full success, so after any failure the
                // watch keeps its recording.
                if (success) {
                    SendClearMessageToWear(nodeId);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(WearSaveIntentService.this, "New Recording", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(WearSaveIntentService.this, "Error, recording not copied", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                //Disconnect from wear Google Api
                client.disconnect();
            }
        }
        } finally {
            client.disconnect();
        }
    }

    /**
     * The "/clear" path alone carries the meaning and the payload is empty; the returned task is
     * not awaited, so this returns before delivery.
     */
    public void SendClearMessageToWear(String nodeID) {
        // Send message to wear to clear the recording data

        Wearable.getMessageClient(this).sendMessage(nodeID, "/clear", new byte[0]);
    }

}
