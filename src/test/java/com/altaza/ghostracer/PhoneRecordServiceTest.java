package com.altaza.ghostracer;

import static com.altaza.ghostracer.RecordTabTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.altaza.ghostracer.databases.SettingsDBHelper;
import com.altaza.ghostracer.shared.audio.AudioAnnouncements;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.SensorItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

/**
 * PhoneRecordService over shared/RecordService, fed GPS fixes through the LocationManager,
 * and the rules the recording rests on: pauses, laps and speed; racing a stored ghost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.altaza.ghostracer") // its clock reads are the looper's clock
public class PhoneRecordServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocationManager lm;
    private ServiceController<PhoneRecordService> controller;
    private PhoneRecordService service;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_activity", 1).commit();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    private void start() {
        controller = Robolectric.buildService(PhoneRecordService.class, new Intent(app, PhoneRecordService.class));
        service = controller.create().startCommand(0, 1).get();
    }

    private void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Fixes every 20 m and 4 s from fromM to toM; the first comes at once. */
    private void run(int fromM, int toM) {
        for (int m = fromM; m <= toM; m += 20) {
            if (m > fromM) wait(4);
            shadowOf(lm).simulateLocation(fix(m));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Cursor track(long id) {
        Cursor c = TrackingDatabaseHelper.getInstance(app).getSummary(id);
        assertTrue(c.moveToFirst());
        return c;
    }

    private static int intOf(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    @Test
    public void lapPauseResumeAndSave() {
        start();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
        run(0, 80);                                  // 80 m in 16 s
        service.buttonPressed(34);                   // lap button
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lap 1 average Pace = " + AudioAnnouncements.paceTimeSpeak(app, 5, true), shadowOf(tts).getLastSpokenText());
        service.pauseRecording();
        wait(20);
        service.resumeRecording();
        wait(4);
        run(200, 240);                               // no distance across the pause: 40 m in 12 s
        long id = service.finishRecording(true);

        try (Cursor c = track(id)) {
            assertEquals(120, intOf(c, "distance"), 1);
            assertEquals(28, intOf(c, "time"));
        }
        try (Cursor laps = TrackingDatabaseHelper.getInstance(app).getLaps(id)) {
            assertEquals(2, laps.getCount());
            laps.moveToFirst();
            assertEquals(80, laps.getInt(1), 1);
            assertEquals(16, laps.getInt(2));
            laps.moveToNext();
            assertEquals(40, laps.getInt(1), 1);
            assertEquals(12, laps.getInt(2));
        }
    }

    @Test
    public void standingStillAutoPausesAndTheStopIsNotCounted() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_auto_pause", true).commit();
        start();
        run(0, 100);                                 // 100 m in 20 s, then no fixes
        wait(25);
        assertTrue(service.isAutoPaused());
        run(120, 140);                               // moving again 25 s after the last fix
        assertFalse(service.isAutoPaused());
        assertEquals(20 + 10 + 4, service.getTotalTime()); // stopped 10 s before the pause began
    }

    @Test
    public void autoLapsAddUpToTheTrack() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_auto_lap", true)
                .putInt("pref_auto_lap_dist", 90).commit();
        start();
        run(0, 200);
        assertEquals(3, service.getLapManager().getLap());
        long id = service.finishRecording(true);

        int distance = 0, time = 0;
        try (Cursor laps = TrackingDatabaseHelper.getInstance(app).getLaps(id)) {
            assertEquals(3, laps.getCount());
            laps.moveToFirst();
            assertEquals(90, laps.getInt(1), 1);
            do {
                distance += laps.getInt(1);
                time += laps.getInt(2);
            } while (laps.moveToNext());
        }
        try (Cursor c = track(id)) {
            assertEquals(intOf(c, "distance"), distance);
            assertEquals(intOf(c, "time"), time);
        }
    }

    /**
     * A woman's calories from a paired strap (the stand-in beats at 120 bpm) add up over the recording:
     * the female estimate for 120 bpm, 75 kg and 30 years is 6.2 kcal a minute.
     */
    @Test
    public void caloriesFromHeartRateWithAFemaleProfileAddUp() {
        long strap = SettingsDBHelper.getInstance(app).addSensor(new SensorItem("Strap", Device.ANT, "4242", Device.HEARTRATE), 1);
        try {
            wait(3600);                              // the clock reads an hour, not zero
            start();
            service.getSensorManager().updateMale(false); // what the service does on a change of pref_gender
            wait(2);
            assertEquals(0, service.getCalories());  // the first beats
            run(0, 120);
            int half = service.getCalories();
            run(140, 260);
            long id = service.finishRecording(true);
            try (Cursor c = track(id)) {             // beats count every 3 s: 21 s by half time, 45 s in all
                assertEquals(21 / 60.0 * 6.2, half, 1);
                assertEquals(45 / 60.0 * 6.2, intOf(c, "calories"), 1);
            }
        } finally {
            SettingsDBHelper.getInstance(app).removeSensors(new long[] {strap});
        }
    }

    @Test
    public void averageSpeedLeavesOutTheWaitForTheFirstFix() {
        start();
        wait(10);
        run(0, 200);                                 // 200 m in 40 s
        assertEquals(50, service.getTotalTime());
        assertEquals(5.0, service.getAverageSpeed(), 0.05);
        assertEquals(5.0, service.getPace(), 0.01);
    }

    @Test
    public void racingAStoredGhostAnnouncesHowFarAheadTheRacerIs() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_audio", "2").commit();
        assertEquals("Hill, " + AudioAnnouncements.SecondsInToSplitTimeSpeak(app, -13), race());
    }

    /** With nothing chosen, a race does what the Ghosts settings screen shows by default. */
    @Test
    public void raceWithTheDefaultAudioSettingDoesWhatTheSettingsShow() {
        androidx.preference.PreferenceManager.setDefaultValues(app, "shown", 0, R.xml.pref_ghosts, true);
        String shown = app.getSharedPreferences("shown", 0).getString("pref_audio", null);
        assertEquals(!"0".equals(shown), race() != null);
    }

    /** Races a stored ghost and returns the last announcement spoken. */
    private String race() {
        // A 1000 m ghost due north from 10 m past the first fix, run at 4 m/s: 100 m every 25 s.
        SQLiteDatabase ghosts = GhostsDatabaseHelper.getInstance(app).getWritableDatabase();
        ContentValues ghost = new ContentValues();
        ghost.put("name", "Hill");
        ghost.put("type", 0);
        ghost.put("distance", 1000);
        ghost.put("time", 250);
        ghost.put("downloaded", 1);
        ghost.put("enabled", 1);
        ghost.put("start_lat", fix(10).getLatitude());
        ghost.put("start_lng", fix(10).getLongitude());
        ghost.put("end_lat", fix(1010).getLatitude());
        ghost.put("end_lng", fix(1010).getLongitude());
        long id = ghosts.insertOrThrow("main", null, ghost);
        for (int i = 0; i <= 10; i++) {
            ghosts.execSQL("INSERT INTO points (key, time, latitude, longitude, distance, velocity, altitude) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{id, 25 * i, fix(10 + 100 * i).getLatitude(), fix(0).getLongitude(), 100 * i, 4, 20});
        }
        try {
            start();
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            run(0, 300);                             // 5 m/s across the start line and a quarter of the way
            return shadowOf(tts).getLastSpokenText();
        } finally {
            GhostsDatabaseHelper.getInstance(app).clearDatabase();
        }
    }
}
