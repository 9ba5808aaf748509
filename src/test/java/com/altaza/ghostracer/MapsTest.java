/*
 * Runs the main screen's Google Maps tab under Robolectric: setUp clears three database singletons
 * and enables location, and the @After takes the activity through pause, stop and destroy.
 * idleUntil polls the main looper with short real sleeps, which lets work finish that runs off the
 * main thread, such as HTTP calls, while line and marker pick shapes out of the map by point count
 * or by latitude. The first test records a 200 m run while racing a stored ghost, then checks the
 * track and ghost polylines, both markers and how the map follows preference changes. The second
 * links an expired Strava account against a local server, waits for its token refresh, then runs
 * the map search and checks which segments are drawn.
 */
package com.altaza.ghostracer;

import static com.altaza.ghostracer.RecordTabTest.bindableService;
import static com.altaza.ghostracer.RecordTabTest.run200m;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.altaza.ghostracer.accounts.Accounts;
import com.altaza.ghostracer.databases.SettingsDBHelper;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.view.BaseDataView;
import com.altaza.ghostracer.shared.view.DataField;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import standins.StravaServer;
import standins.UploadSitesServer;

/**
 * The Map tab's Google map draws the recording's track, the ghosts' routes and the raced ghost's marker, and its
 * search the Strava segments in view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.altaza.ghostracer") // its clock reads are the looper's clock
public class MapsTest {

    private static void idleUntil(BooleanSupplier done) {
        // At most 200 rounds of idling plus 20 ms sleeps, about 4 s of real time; an interrupted
        // sleep just moves on to the next round.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        // The condition is checked once more so that a timeout fails the test here rather than in
        // a later, less clear assertion.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Point count stands in for identity here: the track has 11 points and the ghost route 3; null
     * when no visible line matches.
     */
    private static Polyline line(GoogleMap map, int points) {
        for (Polyline p : map.getPolylines()) {
            if (p.isVisible() && p.getPoints().size() == points) return p;
        }
        return null;
    }

    private static boolean marker(GoogleMap map, double latitude) {
        for (Marker m : map.getMarkers()) {
            // A tolerance of 0.00005° is about 5.6 m of latitude.
            if (m.isVisible() && Math.abs(m.getPosition().latitude - latitude) < 0.00005) return true;
        }
        return false;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = app.getSystemService(LocationManager.class);
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // The field is reached by reflection through its name, sInstance, so renaming it in a
        // helper breaks this reset.
        for (Class<?> helper : new Class<?>[]{TrackingDatabaseHelper.class, SettingsDBHelper.class, GhostsDatabaseHelper.class}) {
            // Process-wide singletons; each test's application gets its own.
            ReflectionHelpers.setStaticField(helper, "sInstance", null);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Its broadcast receivers would outlive the test. */
    @After
    public void closeMainScreen() {
        // main stays null when a test fails before the activity is built.
        if (main != null) main.pause().stop().destroy();
    }

    /** The Map tab of the main screen and the map its fragment draws on. */
    private static GoogleMap mapTab(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Idling after the page change lets the tab's fragment create its views before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap[] map = new GoogleMap[1];
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Here the map view's id is mapView; a null result means no GoogleMapsFragment was
            // attached.
            if (f instanceof GoogleMapsFragment) ((MapView) f.requireView().findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void mapTabDrawsTheRecordedTrackAndTheGhost() {
        SQLiteDatabase ghosts = GhostsDatabaseHelper.getInstance(app).getWritableDatabase();
        ContentValues ghost = new ContentValues();
        ghost.put("name", "Hill");
        ghost.put("type", 0);
        // The ghost covers 400 m in 160 s, 2.5 m/s.
        ghost.put("distance", 400);
        ghost.put("time", 160);
        ghost.put("downloaded", 1);
        ghost.put("enabled", 1);
        // The start line at 51.5001 lies about 11 m north of the racer's first fix at 51.5.
        ghost.put("start_lat", 51.5001);
        ghost.put("start_lng", -0.12);
        ghost.put("end_lat", 51.5037);
        ghost.put("end_lng", -0.12);
        long ghostId = ghosts.insertOrThrow("main", null, ghost);
        for (int i = 0; i < 3; i++) {
            // Points at 0, 80 and 160 s at latitudes 51.5001, 51.5019 and 51.5037: each 0.0018°
            // step is about 200 m, matching the distance column.
            ghosts.execSQL("INSERT INTO points (key, time, latitude, longitude, distance, velocity, altitude) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{ghostId, 80 * i, 51.5001 + 0.0018 * i, -0.12, 200 * i, 2.5, 20});
        }

        ServiceController<PhoneRecordService> service = bindableService(app);
        MainActivity activity = (main = Robolectric.buildActivity(MainActivity.class).setup()).get();
        activity.findViewById(R.id.start).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The map is fetched before the run, so the drawing is followed as fixes arrive.
        GoogleMap map = mapTab(activity);
        run200m(lm);

        // The track and the ghost route may be drawn after the fixes, so this waits for both
        // lines.
        idleUntil(() -> line(map, 11) != null && line(map, 3) != null);
        // The track colour is the saved pref_map_path_colour, or custom_theme_red when none is
        // saved.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_map_path_colour", activity.getColor(R.color.custom_theme_red)),
                line(map, 11).getColor());
        assertEquals(51.5, line(map, 11).getPoints().get(0).latitude, 1e-6);
        assertEquals(51.5037, line(map, 3).getPoints().get(2).latitude, 1e-6);
        // The racer crossed the ghost's start line about 11 m in; the ghost runs at half its pace since.
        assertTrue(marker(map, 51.5 + 200 / 111_195.0));
        // (40 − 2.2) / 80 of the first 0.0018° leg is 0.00085°, so the ghost marker is expected
        // about 94.6 m past its start line.
        assertTrue(marker(map, 51.5001 + 0.0018 * (40 - 2.2) / 80));

        // Settings changed while the map shows: the map type, then the units of its data panels.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_map_type", "2").commit();
        // The new map type is applied while the tab is showing, with no restart of the screen.
        assertEquals(2, map.getMapType());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_units", "mph").commit();
        View panel = activity.findViewById(R.id.data0);
        String units = ((TextView) panel.findViewById(R.id.unitsView)).getText().toString();
        // The panel's unit text must match what BaseDataView gives for split speed with these
        // flags after the switch to mph.
        assertEquals(BaseDataView.setUnitText(DataField.SPLITSPEED, false, true), units);
        // The value field must not show the unit string.
        assertNotEquals(units, ((TextView) panel.findViewById(R.id.dataView)).getText().toString());
        service.destroy();
    }

    @Test
    public void searchDrawsTheStravaSegmentsInView() throws Exception {
        UploadSitesServer server = new UploadSitesServer();
        // Pointing Accounts.SERVER at the local server sends the app's account requests there.
        Accounts.SERVER = server.url();
        try {
            // A linked account whose token has expired (the app's clock is the looper's, near 0): the main screen
            // refreshes it at its start.
            SettingsDBHelper.getInstance(app).addAccountStrava(Accounts.Strava.name, "expired", false, true,
                    StravaServer.ATHLETE, "refresh-1", -1);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(51.5);
            here.setLongitude(-0.1);
            // The last known fix at 51.5, -0.1 gives the map the area it searches.
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
            MainActivity activity = (main = Robolectric.buildActivity(MainActivity.class).setup()).get();
            // The refresh runs off the main thread, so the looper is polled until the refreshed
            // token has been saved.
            idleUntil(() -> "strava-token-1".equals(Accounts.getAccessToken(app, Accounts.Strava.site_code)));
            GoogleMap map = mapTab(activity);

            activity.findViewById(R.id.map_search).performClick();
            // Segment 1001 of the stand-in's data file starts here; 1002 lies 1.5 km away, out of view.
            idleUntil(() -> map.getMarkers().stream().anyMatch(m -> "River bank sprint".equals(m.getTitle())));
            // A segment out of view must get no marker.
            assertTrue(map.getMarkers().stream().noneMatch(m -> "Hill climb".equals(m.getTitle())));
            // The segment in view is drawn as a two-point line ending near 51.502.
            assertTrue(map.getPolylines().stream().anyMatch(p -> p.getPoints().size() == 2
                    && Math.abs(p.getPoints().get(1).latitude - 51.502) < 1e-5));
        } finally {
            // Resetting the static SERVER and stopping the server in finally keeps a failed test
            // from leaving later tests pointed at a dead server.
            Accounts.SERVER = null;
            server.stop();
        }
    }
}
