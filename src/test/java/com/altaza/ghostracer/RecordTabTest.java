/*
 * Runs one recording from Start to the history list in Robolectric, with the main looper's clock
 * standing in for real time. The test grants location, enables the GPS provider and registers
 * PhoneRecordService's binder before MainActivity is set up, because Start binds at once. Once
 * Start is clicked, it creates and starts the service itself from the intent Start sent. Fixes
 * from run200m and idleFor calls move the recording forward. Pause, Resume and the Stop dialog
 * follow. The saved row is then read straight from TrackingDatabaseHelper and compared with the
 * first row HistoryActivity lists.
 */
package com.altaza.ghostracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.view.DataField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The Record tab's Start starts and binds PhoneRecordService, GPS fixes come through the
 * LocationManager, the tab's Pause/Resume stop the clock, Stop and Save stores the track and opens the history, which lists it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.altaza.ghostracer") // its clock reads are the looper's clock
public class RecordTabTest {

    /** A fix that many metres north of the start, as the GPS provider gives it. */
    static Location fix(double northM) {
        // Wall time comes from System.currentTimeMillis and elapsed time from SystemClock, which
        // here follows the looper clock, so fixes idled 4 s apart are also 4 s apart to the app.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // A degree of latitude is about 111 195 m, so 20 m north adds about 0.00018 degrees;
        // longitude stays fixed, so each step is pure north-south distance.
        l.setLatitude(51.5 + northM / 111_195.0);
        l.setLongitude(-0.12);
        l.setAccuracy(5);
        // A speed of 5 m/s agrees with run200m's 20 m every 4 s.
        l.setSpeed(5);
        l.setAltitude(20);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * The system's part of a recording, on a phone whose battery reads 80 %: the service the controller makes
     * answers the app's binding once it is started.
     */
    public static ServiceController<PhoneRecordService> bindableService(Application app) {
        // The broadcast is sticky, so a receiver the app registers later for
        // ACTION_BATTERY_CHANGED still gets it at once; 80 out of a scale of 100 is the 80 %.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        // The controller holds an instance but drives no lifecycle yet; the caller creates and
        // starts it with the intent the app sends.
        ServiceController<PhoneRecordService> service = Robolectric.buildService(PhoneRecordService.class);
        // Any bindService for this intent now connects to the binder this instance returns,
        // without Robolectric running a real bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PhoneRecordService.class),
                new ComponentName(app, PhoneRecordService.class), service.get().onBind(null));
        return service;
    }

    /** Eleven fixes 20 m and 4 s apart: 200 m in 40 s. */
    public static void run200m(LocationManager lm) {
        // Values 0 to 10 inclusive give eleven fixes at 0, 20, … 200 m.
        for (int i = 0; i <= 10; i++) {
            // There is no wait before the first fix, so ten gaps of 4 s make the 40 s.
            if (i > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            shadowOf(lm).simulateLocation(fix(20 * i));
            // Delivers the listener callback for this fix before the clock moves on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startRunStopAndSaveStoresTheTrackThatHistoryLists() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The 1 stored here is what the saved row's activity column is later checked against.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_activity", 1).commit();
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Registered before setup, so the bind that Start triggers finds the binder.
        ServiceController<PhoneRecordService> service = bindableService(app);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        activity.findViewById(R.id.start).performClick();
        // Robolectric only records the startService intent; it does not run the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PhoneRecordService.class.getName(), started.getComponent().getClassName());
        service.withIntent(started).create().startCommand(0, 1);
        // Runs the queued service-connection callback, which getBound then reflects.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getBound());

        // A field changed to the time shows it every second, not only at each fix.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("runningDataView0", DataField.TIME).commit();
        // Field views are found by their Integer tag, so tag 0 is the field whose key is
        // runningDataView0.
        TextView time = activity.getWindow().getDecorView().findViewWithTag(0).findViewById(R.id.dataView);
        String shown = time.getText().toString();
        // These 2 s pass before any fix and count toward the saved time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals(shown, time.getText().toString());

        run200m(lm);
        // A tolerance of 1 m allows for rounding in the distance sums.
        assertEquals(200, activity.getmService().getDistance(), 1);

        activity.findViewById(R.id.pause).performClick();
        // These 10 s pass while paused and must not reach the saved time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resume).getVisibility());
        activity.findViewById(R.id.resume).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.stop).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();

        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        long id;
        // The newest track is expected first; try-with-resources closes the cursor.
        try (Cursor c = TrackingDatabaseHelper.getInstance(app).getHistory()) {
            assertTrue(c.moveToFirst());
            id = c.getLong(c.getColumnIndexOrThrow("_id"));
            assertEquals(200, c.getInt(c.getColumnIndexOrThrow("distance")), 1);
            // 2 s of the time-field check plus 40 s of fixes makes 42; the 10 s paused are
            // excluded, and the plain idle calls add no time.
            assertEquals(2 + 40, c.getInt(c.getColumnIndexOrThrow("time"))); // the clock runs from Start
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("activity")));
        }

        // Built with the exact intent MainActivity started, so it gets the same extras.
        HistoryActivity historyActivity = Robolectric.buildActivity(HistoryActivity.class, history).setup().get();
        ListView list = historyActivity.findViewById(android.R.id.list);
        // The list fills off the main thread, so this polls up to 50 times 20 ms, idling the
        // looper so results get delivered.
        for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        assertEquals(id, list.getAdapter().getItemId(0));
        main.pause(); // its broadcast receivers must not outlive the test
    }
}
