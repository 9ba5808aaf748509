package com.altaza.ghostracer.wear;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.accounts.Accounts;
import com.altaza.ghostracer.databases.DatabaseToJSON;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.ExecutionException;

public class saveActivity extends AsyncTask<Void, Void, String> {

    /**
     * The context is used for data, database and UI calls until onPostExecute nulls it. Showing
     * the AlertDialog needs a context that can host a window, such as an Activity.
     */
    private Context mContext;
    private String nodeId;
    private String TAG = "SaveLast";

    /**
     * Nothing happens until execute is called; nodeId becomes the authority of the URI that is
     * read.
     */
    public saveActivity(Context context, String nodeId) {
        this.mContext = context;
        this.nodeId = nodeId;
    }

    @Override
    public String doInBackground(Void... params) {
        Uri.Builder uriBuilder = new Uri.Builder();
        Uri uri = uriBuilder.scheme("wear").authority(nodeId).path("/database/history").build();
        Task<DataItem> dataItemTask = Wearable.getDataClient(mContext).getDataItem(uri);
        DataItem dataItem = null;

        try {
            // Tasks.await blocks, which is permitted only because doInBackground runs off the main
            // thread. An ExecutionException or InterruptedException is swallowed and the method
            // still returns "done".
            dataItem = Tasks.await(dataItemTask);

            if (dataItem != null && dataItem.isDataValid()) {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                DataMap dataMap = dataMapItem.getDataMap();
                Asset asset = dataMap.getAsset("key");
                boolean success = true;
                if (asset == null) {
                    success = false;
                }
                String json = Conversions.loadString(mContext, asset);

                TrackingDatabaseHelper dbHelper = TrackingDatabaseHelper.getInstance(mContext);
                // Create new tracks in database and return track id's
                LongSparseArray<Long> trackTimestamps = DatabaseToJSON.JsonToTrackKey(json, dbHelper);
                if (trackTimestamps.size() < 1) {
                    success = false;
                }

                for (int i = 0; i < trackTimestamps.size(); i++) {
                    long timestamp = trackTimestamps.keyAt(i);
                    long trackKey = trackTimestamps.get(timestamp);


                    // Update tracking data for track
                    Asset trackAsset = dataMap.getAsset("track" + timestamp);
                    // A missing track asset marks the transfer as failed, while missing ghost or
                    // lap assets below are skipped without affecting success.
                    if (trackAsset != null) {
                        String jsonTrack = Conversions.loadString(mContext, trackAsset);
                        boolean trackSuccess = DatabaseToJSON.JSONtoTrackingTable(jsonTrack, trackKey, dbHelper);
                        if (!trackSuccess) success = false;
                    } else success = false;

                    // Add ghosts to database
                    Asset ghostAsset = dataMap.getAsset("ghosts" + timestamp);
                    if (ghostAsset != null) {
                        String jsonGhost = Conversions.loadString(mContext, ghostAsset);
                        boolean ghostSuccess = DatabaseToJSON.JsonToGhostsSummary(jsonGhost, trackKey, dbHelper);
                        if (!ghostSuccess) success = false;
                    }

                    // Add lap times to database
                    Asset lapsAsset = dataMap.getAsset("laps" + timestamp);
                    if (lapsAsset != null) {
                        String jsonLaps = Conversions.loadString(mContext, lapsAsset);
                        boolean lapsSuccess = DatabaseToJSON.JsonToLaps(jsonLaps, trackKey, dbHelper);
                        if (!lapsSuccess) success = false;
                    }

                }

                // Notify listeners of the new recording
                Intent intentRefreshView = new Intent("newRecording");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentRefreshView);


                // This is the host of the fetched item's URI, which is the authority built above;
                // the local shadows the field of the same name.
                String nodeId = dataItem.getUri().getHost();

                if (success) {
                    SendClearMessageToWear(nodeId);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "New Recording", Toast.LENGTH_SHORT).show();
                        }
                    });


                    // Request upload
                    for (int i = 0; i < trackTimestamps.size(); i++) {
                        long timestamp = trackTimestamps.keyAt(i);
                        long trackKey = trackTimestamps.get(timestamp);

                        if (timestamp >= 0) Accounts.autoUpload(mContext, trackKey);
                    }
                } else {
                    // Dialogs must be created on the main thread, so the builder runs inside a
                    // Runnable posted to the main looper, and its texts come from string
                    // resources.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                            dialog.setMessage(R.string.error_wear_transfer_message)
                                    .setTitle(R.string.error_wear_transfer_title);
                            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.create().show();
                        }
                    });
                }

            } else {
                // With no valid item nothing is imported or broadcast, and onPostExecute still
                // runs with a null result.
                return null;
            }
        } catch (ExecutionException | InterruptedException e) {
        }

        return "done";
    }

    @Override
    public void onPostExecute(String object) {
        // Nulling the field lets the context be released once the task has finished.
        mContext = null;
    }

    /**
     * This depends on mContext, so it only works before onPostExecute clears it.
     */
    public void SendClearMessageToWear(String nodeID) {
        // Send message to wear to clear the recording data
        Wearable.getMessageClient(mContext).sendMessage(nodeID, "/clear", new byte[0]);
    }

}
