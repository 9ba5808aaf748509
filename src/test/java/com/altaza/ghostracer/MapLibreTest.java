package com.altaza.ghostracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * MapLibre maps: the Map tab (J03) with the MapLibre setting draws the recording's track and the
 * stored ghosts' tracks, with the racer's and a raced ghost's positions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.altaza.ghostracer")
public class MapLibreTest {

    @Test
    public void mapTabDrawsTheRecordedTrackAndTheGhostsTrack() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_map_view_map", 1).commit();
        ContentValues ghost = new ContentValues();
        ghost.put("name", "Hill");
        ghost.put("type", 0);
        ghost.put("distance", 5000);
        ghost.put("time", 1500);
        ghost.put("downloaded", 1);
        ghost.put("enabled", 1);
        long ghostId = GhostsDatabaseHelper.getInstance(app).getWritableDatabase().insertOrThrow("main", null, ghost);
        for (int i = 0; i < 3; i++) {
            GhostsDatabaseHelper.getInstance(app).getWritableDatabase().execSQL("INSERT INTO points (key, time, latitude, longitude, distance, velocity, altitude) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{ghostId, 750 * i, 51.5 + 0.0225 * i, -0.1, 2500 * i, 3.33, 20});
        }
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        ServiceController<PhoneRecordService> service = Robolectric.buildService(PhoneRecordService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PhoneRecordService.class),
                new ComponentName(app, PhoneRecordService.class), service.get().onBind(null));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.start).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Robolectric.buildActivity(GhostDetailActivity.class, new Intent().putExtra("GHOST", (int) ghostId)).setup().get()
                .findViewById(R.id.start).performClick();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        RecordTabTest.run200m(lm);

        MapBoxFragment map = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MapBoxFragment) map = (MapBoxFragment) f;
        }
        MapLibreMap[] shown = new MapLibreMap[1];
        ((MapView) map.requireView().findViewById(R.id.mapview)).getMapAsync(m -> shown[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        List<Feature> track = ((GeoJsonSource) shown[0].getStyle().getSource("track-source-id")).querySourceFeatures(null);
        assertEquals(11, ((LineString) track.get(0).geometry()).coordinates().size());
        List<Feature> ghosts = ((GeoJsonSource) shown[0].getStyle().getSource("ghost-source-id")).querySourceFeatures(null);
        assertEquals(1, ghosts.size());
        assertEquals(3, ((LineString) ghosts.get(0).geometry()).coordinates().size());
        Point racer = (Point) ((GeoJsonSource) shown[0].getStyle().getSource("location-symbol-source-id")).querySourceFeatures(null).get(0).geometry();
        assertEquals(51.5 + 200 / 111_195.0, racer.latitude(), 1e-6);
        List<Feature> racing = ((GeoJsonSource) shown[0].getStyle().getSource("ghost-symbol-source-id")).querySourceFeatures(null);
        assertEquals(1, racing.size());
        service.destroy();
    }
}
