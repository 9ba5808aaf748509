/*
 * Robolectric tests that drive the ghost screens through their views, menus and intents, then
 * check the rows written to the ghosts database's main, points and manual tables. setUp empties
 * the singleton ghost and tracking databases and resets the static premium flag, so each test
 * starts with no ghosts and no recordings. storeGhost and gpxFile build fixtures, and loaded and
 * idleUntil wait for background loading by idling the main looper in short rounds. click, find and
 * indexOf reach list rows and fragments without relying on layout. The racing test binds a real
 * PhoneRecordService built by Robolectric, and the split-time test calls GhostManager directly
 * with hand-made points.
 */
package com.altaza.ghostracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.altaza.ghostracer.ghost.IntervalEditDialog;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.audio.GhostUpdateOptions;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.ghost.Ghost;
import com.altaza.ghostracer.shared.ghost.GhostManager;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

/**
 * Ghosts: the list, the add-ghost hub with its two-ghost limit, GPX import,
 * interval ghosts, ghosts from own recordings, the detail screen and racing.
 */
@RunWith(RobolectricTestRunner.class)
public class GhostsTest {

    /**
     * Writable handle to the ghosts database, reopened in each setUp; fixtures and assertions
     * query its main, points and manual tables directly.
     */
    private SQLiteDatabase ghosts;

