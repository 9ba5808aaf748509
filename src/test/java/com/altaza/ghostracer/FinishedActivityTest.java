/*
 * Robolectric tests that write a recording straight into the tracking database and then drive the
 * screens built on it. They cover the history list, the finished summary, GPX and TCX export
 * through the file picker and share sheet, the map and chart, merging, clearing and the last-unit
 * pace. newDatabase() clears the helper's static singleton, so each test gets a helper for its own
 * application. record() builds one fixed run with a pause, and every expected figure below derives
 * from it. await() polls while pumping the main looper so that background loads can post their
 * results.
 */
package com.altaza.ghostracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.altaza.ghostracer.gpx.TCX;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.components.LapManager;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.util.SettingsUtil;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * History, finished summary, GPX/TCX export, route map and chart:
 * a recording stored as the recording service stores it, then followed through the screens the
 * app opens for it.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishedActivityTest {

    /**
     * Start time in seconds; every timestamp the tests store is an offset from it.
     */
    private static final long START = 1700000000L;

    /** Stores a run as PhoneRecordService does: new key row, location rows (a pause and a resume
     *  marker among them), saveTrack and the laps. Returns the key id. */
    @Before
    public void newDatabase() {
        // The helper is a process-wide singleton; each test's application gets its own.
        ReflectionHelpers.setStaticField(TrackingDatabaseHelper.class, "sInstance", null);
    }

    /**
     * Stores six points at 0, 10, 20, 50, 60 and 70 s after START, with distances 0 to 500 m and
     * heart rate 140 to 145. Before the fourth point it adds two rows without heart rate, at
     * START+25 and START+35, with latitudes 100 and 200. saveTrack records 500 m, 70 s and 42
     * calories. When laps is true, it also saves two laps of 250 m: 30 s ending at START+30, and
     * 40 s ending at START+70.
     */
    private static long record(boolean laps) {
        Context ctx = RuntimeEnvironment.getApplication();
        TrackingDatabaseHelper db = TrackingDatabaseHelper.getInstance(ctx);
        long id = db.startNewTrack(START, 1);
        for (int i = 0; i < 6; i++) {
            if (i == 3) {
                db.newLocationEntry(ctx, row(id, START + 25, 100, -0.1, 250, null));
                db.newLocationEntry(ctx, row(id, START + 35, 200, -0.1, 250, null));
            }
            // Points after the markers are shifted by 20 s, leaving a 30 s gap between the third
            // point at 20 s and the fourth at 50 s.
            db.newLocationEntry(ctx, row(id, START + i * 10 + (i >= 3 ? 20 : 0), 51.5 + i * 0.001, -0.1, i * 100, 140 + i));
        }
        db.saveTrack(id, START, 500, 70, 1, 42, 5);
        if (laps) {
            ArrayList<LapManager.Lap> list = new ArrayList<>();
            list.add(new LapManager.Lap(1, 250, 30, 250, 30, 0, START + 30));
            list.add(new LapManager.Lap(2, 250, 40, 500, 70, 0, START + 70));
            db.saveLaps(id, list);
        }
        return id;
    }

    /**
     * Builds one location row with fixed altitude and speed; heartRate is left out entirely when
     * hr is null, not stored as null.
     */
    private static ContentValues row(long key, long time, double lat, double lon, int distance, Integer hr) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("timeStamp", time);
        values.put("latitude", lat);
        values.put("longitude", lon);
        values.put("distance", distance);
        values.put("altitude", 10f);
        values.put("speed", 3f);
        if (hr != null) {
            values.put("heartRate", hr);
        }
        return values;
    }

    /** Lets the loaders' and AsyncTasks' worker threads finish and runs what they post back. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 200 times, 20 ms apart (about 4 s at most), idling the main looper each time
        // so that results posted from worker threads run. The final assertTrue fails the test if
        // the condition never came true.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private static FinishActivity openSummary(long id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinishActivity.class).putExtra("id", id);
        FinishActivity activity = Robolectric.buildActivity(FinishActivity.class, intent).setup().get();
        TextView time = activity.findViewById(R.id.activityTime);
        // The duration reads 70 s only after the background load has delivered the saved track, so
        // returning here means the summary is filled.
        await(() -> time.getText().toString().equals(Conversions.SecondsInToTime(70)));
        return activity;
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** Export through the button, the GPX/TCX choice and the system file picker, answered with a file. */
    private static Document export(FinishActivity activity, int choice, File file) throws Exception {
        activity.findViewById(R.id.export).performClick();
        // The export button opens a list dialog; choice 0 is GPX and 1 is TCX, as the MIME type
        // check below confirms.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(choice), choice, choice);
        ShadowActivity shadow = shadowOf((Activity) activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // Answers the ACTION_CREATE_DOCUMENT request with the temp file's URI, as if it had been
        // picked. The export then writes in the background and shows a snackbar, which the next
        // await waits for.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);

        // The snackbar's send action shares the written file.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(choice == 0 ? "application/gpx+xml" : "application/vnd.garmin.tcx+xml", send.getType());
        // Parsing the written file fails the test on malformed output.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    @Test
    public void historyListsTheStoredRecordingAndOpensItsSummary() throws Exception {
        long id = record(false);
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // The list loads asynchronously; exactly one row is expected because only this recording
        // was stored in the fresh database.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        assertEquals(id, list.getAdapter().getItemId(0));
        // The click must open the summary with the row's id as the id extra.
        list.performItemClick(null, 0, id);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getLongExtra("id", -1));
    }

    @Test
    public void summaryShowsTheFiguresAndLapsOfTheRecording() throws Exception {
        FinishActivity activity = openSummary(record(true));
        // Expected texts use the same unit setting the screen reads, so the test holds with km or
        // miles.
        boolean km = SettingsUtil.isKmUnits(PreferenceManager.getDefaultSharedPreferences(activity));

        assertEquals(Conversions.MetersToDistance(500, km, true), ((TextView) activity.findViewById(R.id.activityDistance)).getText().toString());
        assertEquals("42", ((TextView) activity.findViewById(R.id.activityCalories)).getText().toString());
        // Average pace from the saved totals: 500 m over 70 s, about 7.14 m/s.
        assertEquals(Conversions.MetersToPace(500.0 / 70, km, true), ((TextView) activity.findViewById(R.id.activityAvg)).getText().toString());
        TableLayout laps = activity.findViewById(R.id.tableLayoutLaps);
        // Lap rows arrive from a separate load; the last row must be lap 2, with its 40 s lap time
        // in the third column.
        await(() -> laps.getChildCount() >= 2);
        android.widget.TableRow last = (android.widget.TableRow) laps.getChildAt(laps.getChildCount() - 1);
        assertEquals("2", ((TextView) last.getChildAt(0)).getText().toString());
        assertEquals(Conversions.SecondsInToTime(40), ((TextView) last.getChildAt(2)).getText().toString());
    }

    @Test
    public void gpxExportHoldsTheTrackPointsTimesAndHeartRate() throws Exception {
        FinishActivity activity = openSummary(record(false));
        File file = File.createTempFile("export", ".gpx");
        Document gpx = export(activity, 0, file);

        NodeList points = gpx.getElementsByTagName("trkpt");
        // The two marker rows are not exported as points; instead they split the track into two
        // segments.
        assertEquals(6, points.getLength());
        assertEquals(2, gpx.getElementsByTagName("trkseg").getLength());
        assertEquals("51.5", points.item(0).getAttributes().getNamedItem("lat").getNodeValue());
        assertEquals("2023-11-14T22:13:20Z", gpx.getElementsByTagName("time").item(1).getTextContent());
        // The sixth heart-rate element is the last point's, 140 + 5.
        assertEquals("145", gpx.getElementsByTagName("gpxtpx:hr").item(5).getTextContent());
    }

    @Test
    public void tcxExportHoldsTheLapsOfTheRecording() throws Exception {
        FinishActivity activity = openSummary(record(true));
        File file = File.createTempFile("export", ".tcx");
        Document tcx = export(activity, 1, file);

        NodeList laps = tcx.getElementsByTagName("Lap");
        // The two saved laps become two Lap elements sharing the six points; the second lap starts
        // 30 s after the first, where lap 1 ended.
        assertEquals(2, laps.getLength());
        assertEquals(6, tcx.getElementsByTagName("Trackpoint").getLength());
        assertEquals("2023-11-14T22:13:50Z", laps.item(1).getAttributes().getNamedItem("StartTime").getNodeValue());
    }

    @Test
    public void tcxWithoutLapsSplitsTheTrackAtAPauseAndStaysValidWhenItEndsPaused() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        long id = record(false);
        TrackingDatabaseHelper db = TrackingDatabaseHelper.getInstance(ctx);
        // This marker has no later point, so the recording now ends paused. Without laps the track
        // is split at the pause into two Track elements, and the trailing pause must not break the
        // output.
        db.newLocationEntry(ctx, row(id, START + 80, 100, -0.1, 500, null));
        StringWriter out = new StringWriter();
        // Exports through TCX directly into a string, without going through the screens.
        new TCX(ctx, db.getReadableDatabase()).export(id, out);

        Document tcx = parse(out.toString());
        assertEquals(2, tcx.getElementsByTagName("Track").getLength());
        assertEquals(6, tcx.getElementsByTagName("Trackpoint").getLength());
    }

    @Test
    public void mergingKeepsDistancesRisingAfterAnActivityStoppedWhilePaused() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TrackingDatabaseHelper db = TrackingDatabaseHelper.getInstance(ctx);
        long first = record(false);
        // The first recording now ends paused at 500 m. The second is the same run moved one hour
        // later, in both its points and its key date.
        db.newLocationEntry(ctx, row(first, START + 80, 100, -0.1, 500, null));
        long second = record(false);
        db.getWritableDatabase().execSQL("UPDATE track_history SET timeStamp = timeStamp + 3600 WHERE key = ?", new Object[]{second});
        db.getWritableDatabase().execSQL("UPDATE key SET date = date + 3600 WHERE _id = ?", new Object[]{second});
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        HistoryFragment history = (HistoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

        // Ids are passed newest first.
        history.mergeActivities(new long[]{second, first});
        // Two recordings plus the merged one make three rows; row 0 is taken as the merged
        // recording.
        await(() -> list.getAdapter().getCount() == 3);

        long merged = list.getAdapter().getItemId(0);
        // 1000 m is 500 m from each recording, so the second part's distances must continue from
        // the first's end rather than restart at 0.
        assertEquals(1000, db.getDistance(merged));
        assertEquals(16, db.getTrackingRows(merged).getCount());
    }

    @Test
    public void mapAndChartOpenForTheRecording() throws Exception {
        long id = record(false);
        FinishActivity summary = openSummary(id);

        summary.findViewById(R.id.map).performClick();
        Intent mapIntent = shadowOf(summary).getNextStartedActivity();
        // The intent from the map click starts the map activity, so the id check covers the extra
        // the summary actually sends.
        FinishedMapActivity map = Robolectric.buildActivity(FinishedMapActivity.class, mapIntent).setup().get();
        assertEquals(id, map.id);
        GoogleMap[] drawn = new GoogleMap[1];
        ((FinishedGoogleMapsFragment) map.getSupportFragmentManager().findFragmentById(R.id.container)).getMapAsync(m -> drawn[0] = m);
        // The polyline appears after the points load, and its six vertices are the track points
        // only, without the markers.
        await(() -> drawn[0] != null && !drawn[0].getPolylines().isEmpty() && drawn[0].getPolylines().get(0).getPoints().size() == 6);
        assertEquals(51.5, drawn[0].getPolylines().get(0).getPoints().get(0).latitude, 1e-9);
        // 51.5025 is midway between the first and last latitudes, 51.5 and 51.505.
        assertEquals(51.5025, drawn[0].getCameraPosition().target.latitude, 1e-9); // fitted to the route

        summary.findViewById(R.id.graph).performClick();
        Intent chartIntent = shadowOf(summary).getNextStartedActivity();
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, chartIntent).setup().get();
        assertEquals(id, chart.id);
    }

    /** Clearing the database empties the recordings and their laps. */
    @Test
    public void clearingTheDatabaseEmptiesTheRecordings() {
        // Laps are stored so that the laps table has rows to clear.
        record(true);
        TrackingDatabaseHelper db = TrackingDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.clearDatabase();
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "key"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), TrackingDatabaseHelper.TABLE_LAPS_ALL));
        // Its history tables are dropped, so no later test may use this helper.
        ReflectionHelpers.setStaticField(TrackingDatabaseHelper.class, "sInstance", null);
    }

    /** The last-unit pace field looks back over the last km, or the last mile with miles. */
    @Test
    public void lastUnitIsTheLastKilometreOrMile() {
        Context ctx = RuntimeEnvironment.getApplication();
        TrackingDatabaseHelper db = TrackingDatabaseHelper.getInstance(ctx);
        // Points every 500 m from 0 to 3000 m, at 0, 100, 200, 300, 400, 600, 800 s after START.
        long id = db.startNewTrack(START, 1);
        for (int d = 0; d <= 3000; d += 500) {
            // 5 m/s up to 2000 m, then 2.5 m/s
            db.newLocationEntry(ctx, row(id, START + (d <= 2000 ? d / 5 : 400 + (d - 2000) * 2 / 5), 51.5, -0.1, d, null));
        }
        // With km, the last 1000 m (2000 to 3000 m) took 400 s, which is 2.5 m/s.
        assertEquals(2.5f, db.getLastUnit(id, true, 3000), 0.001f);
        // With miles, the asserted 3.0 equals 1500 m over 500 s, measured from 1500 m, the first
        // stored point within a mile (about 1609 m) of the end.
        assertEquals(3.0f, db.getLastUnit(id, false, 3000), 0.001f);
    }

}
