/*
 * Drives the main screen under Robolectric with the MapLibre map chosen, a stored three-point
 * ghost being raced and a running PhoneRecordService, then reads the GeoJSON sources of the map's
 * style to check the drawn track, the ghost line and the two position symbols. The second test
 * goes through the offline-area screen with premium cached in preferences: the add and download
 * buttons, the name dialog, OfflineService's foreground state while it downloads, the list row and
 * its delete button. Clicks, service callbacks and map callbacks are posted to the main looper, so
 * it is idled after each action before anything is asserted.
 */
package com.altaza.ghostracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.mapbox.Offline;
import com.altaza.ghostracer.shared.mapbox.OfflineHelper;
import com.altaza.ghostracer.shared.mapbox.OfflineService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * MapLibre maps: the Map tab with the MapLibre setting draws the recording's track and the
 * stored ghosts' tracks, with the racer's and a raced ghost's positions; offline maps: a
 * premium user picks an area and names it, OfflineService downloads it, the list shows it, and
 * delete removes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.altaza.ghostracer")
public class MapLibreTest {

    @Test
    public void mapTabDrawsTheRecordedTrackAndTheGhostsTrack() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // This is the map choice the Map tab reads; the test later expects a MapBoxFragment among
        // the activity's fragments.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_map_view_map", 1).commit();
        ContentValues ghost = new ContentValues();
        ghost.put("name", "Hill");
        ghost.put("type", 0);
        // The ghost covers 5000 m in 1500 s.
        ghost.put("distance", 5000);
        ghost.put("time", 1500);
        ghost.put("downloaded", 1);
        ghost.put("enabled", 1);
        SQLiteDatabase ghosts = GhostsDatabaseHelper.getInstance(app).getWritableDatabase();
        // insertOrThrow makes a failed insert fail the test at once; the new row id keys the
        // ghost's points.
        long ghostId = ghosts.insertOrThrow("main", null, ghost);
        for (int i = 0; i < 3; i++) {
            // Three points at 0, 750 and 1500 s, at latitudes 51.5, 51.5225 and 51.545 on one
            // meridian: each 0.0225° step is about 2502 m at 111195 m per degree, which matches
            // the 2500 m distance steps.
            ghosts.execSQL("INSERT INTO points (key, time, latitude, longitude, distance, velocity, altitude) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{ghostId, 750 * i, 51.5 + 0.0225 * i, -0.1, 2500 * i, 3.33, 20});
        }
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        // Without an enabled GPS provider the service would have no fixes to record.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The controller is only created once the start click has queued its start intent.
        ServiceController<PhoneRecordService> service = RecordTabTest.bindableService(app);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // Robolectric records the started service instead of running it; the next call takes that
        // intent and runs create and onStartCommand by hand.
        activity.findViewById(R.id.start).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The ghost id goes in as an int extra; this screen's start click begins racing the stored
        // ghost, which the single ghost symbol checked below relies on.
        Robolectric.buildActivity(GhostDetailActivity.class, new Intent().putExtra("GHOST", (int) ghostId)).setup().get()
                .findViewById(R.id.start).performClick();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        RecordTabTest.run200m(lm);

        // If no MapBoxFragment is attached, map stays null and the next lines fail with a
        // NullPointerException.
        MapBoxFragment map = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MapBoxFragment) map = (MapBoxFragment) f;
        }
        // A one-slot array lets the lambda hand the map out, as a captured local must stay
        // effectively final.
        MapLibreMap[] shown = new MapLibreMap[1];
        ((MapView) map.requireView().findViewById(R.id.mapview)).getMapAsync(m -> shown[0] = m);
        // getMapAsync delivers its callback through the looper, so shown[0] is only set after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        // querySourceFeatures(null) applies no filter and returns every feature of the source.
        List<Feature> track = ((GeoJsonSource) shown[0].getStyle().getSource("track-source-id")).querySourceFeatures(null);
        // The recorded run is expected to yield an 11-point track line.
        assertEquals(11, ((LineString) track.get(0).geometry()).coordinates().size());
        List<Feature> ghostLines = ((GeoJsonSource) shown[0].getStyle().getSource("ghost-source-id")).querySourceFeatures(null);
        assertEquals(1, ghostLines.size());
        // One line for the ghost, with one coordinate for each of its three stored points.
        assertEquals(3, ((LineString) ghostLines.get(0).geometry()).coordinates().size());
        Point racer = (Point) ((GeoJsonSource) shown[0].getStyle().getSource("location-symbol-source-id")).querySourceFeatures(null).get(0).geometry();
        // 200 m north at 111195 m per degree is about 0.0017986°; the 1e-6 tolerance is roughly
        // 0.11 m.
        assertEquals(51.5 + 200 / 111_195.0, racer.latitude(), 1e-6);
        List<Feature> racing = ((GeoJsonSource) shown[0].getStyle().getSource("ghost-symbol-source-id")).querySourceFeatures(null);
        assertEquals(1, racing.size());
        main.pause(); // its broadcast receivers must not outlive the test
        // Destroying the service ends its recording so it does not keep running into later tests.
        service.destroy();
    }

    @Test
    public void offlineAreaIsDownloadedListedAndDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        // A timestamp taken now lies well inside the 24-hour window PremiumTest checks, so the
        // offline screen treats the user as premium.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_pro", true)
                .putLong("key_pro_time_stamp", System.currentTimeMillis() / 1000).commit();
        ServiceController<OfflineService> service = Robolectric.buildService(OfflineService.class).create();
        // Any bindService for OfflineService now connects to this very instance, so its foreground
        // state can be read below.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OfflineService.class), service.get().onBind(null));
        MapBoxOfflineActivity activity = Robolectric.buildActivity(MapBoxOfflineActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Adding shows the movable rectangle that marks the area to download.
        activity.findViewById(R.id.imageButtonAdd).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.moveableRectangle).getVisibility());
        activity.findViewById(R.id.buttonDownload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog name = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) name.findViewById(android.R.id.custom)).getChildAt(0)).setText("Home");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Offline.DOWNLOADING, activity.items.valueAt(0).getState());
        // The service stays in the foreground while a download runs.
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        // One second of looper time is enough for the download to reach the complete state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Offline.COMPLETE, activity.items.valueAt(0).getState());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals("Home", activity.items.valueAt(0).getName());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Position 1 holds the region; the adapter carries one row more than items, which is why
        // its count is still 1 once the region is gone.
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Home", ((TextView) row.findViewById(R.id.text_title)).getText().toString());

        row.findViewById(R.id.imageDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.items.size());
        assertEquals(1, list.getAdapter().getItemCount());

        // Once the service is gone, a download that starts elsewhere reaches the shared helper alone.
        service.destroy();
        // LatLngBounds.from takes north, east, south and west, so this is 51.5 to 51.6 N by 0.1 W
        // to 0, at zoom 0 to 1 with pixel ratio 1.
        OfflineHelper.getInstance(app).startDownload(new OfflineTilePyramidRegionDefinition(
                "asset://style.json", LatLngBounds.from(51.6, 0, 51.5, -0.1), 0, 1, 1f), new byte[0]);
        // The test passes only if the progress callbacks run without throwing while no service is
        // bound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void unpaid() {
        // The static flag outlives the test, so it is reset for whatever runs next.
        PremiumActivity.isPremium = false;
    }
}