    @Before
    public void setUp() {
        // isPremium is static, so it is reset here and in tearDown to keep a premium test from
        // lifting the two-ghost limit in later tests.
        PremiumActivity.isPremium = false;
        // The database helpers are singletons that outlive each test's application.
        GhostsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).clearDatabase();
        ghosts = GhostsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The recordings key table and track history are emptied so ownRecordingBecomesAGhost sees
        // exactly its one recording in the list (count 1).
        SQLiteDatabase tracks = TrackingDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        tracks.delete("key", null, null);
        tracks.delete(TrackingDatabaseHelper.TABLE_TRACK_HISTORY, null, null);
    }

    @After
    public void tearDown() {
        PremiumActivity.isPremium = false;
    }

    @Test
    public void ghostListShowsStoredGhostsAndOpensTheirScreens() {
        // Type 0 opens the detail screen and type 2 the interval editor, as the two clicks below
        // show.
        long recorded = storeGhost("Hill", 0);
        long interval = storeGhost("Tempo", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GhostFragment list = find(main, GhostFragment.class);
        // The adapter fills in the background, so the test waits for both rows before clicking.
        idleUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);

        // Rows are found by their database id, so the test does not depend on the list's sort
        // order.
        click(list.getListView(), indexOf(list.getListView(), recorded));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(GhostDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The GHOST extra is an int, so the long row id is cast; ids in the freshly cleared table
        // are small.
        assertEquals((int) recorded, detail.getIntExtra("GHOST", -1));
        click(list.getListView(), indexOf(list.getListView(), interval));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(GhostIntervalActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Tempo", edit.getStringExtra("GHOST_NAME"));
    }

    @Test
    public void hubImportsAPickedGpxFileAsAGhostWithItsPointsAndTime() throws Exception {
        AddGhostActivity hub = Robolectric.buildActivity(AddGhostActivity.class).setup().get();
        ListFragment entries = find(hub, AddGhostFragment.class);
        // Position 4 of the hub list is the GPX import entry, which starts a file picker for a
        // result rather than a screen.
        click(entries.getListView(), 4);
        ShadowActivity.IntentForResult picker = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Returning the file's uri as the picker result makes the hub forward it to
        // GhostHistoryActivity.
        shadowOf(hub).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(gpxFile("ride.gpx")));
        Intent open = shadowOf(hub).getNextStartedActivity();
        assertEquals(GhostHistoryActivity.class.getName(), open.getComponent().getClassName());

        // The five GPX points are 10 s apart, so the loaded track spans 0 to 40 s.
        GhostHistoryActivity history = loaded(open, 40);
        history.findViewById(R.id.bt_save).performClick();

        Cursor ghost = ghosts.rawQuery("SELECT _id, name, time, type FROM main", null);
        assertTrue(ghost.moveToFirst());
        // The ghost is named after the file without its .gpx extension.
        assertEquals("ride", ghost.getString(1));
        assertEquals(40, ghost.getInt(2));
        assertEquals(0, ghost.getInt(3));
        assertEquals(5, pointCount(ghost.getLong(0)));
        ghost.close();
    }

    @Test
    public void gpxSentByAnotherAppIsTrimmedBeforeSaving() throws Exception {
        // A share from another app carries the file in EXTRA_STREAM, not in the intent's data.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, gpxFile("shared.gpx")).setType("application/gpx+xml");
        send.setClass(RuntimeEnvironment.getApplication(), GhostHistoryActivity.class);
        GhostHistoryActivity history = loaded(send, 40);
        // The lower thumb at 20 % drops the first of the five points.
        history.onRangeSeekBarValuesChanged(history.findViewById(R.id.range_seek_bar), 20, 100);
        history.findViewById(R.id.bt_save).performClick();

        Cursor ghost = ghosts.rawQuery("SELECT _id, time, distance FROM main", null);
        assertTrue(ghost.moveToFirst());
        // Dropping the first point leaves points at 10 to 40 s, so the time is 40 - 10 = 30 s and
        // four points remain.
        assertEquals(30, ghost.getInt(1));
        assertEquals(4, pointCount(ghost.getLong(0)));
        ghost.close();
    }

    @Test
    public void gpxFromADocumentPathWithADottedFolderIsNamedAfterTheFile() throws Exception {
        // Document providers put the folders into the last segment, e.g. "primary:my.dir/ride.gpx".
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "my.dir").mkdir();
        // The intents below build their uris from this cache directory plus the relative path, so
        // the last segment holds the dotted folder.
        Uri cache = Uri.fromFile(RuntimeEnvironment.getApplication().getCacheDir());
        // Each pair is a path and the expected name: "ride.gpx" gives "ride", while "ride" with no
        // extension gives "GPX", so the dot in my.dir is not taken as an extension.
        for (String[] file : new String[][]{{"my.dir/ride.gpx", "ride"}, {"my.dir/ride", "GPX"}}) {
            // Called only to write the file into my.dir; its returned uri is not used.
            gpxFile(file[0]);
            Intent send = new Intent(Intent.ACTION_SEND).setType("application/gpx+xml")
                    .putExtra(Intent.EXTRA_STREAM, cache.buildUpon().appendPath(file[0]).build());
            send.setClass(RuntimeEnvironment.getApplication(), GhostHistoryActivity.class);
            GhostHistoryActivity history = loaded(send, 40);
            // editText holds the name the screen proposes for the ghost before saving.
            assertEquals(file[1], ((TextView) history.findViewById(R.id.editText)).getText().toString());
        }
    }

    @Test
    public void ownRecordingBecomesAGhost() {
        TrackingDatabaseHelper tracks = TrackingDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        long start = 1714557600;
        // The 444 and 40 passed here reappear below as the saved ghost's distance and time.
        long key = tracks.saveTrackKey("Morning run", start, 444, 40, 1, 0, 0);
        // Five points 10 s and 0.001° north apart, with distance 111 * i, so the last point is at
        // 40 s and 444 m.
        for (int i = 0; i < 5; i++) {
            ContentValues point = new ContentValues();
            point.put("key", key);
            point.put("timeStamp", start + 10 * i);
            point.put("latitude", 51.5 + 0.001 * i);
            point.put("longitude", -0.1);
            point.put("distance", 111 * i);
            point.put("altitude", 20f);
            point.put("speed", 11.1f);
            tracks.newLocationEntry(RuntimeEnvironment.getApplication(), point);
        }
        AddGhostActivity hub = Robolectric.buildActivity(AddGhostActivity.class).setup().get();
        // Position 6 shows FromHistoryFragment inside the hub instead of starting an activity.
        click(find(hub, AddGhostFragment.class).getListView(), 6);
        FromHistoryFragment recordings = find(hub, FromHistoryFragment.class);
        idleUntil(() -> recordings.getListAdapter().getCount() == 1);
        click(recordings.getListView(), 0);
        Intent open = shadowOf(hub).getNextStartedActivity();
        // The recording's key is passed as an int under ACTIVITY_ID.
        assertEquals((int) key, open.getIntExtra(GhostHistoryActivity.ACTIVITY_ID, -1));

        loaded(open, 40).findViewById(R.id.bt_save).performClick();

        Cursor ghost = ghosts.rawQuery("SELECT _id, time, distance FROM main", null);
        assertTrue(ghost.moveToFirst());
        assertEquals(40, ghost.getInt(1));
        assertEquals(444, ghost.getInt(2));
        assertEquals(5, pointCount(ghost.getLong(0)));
        ghost.close();
    }

    @Test
    public void freeUserIsHeldAtTwoGhostsUntilPremium() {
        // Two stored ghosts put a free user at the limit.
        storeGhost("One", 0);
        storeGhost("Two", 0);
        AddGhostActivity hub = Robolectric.buildActivity(AddGhostActivity.class).setup().get();
        ListView entries = find(hub, AddGhostFragment.class).getListView();
        // Position 5 is the interval-ghost entry; at the limit no screen starts and a dialog
        // tagged "dialog" is shown.
        click(entries, 5);
        assertNull(shadowOf(hub).getNextStartedActivity());
        assertNotNull(hub.getSupportFragmentManager().findFragmentByTag("dialog"));

        // Setting the static flag is enough; the hub checks it on each click.
        PremiumActivity.isPremium = true;
        click(entries, 5);
        assertEquals(GhostIntervalActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void intervalGhostIsSavedAndEdited() {
        // Started with no extras, the screen creates a new ghost.
        FragmentActivity create = Robolectric.buildActivity(GhostIntervalActivity.class).setup().get();
        ((TextView) create.findViewById(R.id.editTextName)).setText("Tempo");
        create.findViewById(R.id.bt_add).performClick();
        Cursor ghost = ghosts.rawQuery("SELECT _id, type, distance FROM main WHERE name='Tempo'", null);
        assertTrue(ghost.moveToFirst());
        int id = ghost.getInt(0);
        // Interval ghosts are stored with type 2.
        assertEquals(2, ghost.getInt(1));
        // 1000 is the distance the screen saves when no interval has been edited.
        assertEquals(1000, ghost.getInt(2));
        ghost.close();

        // The same extras the ghost list sends for an interval ghost, so the screen loads and
        // edits the existing row.
        Intent edit = new Intent().putExtra("GHOST", id).putExtra("GHOST_NAME", "Tempo");
        FragmentActivity editor = Robolectric.buildActivity(GhostIntervalActivity.class, edit).setup().get();
        editor.findViewById(R.id.amount).performClick();
        // The click opens IntervalEditDialog through a fragment transaction, which commits only
        // once the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = find(editor, IntervalEditDialog.class);
        ((NumberPicker) dialog.requireView().findViewById(R.id.numberPicker)).setValue(5);
        dialog.requireView().findViewById(R.id.bt_add).performClick();
        editor.findViewById(R.id.bt_add).performClick();

        Cursor interval = ghosts.rawQuery("SELECT amount FROM manual WHERE ghost_key=" + id, null);
        assertTrue(interval.moveToFirst());
        assertEquals(5000, interval.getInt(0));
        // A single row shows the edit replaced the interval rather than adding one.
        assertEquals(1, interval.getCount());
        interval.close();
    }

    @Test
    public void intervalRowsAndAnOpenRowEditSurviveRotation() {
        // The controller is kept so recreate can later rebuild the screen as a rotation does.
        org.robolectric.android.controller.ActivityController<GhostIntervalActivity> screen =
                Robolectric.buildActivity(GhostIntervalActivity.class).setup();
        ((TextView) screen.get().findViewById(R.id.editTextName)).setText("Ladder");
        // Two adds plus the starting row give three rows, checked after recreation.
        screen.get().findViewById(R.id.imageButtonAdd).performClick();
        screen.get().findViewById(R.id.imageButtonAdd).performClick();
        ((ViewGroup) screen.get().findViewById(R.id.linearLayout2)).getChildAt(2).findViewById(R.id.amount).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After recreate, both the three rows and the open dialog must come back from saved state.
        FragmentActivity editor = screen.recreate().get();
        assertEquals(3, ((ViewGroup) editor.findViewById(R.id.linearLayout2)).getChildCount());
        DialogFragment dialog = find(editor, IntervalEditDialog.class);
        ((NumberPicker) dialog.requireView().findViewById(R.id.numberPicker)).setValue(5);
        dialog.requireView().findViewById(R.id.bt_add).performClick();
        editor.findViewById(R.id.bt_add).performClick();

        // Ordering by _id puts the third row last, the one whose open edit was completed after
        // rotation.
        Cursor intervals = ghosts.rawQuery("SELECT m.amount FROM manual m JOIN main g ON m.ghost_key=g._id WHERE g.name='Ladder' ORDER BY m._id", null);
        assertEquals(3, intervals.getCount());
        intervals.moveToLast();
        assertEquals(5000, intervals.getInt(0));
        intervals.close();
    }

    @Test
    public void detailShowsAGhostsFiguresAndRenamesIt() {
        // storeGhost writes time 1500 and distance 5000, which the labels below must show.
        long id = storeGhost("Hill", 0);
        Intent intent = new Intent().putExtra("GHOST", (int) id);
        GhostDetailActivity detail = Robolectric.buildActivity(GhostDetailActivity.class, intent).setup().get();
        // The ghost loads in the background, so the test waits for its name before reading the
        // other labels.
        idleUntil(() -> "Hill".contentEquals(((TextView) detail.findViewById(R.id.ghostName)).getText()));
        // Expected text is built with the same Conversions helpers, so the test checks which
        // numbers are shown, not their format.
        assertEquals(Conversions.SecondsInToTime(1500), ((TextView) detail.findViewById(R.id.ghostTime)).getText().toString());
        assertEquals(Conversions.MetersToDistance(5000, true, true), ((TextView) detail.findViewById(R.id.ghostDistance)).getText().toString());

        // The edit menu item opens an AlertDialog holding a name field.
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog edit = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView name = edit.findViewById(R.id.editText);
        // The field is filled with the current name before it is replaced.
        idleUntil(() -> "Hill".contentEquals(name.getText()));
        name.setText("Big hill");
        edit.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Cursor renamed = ghosts.rawQuery("SELECT name FROM main WHERE _id=" + id, null);
        assertTrue(renamed.moveToFirst());
        assertEquals("Big hill", renamed.getString(0));
        renamed.close();
    }

    @Test
    public void detailRacesItsGhostWhileARecordingRuns() {
        long id = storeGhost("Hill", 0);
        // The phone's battery state is a sticky broadcast the system always holds.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        // The service is only created, not started; its binder is registered so the detail
        // screen's bindService reaches this instance.
        org.robolectric.android.controller.ServiceController<PhoneRecordService> recording = Robolectric.buildService(PhoneRecordService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), PhoneRecordService.class), recording.get().onBind(new Intent()));
        GhostDetailActivity detail = Robolectric.buildActivity(GhostDetailActivity.class, new Intent().putExtra("GHOST", (int) id)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Start marks the ghost as started in the service's GhostManager and shows the cancel
        // button.
        detail.findViewById(R.id.start).performClick();
        assertTrue(recording.get().getGhostManager().GetGhostByID((int) id).started);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cancel).getVisibility());
        detail.findViewById(R.id.cancel).performClick();
        assertEquals(false, recording.get().getGhostManager().GetGhostByID((int) id).started);
        recording.destroy();
    }

    @Test
    public void racerIsBehindOrAheadOfTheGhostAtTheSamePlace() {
        GhostManager manager = new GhostManager(RuntimeEnvironment.getApplication(), null, new GhostUpdateOptions());
        Ghost ghost = new Ghost();
        // Due north, about 111 m a point, 100 s a point; the racer started at 1000 s.
        ghost.ghostpoints = new LatLng[]{new LatLng(51.500, -0.1), new LatLng(51.501, -0.1), new LatLng(51.502, -0.1)};
        ghost.ghostTimes = new int[]{0, 100, 200};
        ghost.timeStart = 1000;
        // 51.5005 lies midway between the first two points, where the ghost is at 50 s, that is
        // 1050 s after the racer's start.
        Location halfway = new Location("gps");
        halfway.setLatitude(51.5005);
        halfway.setLongitude(-0.1);

        // At 1060 s the racer is 10 s behind the ghost, giving +10; at 1040 s the racer is 10 s
        // ahead, giving -10.
        halfway.setTime(1060 * 1000L);
        assertEquals(10, manager.getSplitTime(ghost, halfway));
        halfway.setTime(1040 * 1000L);
        assertEquals(-10, manager.getSplitTime(ghost, halfway));
        // Releases the manager built for this test.
        manager.onDestroy();
    }

    /**
     * Inserts a ghost row plus three points 750 s and 2500 m apart (0.0225° north each), so the
     * last point matches time 1500 and distance 5000; returns the new row id.
     */
    private long storeGhost(String name, int type) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", type);
        values.put("distance", 5000);
        values.put("time", 1500);
        values.put("downloaded", 1);
        values.put("enabled", 1);
        // insertOrThrow makes a failed insert fail the test at once instead of returning -1.
        long id = ghosts.insertOrThrow("main", null, values);
        for (int i = 0; i < 3; i++) {
            // Each point's key column holds the ghost's main _id.
            ghosts.execSQL("INSERT INTO points (key, time, latitude, longitude, distance, velocity, altitude) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{id, 750 * i, 51.5 + 0.0225 * i, -0.1, 2500 * i, 3.33, 20});
        }
        return id;
    }

    private int pointCount(long key) {
        // Counts the points that belong to a ghost via the cursor's row count.
        Cursor points = ghosts.rawQuery("SELECT time FROM points WHERE key=" + key, null);
        int count = points.getCount();
        points.close();
        return count;
    }

    /** A GPX track of five points due north, 10 s apart. */
    private static Uri gpxFile(String name) throws Exception {
        // Written into the cache directory, replacing any file of the same name from an earlier
        // call.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><trkseg>");
        for (int i = 0; i < 5; i++) {
            // Seconds run 0, 10, 20, 30, 40; for i = 0 an extra "0" is appended so the time reads
            // "10:00:00Z".
            gpx.append("<trkpt lat=\"").append(51.5 + 0.001 * i).append("\" lon=\"-0.1\"><ele>20</ele><time>2024-05-01T10:00:")
                    .append(10 * i).append(i == 0 ? "0" : "").append("Z</time></trkpt>");
        }
        // try-with-resources flushes and closes the writer before the uri is handed out.
        try (FileWriter out = new FileWriter(file)) {
            out.write(gpx.append("</trkseg></trk></gpx>").toString());
        }
        return Uri.fromFile(file);
    }

    /** Starts the screen and waits until its points are loaded and show the given time. */
    private static GhostHistoryActivity loaded(Intent intent, int seconds) {
        GhostHistoryActivity history = Robolectric.buildActivity(GhostHistoryActivity.class, intent).setup().get();
        TextView time = history.findViewById(R.id.activityTime);
        // The time label changes only once the points have loaded in the background, so it serves
        // as the ready signal.
        idleUntil(() -> Conversions.SecondsInToTime(seconds).contentEquals(time.getText()));
        return history;
    }

    /**
     * Up to 200 rounds of idling the main looper and sleeping 10 ms, about 2 s, so background
     * threads can post results; the final assert fails the test on timeout.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than ignored.
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Idles first so pending fragment transactions are committed, then returns the first fragment
     * of the given type or fails.
     */
    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Returns the position whose adapter id matches, or -1 when none does.
     */
    private static int indexOf(ListView list, long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) return i;
        }
        return -1;
    }

    /**
     * The row view is taken from the adapter, so the click does not depend on the list having laid
     * out children; idling afterwards runs the fragments and intents the click queues.
     */
    private static void click(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
