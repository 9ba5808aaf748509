/*
 * Tests the phone's side of the watch link under Robolectric. setUp registers a package under the
 * Play services name as installed and creates DataLayerListenerService. It also makes bindService
 * to that service return the service's own binder. WatchNode acts as the watch: sendMessage and
 * putDataItem send to the phone, while dataMap and messages return what the phone put or sent
 * back. delivered() idles the main looper first and the listener's looper second, so work handed
 * from one to the other is drained before any assertion.
 */
package com.altaza.ghostracer.wear;

import static com.altaza.ghostracer.RecordTabTest.bindableService;
import static com.altaza.ghostracer.RecordTabTest.run200m;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.altaza.ghostracer.DataLayerListenerService;
import com.altaza.ghostracer.PhoneRecordService;
import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.view.DataField;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.WatchNode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * The phone and a Wear OS watch over the Data Layer, with the stand-in host and its
 * watch node (WatchNode); the host's package is installed and binds the app's listener service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.altaza.ghostracer") // its clock reads are the looper's clock
public class WatchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new listener service is created in setUp for each test and destroyed in tearDown.
     */
    private ServiceController<DataLayerListenerService> listener;

    @Before
    public void setUp() {
        // A PackageInfo with only its package name set is enough for the package manager to list
        // that package as installed.
        PackageInfo host = new PackageInfo();
        host.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(host);
        listener = Robolectric.buildService(DataLayerListenerService.class).create();
        // Any bindService to this component receives the binder from the listener's onBind, called
        // here with a null intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataLayerListenerService.class),
                listener.get().onBind(null));
    }

    @After
    public void tearDown() {
        listener.destroy();
    }

    /** The watch's message or item reaches the listener service, which has handled it on return. */
    private void delivered() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(listener.get().getLooper()).idle();
    }

    @Test
    public void startFromTheWatchAndTheRecordingsValuesReachIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // commit() writes at once, so the value is stored before the recording service reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_activity", 1).commit();
        LocationManager lm = app.getSystemService(LocationManager.class);
        // The GPS provider must be enabled for run200m's locations to reach the recording.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The controller is created only at the start command below, with the intent that the
        // listener itself started.
        ServiceController<PhoneRecordService> service = bindableService(app);

        WatchNode.sendMessage(app, "/start", new byte[0]);
        delivered();
        // The first started service is the listener, started by the bind. Taking it off the queue
        // leaves the recording service as the next one.
        assertEquals(DataLayerListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName()); // bound by the host
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PhoneRecordService.class.getName(), started.getComponent().getClassName());
        // withIntent(started) hands the service the exact intent the listener built from the
        // "/start" message.
        service.withIntent(started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The phone publishes the recording state under "/record_status": 1 once started, and 0
        // after destroy below.
        assertEquals(1, WatchNode.dataMap("/record_status").getInt("state"));

        DataMap page = new DataMap();
        page.putInt("page", 0);
        page.putInt("/activity", 1);
        // The page request travels as a serialized DataMap holding the page number and an
        // "/activity" value.
        WatchNode.sendMessage(app, "/page", page.toByteArray());
        shadowOf(Looper.getMainLooper()).idle();
        run200m(lm);
        // The screen is sent on the next periodic update, which comes one second of looper time
        // later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the next update

        // Only the newest "/screen" message reflects the whole 200 m.
        List<byte[]> screens = WatchNode.messages("/screen");
        DataMap screen = DataMap.fromByteArray(screens.get(screens.size() - 1));
        // keyArray and stringArray are parallel. The position of key 1 in keyArray selects its
        // shown string, and 200 m shows as 0.20.
        int distance = screen.getIntegerArrayList("keyArray").indexOf(1);
        assertEquals("0.20", screen.getStringArrayList("stringArray").get(distance));
        service.destroy();
        assertEquals(0, WatchNode.dataMap("/record_status").getInt("state"));
    }

    @Test
    public void aRecordingMadeOnTheWatchIsSavedAsATrack() throws Exception {
        PutDataMapRequest history = PutDataMapRequest.create("/database/history");
        history.getDataMap().putAsset("key", Asset.createFromBytes(
                "[{_id:7,name:'Watch run',date:1700000000,distance:40,time:8,activity:1}]".getBytes()));
        history.getDataMap().putAsset("track7", Asset.createFromBytes(("[{type:timeStamp,data:[0,4,8]},"
                + "{type:latitude,data:[51.5,51.5002,51.5004]},{type:longitude,data:[-0.12,-0.12,-0.12]},"
                + "{type:distance,data:[0,20,40]},{type:altitude,data:[20,20,20]},{type:speed,data:[5,5,5]},"
                + "{type:heartRate,data:[140,0]}]").getBytes())); // no heart rate after the first point
        // The watch puts the history as a data item, and the listener receives it through the
        // host.
        WatchNode.putDataItem(app, history.asPutDataRequest());
        delivered();
        // The track is saved off the loopers, so this polls up to 100 times, 20 ms apart, idling
        // the main looper each time, until the phone sends "/clear".
        for (int i = 0; i < 100 && WatchNode.messages("/clear").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // Exactly one "/clear" means the history was taken in a single pass.
        assertEquals(1, WatchNode.messages("/clear").size());
        TrackingDatabaseHelper tracks = TrackingDatabaseHelper.getInstance(app);
        long id;
        try (Cursor c = tracks.getHistory()) {
            assertTrue(c.moveToFirst());
            assertEquals("Watch run", c.getString(c.getColumnIndexOrThrow("name")));
            // The distance comes from the history row (40), not from the track's points.
            assertEquals(40, c.getInt(c.getColumnIndexOrThrow("distance")));
            id = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        try (Cursor points = tracks.getTrackingRows(id)) {
            // All three timestamps become rows, even though the heart-rate array has only two
            // entries.
            assertEquals(3, points.getCount());
            int heartRate = points.getColumnIndexOrThrow("heartRate");
            points.moveToFirst();
            assertEquals(140, points.getInt(heartRate));
            while (points.moveToNext()) {
                // Both the 0 at the second point and the missing entry at the third must be stored
                // as null.
                assertTrue("heart rate " + points.getInt(heartRate), points.isNull(heartRate));
            }
        }
    }

    @Test
    public void aPageEditedOnTheScreenIsSavedAndPutToTheWatch() throws Exception {
        WearPageSettingsActivity activity = Robolectric.buildActivity(WearPageSettingsActivity.class).setup().get();
        ViewGroup table = activity.findViewById(R.id.tableLayout);
        ((ViewGroup) table.getChildAt(1)).getChildAt(0).performClick(); // the distance field
        shadowOf(Looper.getMainLooper()).idle();
        // The item position is the index of key 2 among DATA_FIELDS keys.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(DataField.DATA_FIELDS.indexOfKey(2)); // speed
        activity.findViewById(R.id.bt_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String saved = PreferenceManager.getDefaultSharedPreferences(app).getString("pref_running_setup", null);
        // Table row 1, cell 0 maps to pages[0].fields[1][0], whose "Data" holds the chosen field's
        // key.
        assertEquals(2, new JSONObject(saved).getJSONArray("pages").getJSONObject(0).getJSONArray("fields")
                .getJSONArray(1).getJSONObject(0).getInt("Data"));
        // The phone puts the same JSON string to the watch under the "layout" key of
        // "/pref_running_setup".
        assertEquals(saved, WatchNode.dataMap("/pref_running_setup").getString("layout"));
    }
}
