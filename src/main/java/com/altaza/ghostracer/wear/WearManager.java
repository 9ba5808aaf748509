/*
 * Links the phone's recording service to one nearby watch through the Wearable data, message and
 * capability clients. The constructor registers listeners, reads preferences, builds the per-page
 * field layout from a JSON setup string, publishes a notification item and the recording state,
 * and then looks for a nearby node. Messages from the watch choose the page and ambient mode or
 * drive record controls. A Handler timer computes the current page's values and sends them as
 * "/screen" messages. Local segment and lap broadcasts are forwarded, and onDestroy undoes every
 * registration before it nulls recordService.
 */
package com.altaza.ghostracer.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.PhoneRecordService;
import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.State;
import com.altaza.ghostracer.shared.WearConstants;
import com.altaza.ghostracer.shared.Utils.PreferencesUtils;
import com.altaza.ghostracer.shared.database.DB;
import com.altaza.ghostracer.shared.database.GetCursor;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.geographic.PolyUtil;
import com.altaza.ghostracer.shared.geographic.Position;
import com.altaza.ghostracer.shared.ghost.GhostSummary;
import com.altaza.ghostracer.shared.view.BaseDataView;
import com.altaza.ghostracer.shared.view.DataField;
import com.altaza.ghostracer.shared.view.WearViewCreator;
import com.altaza.ghostracer.util.SettingsUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WearManager implements DataClient.OnDataChangedListener, MessageClient.OnMessageReceivedListener, CapabilityClient.OnCapabilityChangedListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The constructor overwrites this from "pref_activity", defaulting to RUNNING. It picks which
     * setup preference createJSON parses.
     */
    private int activity = Constants.CYCLING;
    /**
     * -1 means the watch has not reported a page yet, so isTimerNeeded keeps the timer stopped
     * until a "/page" message sets it.
     */
    private int page = -1;
    private boolean timerRunning = false;
    /**
     * When true, updateScreen refreshes every field and the map; when false, it refreshes only
     * fields whose GetUpdateAmount is 1. Location updates and page changes set it.
     */
    private boolean newLocation = true;
    private long trackId = -1;
    private boolean ambient = false;
    /**
     * Seconds between screen updates while the watch is ambient, read from
     * "pref_wear_ambient_update" (default 1).
     */
    private int ambientUpdate = 1;

    /**
     * Id of the chosen nearby node; while it is null, updateScreen and isTimerNeeded send nothing
     * and start nothing.
     */
    private String wearNode;
    private RecordService recordService;
    /**
     * pages[p] holds the views of page p in display order, flattened from the JSON rows by
     * setUpPages.
     */
    private wView[][] pages;

    private boolean metersUnits;
    private boolean kmUnits;

    /**
     * strings and keys are parallel lists that updateScreen reuses: keys[i] is a field id and
     * strings[i] is its text. Both are cleared on each refresh.
     */
    private final ArrayList<String> strings = new ArrayList<>();
    private final ArrayList<Integer> keys = new ArrayList<>();

    private final Handler timerHandler = new Handler();
    /**
     * Refreshes the screen and reschedules itself. In ambient mode the delay lands on the next
     * multiple of ambientUpdate in recording time, taking getTotalTime as seconds. For example,
     * with ambientUpdate 5 and a total of 12 s: 5000 - (12000 % 5000) = 3000 ms, so the next tick
     * is at 15 s.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if(wearNode != null)
                updateScreen();

            long delay = 1000;
            if(ambient)
                delay = TimeUnit.SECONDS.toMillis(ambientUpdate)
                        - ((recordService.getTotalTime()*1000L) % TimeUnit.SECONDS.toMillis(ambientUpdate));
            timerHandler.postDelayed(this, delay);
        }
    };

    /**
     * Turns a GhostSummary extra into DataMap bytes and sends it to wearNode, using
     * "/ghost_finished" for segment ends and "/lap_finished" for lap ends.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getAction();
            if("endSegment".equals(message)){
                GhostSummary gs = intent.getParcelableExtra("summary");
                DataMap dataMap = gs.ghostSummary(new DataMap());
                Wearable.getMessageClient(context).sendMessage(wearNode, "/ghost_finished", dataMap.toByteArray()).addOnSuccessListener(new OnSuccessListener<Integer>() {
                    @Override
                    public void onSuccess(Integer integer) {

                    }
                });
            }else if ("endLap".equals(message)){
                GhostSummary gs = intent.getParcelableExtra("summary");
                DataMap dataMap = gs.ghostSummary(new DataMap());
                Wearable.getMessageClient(context).sendMessage(wearNode, "/lap_finished", dataMap.toByteArray());
            }
        }
    };

    /**
     * activity must be read before setUpPages, because createJSON selects the setup string by
     * activity. recordService is assigned first because every Wearable client here is obtained
     * through its context.
     */
    public WearManager(PhoneRecordService recordService) {
        this.recordService = recordService;
        Context context = recordService.getContext();
        Timber.d("create");
        Wearable.getDataClient(context).addListener(this);
        Wearable.getMessageClient(context).addListener(this);
        Wearable.getCapabilityClient(context).addListener(this, Uri.parse("wear://"), CapabilityClient.FILTER_REACHABLE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        metersUnits = SettingsUtil.isMetersUnits(prefs);
        kmUnits = SettingsUtil.isKmUnits(prefs);
        activity = prefs.getInt("pref_activity", Constants.RUNNING);
        ambientUpdate = prefs.getInt("pref_wear_ambient_update", 1);
        setUpPages(prefs);
        LocalBroadcastManager.getInstance(recordService.getContext()).registerReceiver((mMessageReceiver), new IntentFilter("endSegment"));
        LocalBroadcastManager.getInstance(recordService.getContext()).registerReceiver((mMessageReceiver), new IntentFilter("endLap"));
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Publishes a "/notification" data item carrying the current time; onDestroy deletes the
        // same path.
        buildWearableOnlyNotification("/notification");
        setState(State.RECORDING);
        // wearNode is only set once this asynchronous lookup succeeds, so screen updates cannot
        // begin before then.
        checkConnected();
    }

    /**
     * Expects {"pages":[...]}, where each entry is either an array of rows or an object with
     * "fields" (the rows) and an optional "show_heartrate_zones". A row is an array of objects
     * with integer "Type" and "Data". Row boundaries are dropped, so a page with rows [[A,B],[C]]
     * becomes [A,B,C]. After a JSONException the loop stops, and the later pages stay null, which
     * updateScreen skips.
     */
    private void setUpPages(SharedPreferences prefs) {
        JSONObject json = createJSON(prefs);
        int p_length =  json.optJSONArray("pages").length();
        pages = new wView[p_length][];
        for(int p = 0;p < p_length;p++){
            try {
                ArrayList<wView> final_arrays = new ArrayList<>();
                Object object_type = json.getJSONArray("pages").get(p);
                Timber.d("create page %d %s", p, object_type);
                JSONArray json_data = null;
                if(object_type instanceof JSONArray){
                    json_data = (JSONArray)object_type;
                }else if(object_type instanceof JSONObject){
                    json_data = ((JSONObject) object_type).getJSONArray("fields");
                    if(((JSONObject) object_type).optBoolean("show_heartrate_zones",false)){
                        // When enabled, the zones background view comes first on the page, ahead
                        // of the configured fields.
                        final_arrays.add(new wView( WearViewCreator.BACKGROUND_ZONES, DataField.HEARTRATE_PERCENT_IN_ZONE));
                    }
                }
                for(int k = 0;k < json_data.length(); k++) {
                    int len = json_data.getJSONArray(k).length();
                    for (int j = 0; j < len; j++) {
                        final_arrays.add(new wView(json_data.getJSONArray(k).getJSONObject(j).getInt("Type"), json_data.getJSONArray(k).getJSONObject(j).getInt("Data")));
                    }
                }
                pages[p] = convertList(final_arrays);
            } catch (JSONException e) {
                Timber.e(e);
                break;
            }
        }
    }

    @Override
    public void onCapabilityChanged(@NonNull CapabilityInfo capabilityInfo) {
        checkConnected();
    }

    /**
     * The last nearby node in the list wins. When the list is not empty but no node is nearby,
     * wearNode keeps its previous value; an empty list clears it. Clearing does not stop the
     * timer, but timerRunnable checks for null before updating.
     */
    private void checkConnected() {
        Timber.i("check nodes");
        Wearable.getNodeClient(recordService.getContext()).getConnectedNodes()
                .addOnSuccessListener(new OnSuccessListener<List<Node>>() {
                    @Override
                    public void onSuccess(List<Node> nodes) {
                        Timber.i("any connected nodes...");
                        if (nodes.size() > 0) {
                            for (Node node : nodes) {
                                if (node.isNearby()) {
                                    Timber.i("node nearby, id = %s", node.getId());
                                    wearNode = node.getId();
                                    isTimerNeeded();
                                }
                            }
                        }else {
                            Timber.i("no nodes nearby");
                            wearNode = null;
                        }
                    }
                });
    }

    /**
     * The timer runs only with a node, a live service that is not paused, and a page reported by
     * the watch; otherwise it is stopped.
     */
    private void isTimerNeeded() {
        if(wearNode != null && recordService != null && !recordService.isPaused() && page > -1){
            startTimer();
        }else{
            stopTimer();
        }
    }

    /**
     * A first start uses the same aligned delay as timerRunnable. If the timer is already running,
     * it is restarted with a fixed interval, 1000 ms or ambientUpdate × 1000 (5000 ms for 5 s),
     * without alignment. This is how "/page" and "/ambient" messages pick up a new mode.
     */
    private void startTimer() {
        if(!timerRunning) {
            timerRunning = true;
            long delay = 1000;
            if(ambient)
                delay = TimeUnit.SECONDS.toMillis(ambientUpdate)
                        - ((recordService.getTotalTime()*1000L) % TimeUnit.SECONDS.toMillis(ambientUpdate));
            timerHandler.postDelayed(timerRunnable, delay);
        }else {
            stopTimer();
            int milliseconds = ambient ? ambientUpdate * 1000 : 1000;
            timerRunning = true;
            timerHandler.postDelayed(timerRunnable, milliseconds);
        }
    }

    /**
     * removeCallbacks drops any pending run, so no tick fires after this until startTimer posts
     * again.
     */
    private void stopTimer() {
        if(timerRunning){
            timerRunning = false;
            timerHandler.removeCallbacks(timerRunnable);
        }

    }

    /**
     * Copies the list into an array of the same size, in the same order.
     */
    public static wView[] convertList(List<wView> from) {
        wView[] to = new wView[from.size()];
        for(int i = 0; i < to.length; i++)
            to[i] = from.get(i);
        return to;
    }

    /**
     * Any activity other than RUNNING reads the cycling setup. Each preference falls back to a
     * string resource, and the method returns null when the string is not valid JSON.
     */
    private JSONObject createJSON(SharedPreferences prefs) {
        String setup = null;
        if(activity == Constants.RUNNING){
            setup = prefs.getString("pref_running_setup",recordService.getContext().getString(R.string.wear_default_running_setup));
        }else{
            setup = prefs.getString("pref_cycling_setup",recordService.getContext().getString(R.string.wear_default_cycling_setup));
        }
        JSONObject json = null;

        try {
            json = new JSONObject(setup);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Rebuilds pages only when the changed setup belongs to the current activity. Other keys,
     * including unit settings, are ignored, so metersUnits and kmUnits keep their constructor
     * values.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals("pref_cycling_setup")){
            if(activity == Constants.CYCLING){
                setUpPages(sharedPreferences);
            }
        }else if(key.equals("pref_running_setup")){
            if(activity == Constants.RUNNING){
                setUpPages(sharedPreferences);
            }
        }
    }

    /**
     * Data item changes from the watch are not acted on.
     */
    @Override
    public void onDataChanged(@NonNull DataEventBuffer dataEventBuffer) {

    }



    /**
     * Captures the recording track id; MAP fields need trackId >= 0 before getRoute can query
     * history.
     */
    public void onStart() {
        setState(State.RECORDING);
        trackId = PreferencesUtils.getRecordingTrackID(recordService.getContext());
        isTimerNeeded();
    }

    public void onPause() {
        setState(State.PAUSED);
        isTimerNeeded();
    }

    public void onResume() {
        setState(State.RECORDING);
        isTimerNeeded();
    }

    /**
     * Only flags the next refresh as a full one; the location itself is read from recordService at
     * refresh time.
     */
    public void onLocationChanged(Location lastLocation) {
        newLocation = true;
    }

    public void onStop() {
        setState(State.STOPPED);
        isTimerNeeded();
    }
    /**
     * Publishes the state as an urgent "/record_status" data item, so the watch sees the latest
     * value even if it connects later.
     */
    public void setState(int state) {
        PutDataMapRequest dataMap = PutDataMapRequest.create("/record_status");
        dataMap.getDataMap().putInt("state", state);
        PutDataRequest request = dataMap.asPutDataRequest();
        request.setUrgent();
        Wearable.getDataClient(recordService.getContext()).putDataItem(request);
    }

    /**
     * The timer is stopped before recordService is nulled, because timerRunnable and updateScreen
     * dereference it.
     */
    public void onDestroy() {
        setState(State.STOPPED);
        stopTimer();
        deleteNotification();
        Wearable.getDataClient(recordService.getContext()).removeListener(this);
        Wearable.getMessageClient(recordService.getContext()).removeListener(this);
        Wearable.getCapabilityClient(recordService.getContext()).removeListener(this);
        LocalBroadcastManager.getInstance(recordService.getContext()).unregisterReceiver(mMessageReceiver);
        PreferenceManager.getDefaultSharedPreferences(recordService.getContext()).unregisterOnSharedPreferenceChangeListener(this);
        recordService = null;
    }

    /**
     * Record-control paths ("save", "resume", "discard", "pause", "lap") act only while
     * RecordService.isRunning, then broadcast a matching local intent. "/page" also reads the
     * watch's activity from the key "/activity" and rebuilds pages when it differs. It clears
     * ambient mode and forces a full refresh.
     */
    @Override
    public void onMessageReceived(@NonNull MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        switch (path){
            case "/page":
                Timber.d("pageChanged");
                if(RecordService.isRunning) {
                    DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());
                    page = dataMap.getInt("page");
                    newLocation = true;
                    int newActivity = dataMap.getInt("/activity");
                    if(newActivity != activity){
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(recordService.getContext());
                        activity = newActivity;
                        setUpPages(prefs);
                    }
                    ambient = false;
                    isTimerNeeded();
                }
                break;
            case "/ambient":
                DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());
                // isTimerNeeded then restarts a running timer with the ambient or normal interval.
                ambient = dataMap.getBoolean("ambient",false);
                isTimerNeeded();
                break;
            case "save":
                if(RecordService.isRunning) {
                    recordService.finishRecording(true);
                    Intent stopIntent = new Intent("stop");
                    LocalBroadcastManager.getInstance(recordService.getContext()).sendBroadcast(stopIntent);
                }
                break;
            case "resume":
                if(RecordService.isRunning) {
                    // resumeRecording is posted to the main looper, so the "resume" broadcast
                    // below can go out before the service has actually resumed.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            recordService.resumeRecording();
                        }
                    });
                    Intent resumeIntent = new Intent("resume");
                    LocalBroadcastManager.getInstance(recordService.getContext()).sendBroadcast(resumeIntent);
                }
                break;
            case "discard":
                if(RecordService.isRunning) {
                    recordService.finishRecording(false);
                    Intent stopIntent = new Intent("stop");
                    LocalBroadcastManager.getInstance(recordService.getContext()).sendBroadcast(stopIntent);
                }
                break;
            case "pause":
                if(RecordService.isRunning) {
                    recordService.pauseRecording();
                    Intent pauseIntent = new Intent("pause");
                    LocalBroadcastManager.getInstance(recordService.getContext()).sendBroadcast(pauseIntent);
                }
                break;
            case "lap":
                if(RecordService.isRunning)
                    recordService.getLapManager().lapButtonPressed(0);
        }
    }

    /**
     * Builds the key/value lists for the current page and sends them in one message. MAP views
     * send their route separately through getRoute. The page check only tests the upper bound; the
     * timer that calls this only runs while page > -1.
     */
    private void updateScreen() {
        Timber.d("updateScreen");

        if(wearNode != null && pages != null){
            if(page <= pages.length-1 && pages[page] != null){
                recordService.getGhostManager().updateCurrentGhost();
                int len = pages[page].length;

                strings.clear();
                keys.clear();

                for(int i = 0; i < len; i++) {
                    // Update all types of data, but only use them if they are suppose to change or has changed
                    Integer dataId = pages[page][i].data;
                    int viewType = pages[page][i].type;
                    switch (viewType) {
                        // Text-style views: a null value from BaseDataView.update is sent as "0",
                        // so the watch always gets text for each key it receives.
                        case WearViewCreator.BACKGROUND_ZONES:
                        case WearViewCreator.DATA_ONLY:
                        case WearViewCreator.TITLE_ABOVE:
                        case WearViewCreator.TITLE_ABOVE_UNITS_SIDE:
                        case WearViewCreator.TITLE_UNITS_SIDES:
                            if(newLocation) {
                                keys.add(dataId);
                                String data = BaseDataView.update(dataId,recordService,kmUnits,metersUnits);
                                if(data == null){
                                    data = "0";
                                }
                                strings.add(data);
                            }else if(BaseDataView.GetUpdateAmount(dataId) == 1) {
                                keys.add(dataId);
                                String data = BaseDataView.update(dataId,recordService,kmUnits,metersUnits);
                                if(data == null){
                                    data = "0";
                                }
                                strings.add(data);
                            }
                            break;
                        case WearViewCreator.DATA_UNITS:
                            if(newLocation) {
                                keys.add(dataId);
                                String data = BaseDataView.update(dataId,recordService,kmUnits,metersUnits);
                                if(data == null){
                                    data = "0";
                                }
                                strings.add(data);
                            }else if(BaseDataView.GetUpdateAmount(dataId) == 1) {
                                keys.add(dataId);
                                String data = BaseDataView.update(dataId,recordService,kmUnits,metersUnits);
                                if(data == null){
                                    data = "0";
                                }
                                strings.add(data);
                            }
                            break;
                        // With at least two locations and a known track id, the whole route is
                        // loaded and sent asynchronously by getRoute. Otherwise only the last
                        // location is sent under LAT_LNG.
                        case WearViewCreator.MAP:
                            if(newLocation) {
                                if(recordService.HasTwoLocations() && trackId >= 0){
                                    getRoute();
                                }else if(recordService.getLastLocation() != null) {
                                    Location location = recordService.getLastLocation();
                                    keys.add(WearConstants.LAT_LNG); strings.add(Conversions.locationToString(location));
                                }
                            }
                            break;
                    }
                }
                // When neither a full refresh nor any per-tick field applies, nothing is sent.
                if(!keys.isEmpty()) {
                    sendPageUpdate(keys,strings);
                }
            }else {
                Timber.d("update error, cannot get page");
            }
        }else {
            Timber.d("update error, page or wear node is null");
        }
    }

    /**
     * Sends the parallel lists together with the page index, so the watch can match the values to
     * the page they were computed for.
     */
    private void sendPageUpdate(ArrayList<Integer> keys,ArrayList<String> strings){

        DataMap dataMap = new DataMap();
        dataMap.putStringArrayList("stringArray", strings);
        dataMap.putInt("page", page);
        dataMap.putIntegerArrayList("keyArray", new ArrayList<>(keys));
        byte[] data = dataMap.toByteArray();
        Wearable.getMessageClient(recordService.getContext()).sendMessage(wearNode,"/screen",data);
    }


    /**
     * Loads every stored point of the current track and sends the last location, the encoded
     * polyline and the end bearing as one "/screen" update. The query text is passed as the task
     * parameter, and results arrive in onPostExecute.
     */
    public void getRoute(){
        String query = "SELECT latitude , longitude FROM track_history WHERE key = " + trackId;

        SQLiteDatabase db = TrackingDatabaseHelper.getInstance(recordService.getContext()).getReadableDatabase();
        String[] params = new String[]{ query };
        class SQLGetPolyline extends GetCursor {

            SQLGetPolyline(SQLiteDatabase db) {
                super(db);
            }

            @Override
            public void onPostExecute(Cursor cursor) {
                if (cursor != null) {
                    // At least two rows are required before a route is built.
                    if(cursor.getCount() > 1) {
                        List<LatLng> polyline = new ArrayList<LatLng>();
                        while (cursor.moveToNext()) {
                            double lat = cursor.getDouble(0);
                            double lon = cursor.getDouble(1);
                            // Pause and resume markers are stored as rows with special latitudes;
                            // they are left out so they do not join the route.
                            if (lat != DB.Track.PAUSE_LATITUDE && lat != DB.Track.RESUME_LATITUDE) {
                                polyline.add(new LatLng(lat, lon));
                            }
                        }
                        ArrayList<String> values = new ArrayList<>();
                        ArrayList<Integer> keys = new ArrayList<>();
                        if(recordService.getLastLocation() != null) {
                            Location location = recordService.getLastLocation();
                            // Here the location is formatted as "lat/lon" directly, rather than
                            // through Conversions.locationToString as in updateScreen.
                            keys.add(WearConstants.LAT_LNG); values.add(location.getLatitude() + "/" + location.getLongitude());
                        }
                        if(polyline.size() > 1) {
                            String encoded = PolyUtil.encode(polyline);
                            keys.add(WearConstants.POLYLINE); values.add(encoded);
                            // The bearing is taken from the second-to-last point to the last one,
                            // giving the direction of travel at the end of the route.
                            float end_bearing = Position.EndBearing(polyline.get(polyline.size() - 1), polyline.get(polyline.size() - 2));
                            keys.add(DataField.BEARING); values.add(Float.toString(end_bearing));
                        }
                        if(!keys.isEmpty()) {
                            sendPageUpdate(keys,values);
                        }
                    }
                    // The cursor is closed whether or not enough rows were found.
                    cursor.close();
                }
            }
        }
        SQLGetPolyline task = new SQLGetPolyline(db);
        task.execute(params);
    }



    /**
     * Removes the item that buildWearableOnlyNotification published, using a "wear" URI on the
     * same "/notification" path.
     */
    private void deleteNotification() {
        String NOTIFICATION_WEAR_PATH = "/notification";
        Uri notificationUri = new Uri.Builder().scheme("wear").path(NOTIFICATION_WEAR_PATH).build();
        Timber.d("Deleting Uri: %s", notificationUri.toString());
        Wearable.getDataClient(recordService.getContext()).deleteDataItems(notificationUri);
    }

    private void buildWearableOnlyNotification(String NOTIFICATION_WEAR_PATH) {
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(NOTIFICATION_WEAR_PATH);
        DataMap dataMap = putDataMapRequest.getDataMap();
        dataMap.putLong("timestamp", System.currentTimeMillis());
        PutDataRequest request = putDataMapRequest.asPutDataRequest();
        request.setUrgent();
        Wearable.getDataClient(recordService.getContext()).putDataItem(request);
    }

    /**
     * One view on a watch page: a WearViewCreator layout type plus the DataField id it shows.
     */
    public class wView {
        public int type;
        public int data;

        public wView(int type, int data) {
            this.type = type;
            this.data = data;
        }
    }
}
