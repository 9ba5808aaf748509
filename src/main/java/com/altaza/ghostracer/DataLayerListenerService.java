/*
 * Handles Wear data-layer traffic arriving on the phone: data item changes and messages from the
 * watch. Changed items are routed by path: a history item passes its URI host to saveActivity, and
 * running or cycling setup items store a layout string for that sport. Messages ask the phone to
 * publish ghosts, settings or sensors as data items, to start recording, or to press a media key.
 * Replies go out through the Wearable DataClient and MessageClient, and starting a recording also
 * sends a local "start" broadcast.
 */
package com.altaza.ghostracer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.databases.DatabaseToJSON;
import com.altaza.ghostracer.databases.SettingsDBHelper;
import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.DataTransfer;
import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.components.MediaController;
import com.altaza.ghostracer.shared.ghost.Ghost;
import com.altaza.ghostracer.wear.saveActivity;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class DataLayerListenerService extends WearableListenerService {

    private static final int LOCATION_PERMISSION = 1;

    private static final String TAG = "DataLayerListenerServ";

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d( "DataLayerListenerService create" );
    }


    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Freezing copies each event so the list stays usable after the buffer is released on the
        // next line. Reading events from the buffer itself after release is not valid.
        final List<DataEvent> events = FreezableUtils
                .freezeIterable(dataEvents);

        dataEvents.release();

        for (DataEvent event : events) {
            // Only TYPE_CHANGED events are acted on, so deleted items are ignored.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                Timber.d("DataItem changed: %s", event.getDataItem().getUri());
                Uri uri = event.getDataItem().getUri();
                String path = uri.getPath();
                if ("/database/history".equals(path)) {
                    // In a Wear data item URI the host is the node that put the item, so id is the
                    // writer's node id and not a row id.
                    String id = uri.getHost();

                    new saveActivity(getApplicationContext() , id).execute();

                }else if ("/pref_running_setup".equals(path)) {
                    Timber.i(" running pref setup changed ");

                    // DataMap.getString returns null when "layout" is absent, and that null is
                    // passed on to saveLayout as is.
                    DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

                    DataTransfer.saveLayout(this , dataMap.getString("layout") , Constants.RUNNING);
                }else if ("/pref_cycling_setup".equals(path)) {
                    Timber.i( "cycling pref setup changed ");

                    DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

                    DataTransfer.saveLayout(this , dataMap.getString("layout") , Constants.CYCLING);

                }else if ("/wear_exception".equals(path)){

                }
            }
        }
    }


    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        // Paths are matched exactly. The music paths below have no leading slash, unlike the
        // others, so a sender must use them in exactly that form.
        if (messageEvent.getPath().equals("/ghosts")) {


            {
                JSONArray ghosts = DatabaseToJSON.getJSONArrayGhosts( getApplicationContext());
                JSONArray ghostsManual = DatabaseToJSON.getGhostManualTable(getApplicationContext());

                DataMap dataMapGhost = new DataMap();
                dataMapGhost.putString("main", ghosts.toString());
                dataMapGhost.putString("manual", ghostsManual.toString());
                // The data layer only reports items whose content changed. This seconds timestamp
                // makes each reply differ from the last one, even when both ghost tables are the
                // same.
                dataMapGhost.putLong("time", System.currentTimeMillis() / 1000);


                JSONArray array;
                try {
                    // Each NORMAL or GUIDE ghost gets its effort rows attached as an Asset keyed
                    // by "effort" plus its _id; for example, ghost 7 gives "effort7". A
                    // JSONException ends the loop, so ghosts after it are sent without an asset.
                    for (int i = 0; i < ghosts.length(); i++) {
                        long id = ghosts.getJSONObject(i).getLong("_id");
                        int type = ghosts.getJSONObject(i).getInt("type");
                        if (type == Ghost.NORMAL || type == Ghost.GUIDE) {
                            array = DatabaseToJSON.getJSONArrayEffort(getApplicationContext(), id);

                            dataMapGhost.putAsset("effort" + id, Asset.createFromBytes(array.toString().getBytes()));
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }

                // Every reply uses the one path "/database/ghost", so each request replaces this
                // node's previous ghost item.
                PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/database/ghost");
                dataMapRequest.getDataMap().putAll(dataMapGhost);

                PutDataRequest request = dataMapRequest.asPutDataRequest();
                // Urgent requests are delivered right away instead of waiting for the batched
                // sync.
                request.setUrgent();

                // The client is built on the service's own looper, so its callbacks run there.
                Wearable.WearableOptions wearableOptions = new Wearable.WearableOptions.Builder().setLooper(getLooper()).build();
                DataClient dataClient = Wearable.getDataClient(getApplicationContext() , wearableOptions);
                dataClient.putDataItem(request);

            }
        }else if (messageEvent.getPath().equals("/start")) {
            // A start request is dropped while RecordService.isRunning is true.
            if (!RecordService.isRunning) {
                // Check permission to access fine location if required

                if (ContextCompat.checkSelfPermission( this , Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {

                    MessageClient messageClient = Wearable.getMessageClient(getApplicationContext());
                    messageClient.sendMessage(messageEvent.getSourceNodeId(), "/wear_phone_location_permission", new byte[0]);

                } else {

                    // The record service is started first, and then the local "start" broadcast
                    // tells in-app receivers.
                    Intent intent = new Intent(this, PhoneRecordService.class);
                    startService(intent);

                    intent = new Intent("start");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            }

        }else if (messageEvent.getPath().equals("/update_settings")) {

            updateWearSettings();

        }else if (messageEvent.getPath().equals("/update_sensors")) {

            updateSensors();

        }else if (messageEvent.getPath().equals("music_play_pause")) {
            MediaController.buttonPressed(this , KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);

        }else if (messageEvent.getPath().equals("music_skip")) {
            MediaController.buttonPressed(this , KeyEvent.KEYCODE_MEDIA_NEXT);

        }else if (messageEvent.getPath().equals("music_previous")) {
            MediaController.buttonPressed(this , KeyEvent.KEYCODE_MEDIA_PREVIOUS);

        }else if (messageEvent.getPath().equals("music_vol_up")) {
            MediaController.buttonPressed(this , KeyEvent.KEYCODE_VOLUME_UP);

        }else if (messageEvent.getPath().equals("music_vol_down")) {
            MediaController.buttonPressed(this , KeyEvent.KEYCODE_VOLUME_DOWN);

        }else {
            // Paths not handled above are passed to the base class.
            super.onMessageReceived(messageEvent);
        }
    }

    /**
     * Deletes the "/settings" item and then republishes every request from
     * SettingsActivity.getAllWearSettings as an urgent put. Filter 0 matches the path literally,
     * and a URI with no host matches items from any node. The puts run only in the success
     * callback, so a failed delete means nothing is resent.
     */
    private void updateWearSettings() {
        DataClient dataClient = Wearable.getDataClient(getApplicationContext());

        Uri uri = new Uri.Builder()
                .scheme(PutDataRequest.WEAR_URI_SCHEME)
                .path("/settings")
                .build();

        dataClient.deleteDataItems(uri , 0).addOnSuccessListener(new OnSuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                PutDataMapRequest[] putDataMapRequests = SettingsActivity.getAllWearSettings(getApplicationContext());
                for (PutDataMapRequest putDataMapRequest : putDataMapRequests) {
                    PutDataRequest request = putDataMapRequest.asPutDataRequest();
                    request.setUrgent();
                    DataClient dataClient = Wearable.getDataClient(getApplicationContext());
                    dataClient.putDataItem(request);
                }
            }
        });
    }

    /**
     * Passes the shared SettingsDBHelper instance to SensorsActivity, which rebuilds the sensors
     * data map.
     */
    private void updateSensors() {
        SettingsDBHelper dbHelper = SettingsDBHelper.getInstance(this);

        SensorsActivity.updateSensorsDataMap(getApplicationContext() , dbHelper);
    }
}
