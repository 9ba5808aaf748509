/*
 * Runs the app's Strava features against a local UploadSitesServer that starts before each test.
 * Its address is put in Accounts.SERVER and cleared afterwards. The helpers chain: signIn walks
 * the StravaAuth web sign-in and returns its result intent; upload signs in, stores a track and
 * runs the upload service on the test thread; savesTheTrack confirms an effort and runs the stream
 * download the same way. Work done on other threads is awaited with waitFor, and saved ghosts are
 * checked by reading their points straight from the ghosts database.
 */
package com.altaza.ghostracer.strava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import com.altaza.ghostracer.AccountsActivity;
import com.altaza.ghostracer.AddGhostActivity;
import com.altaza.ghostracer.CreateGhostStravaActivity;
import com.altaza.ghostracer.CreateGhostStravaEffortActivity;
import com.altaza.ghostracer.GhostHistoryActivity;
import com.altaza.ghostracer.MainActivity;
import com.altaza.ghostracer.R;
import com.altaza.ghostracer.accounts.Accounts;
import com.altaza.ghostracer.accounts.StravaAuth;
import com.altaza.ghostracer.accounts.UploadAccountsTest;
import com.altaza.ghostracer.databases.SettingsDBHelper;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import standins.StravaServer;
import standins.UploadSitesServer;

/**
 * Strava sign-in, the main screen's token refresh, the upload, picking my effort on a
 * segment or a leaderboard effort with its stream download, starred segments and
 * routes against the Strava stand-in on loopback, which Accounts.SERVER points the app at.
 */
@RunWith(RobolectricTestRunner.class)
public class StravaTest {

    /**
     * The start time and points of the track that UploadAccountsTest.storeTrack stores; ghosts
     * downloaded from an effort must carry these same points.
     */
    private static final long START = UploadAccountsTest.START;
    private static final double[][] POINTS = UploadAccountsTest.POINTS;
    /**
     * The points of route 1 in the stand-in's strava-routes.csv.
     */
    private static final double[][] ROUTE = {{51.5, -0.1}, {51.501, -0.1}, {51.502, -0.101}, {51.503, -0.102}};

    /**
     * Made fresh before each test and stopped after it; its strava part records the activities
     * uploaded to it.
     */
    private UploadSitesServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        for (Class<?> helper : new Class<?>[]{TrackingDatabaseHelper.class, SettingsDBHelper.class, GhostsDatabaseHelper.class}) {
            // Process-wide singletons; each test's application gets its own.
            ReflectionHelpers.setStaticField(helper, "sInstance", null);
        }
        server = new UploadSitesServer();
        // Points the app at the local server; stopServer resets it to null so later tests do not
        // reach a stopped server.
        Accounts.SERVER = server.url();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        Accounts.SERVER = null;
        server.stop();
    }

    @Test
    public void accountsScreenLinksAStravaAccount() throws Exception {
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        accounts.findViewById(R.id.addFab).performClick();
        ListView sites = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sites.performItemClick(null, 0, 0);
        // Tapping the first site starts StravaAuth for a result; the test then runs the sign-in
        // itself through signIn.
        ShadowActivity.IntentForResult signIn = shadowOf(accounts).getNextStartedActivityForResult();
        assertEquals(StravaAuth.class.getName(), signIn.intent.getComponent().getClassName());
        signIn();
        // The stored token and athlete must be the ones the local server issues.
        assertEquals("strava-token-1", Accounts.getAccessToken(app, Accounts.Strava.site_code));
        assertEquals(StravaServer.ATHLETE, Accounts.getAthlete(app, Accounts.Strava.site_code));
    }

    @Test
    public void mainScreenRefreshesAnExpiredToken() throws Exception {
        // Saves an account with the token "expired", the refresh token "refresh-1" and START as
        // its expiry. Starting the main screen must swap in a new token from the server, after
        // which no expiry awaits a refresh.
        SettingsDBHelper.getInstance(app).addAccountStrava(Accounts.Strava.name, "expired", false, true,
                StravaServer.ATHLETE, "refresh-1", START);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> "strava-token-1".equals(Accounts.getAccessToken(app, Accounts.Strava.site_code)));
        assertEquals(null, SettingsDBHelper.getInstance(app).getExpiryTokenNeeded(Accounts.Strava.site_code));
    }

    @Test
    public void uploadSendsTheTrackPoints() throws Exception {
        long track = upload();
        assertEquals(1, server.strava.activities.size());
        // Every uploaded point must match the stored one, in order, within 1e-5 degrees.
        assertEquals(POINTS.length, server.strava.activities.get(0).points.size());
        for (int i = 0; i < POINTS.length; i++) {
            assertArrayEquals(POINTS[i], server.strava.activities.get(0).points.get(i), 1e-5);
        }
        try (Cursor summary = TrackingDatabaseHelper.getInstance(app).getSummary(track)) {
            summary.moveToFirst();
            // The summary's strava column must hold the id the server gave the uploaded activity,
            // linking the local track to it.
            assertEquals(server.strava.activities.get(0).id, summary.getLong(summary.getColumnIndexOrThrow("strava")));
        }
    }

    @Test
    public void myEffortOnASegmentDownloadsIntoAGhost() throws Exception {
        upload();
        // Segment 1001 of the stand-in's data file runs from the track's first point to its last.
        AddGhostActivity hub = Robolectric.buildActivity(AddGhostActivity.class).setup().get();
        ListView entries = hub.findViewById(android.R.id.list);
        // Entry 0 of the hub asks for a segment id in a dialog; the EditText is the first child of
        // the dialog's custom panel.
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog segmentId = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) segmentId.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("1001");
        segmentId.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the id starts the effort screen; the started intent is then used to build
        // that screen for real.
        Intent start = shadowOf(hub).getNextStartedActivity();
        savesTheTrack(Robolectric.buildActivity(CreateGhostStravaEffortActivity.class, start).setup().get());
    }

    @Test
    public void leaderboardEffortDownloadsIntoAGhost() throws Exception {
        upload();
        // A bare Activity serves as the caller, so the intent that Start sends can be picked up
        // from its shadow.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CreateGhostStravaActivity.Start(caller, new SearchSegment(1001, "River bank sprint", 0, 0, 0, 0));
        savesTheTrack(Robolectric.buildActivity(CreateGhostStravaActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get());
    }

    @Test
    public void starredSegmentsAreListed() throws Exception {
        signIn();
        // Entry 1 of the hub lists the starred segments; the server has exactly one.
        ListView starred = hubList(Robolectric.buildActivity(AddGhostActivity.class).setup().get(), 1);
        assertEquals(1, starred.getAdapter().getCount());
        assertEquals("River bank sprint", starred.getAdapter().getItem(0).toString());
    }

    @Test
    public void routeBecomesAGhost() throws Exception {
        // Signed in from the hub's own prompt, the next tap on its routes entry lists them.
        AddGhostActivity hub = Robolectric.buildActivity(AddGhostActivity.class).setup().get();
        assertEquals(hub.getString(R.string.add_ghost), ((Toolbar) hub.findViewById(R.id.toolbar)).getTitle().toString());
        ListView entries = hub.findViewById(android.R.id.list);
        // Without an account, entry 2 shows a prompt. Accepting it starts sign-in for a result,
        // and handing signIn's result intent back to the hub completes the account before the
        // entry is tapped again.
        entries.performItemClick(entries.getChildAt(2), 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(hub).receiveResult(shadowOf(hub).getNextStartedActivityForResult().intent, Activity.RESULT_OK, signIn());
        ListView routes = hubList(hub, 2);
        routes.performItemClick(routes.getChildAt(0), 0, 0);
        // The route list's context is the activity that started the route screen, so that
        // activity's shadow holds the intent.
        Intent open = shadowOf((Activity) routes.getContext()).getNextStartedActivity();
        GhostHistoryActivity route = Robolectric.buildActivity(GhostHistoryActivity.class, open).setup().get();
        // The save button is pressed only once the time-multiplier view has gone.
        waitFor(() -> route.findViewById(R.id.timeMultiplier).getVisibility() == View.GONE);
        route.findViewById(R.id.bt_save).performClick();
        try (Cursor ghost = GhostsDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT _id, name FROM main", null)) {
            ghost.moveToFirst();
            assertEquals("Canal towpath", ghost.getString(1));
            // Route points carry no times, so assertPoints expects 0 in their time column.
            assertPoints(ghost.getLong(0), ROUTE);
        }
    }

    @Test
    public void myActivitiesListTheSegmentsTheyRan() throws Exception {
        upload();
        AddGhostActivity hub = Robolectric.buildActivity(AddGhostActivity.class).setup().get();
        ListView entries = hub.findViewById(android.R.id.list);
        // Entry 3 lists my activities in the fragment at android.R.id.content; the test waits for
        // more than one row before tapping the first.
        entries.performItemClick(entries.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        ListView activities = hub.findViewById(android.R.id.list);
        waitFor(() -> activities.getAdapter() != null && activities.getAdapter().getCount() > 1);
        shadowOf(activities).populateItems();
        activities.performItemClick(activities.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The tapped activity's segments then show in the fragment at android.R.id.content, and
        // tapping the first row starts the effort screen with that segment as a parcelable extra.
        ListView segments = ((ListFragment) hub.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        waitFor(() -> segments.getAdapter() != null && segments.getAdapter().getCount() > 0);
        shadowOf(segments).populateItems();
        segments.performItemClick(segments.getChildAt(0), 0, 0);
        SearchSegment segment = shadowOf(hub).getNextStartedActivity().getParcelableExtra(CreateGhostStravaEffortActivity.SEGMENT);
        assertEquals(1001, segment.id);
        assertEquals("River bank sprint", segment.name);
    }

    /**
     * Picks the effort listed on the screen, confirms it and runs the stream download it starts;
     * the ghost saved carries the uploaded track's points.
     */
    private void savesTheTrack(Activity screen) throws Exception {
        ListView efforts = screen.findViewById(R.id.listView);
        waitFor(() -> efforts.getAdapter() != null);
        assertEquals(1, efforts.getAdapter().getCount());
        // populateItems makes the list build its row views, so getChildAt(0) returns a row to
        // click.
        shadowOf(efforts).populateItems();
        efforts.performItemClick(efforts.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polled because the service may not have started by the time the click returns.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        // onHandleIntent runs on the test thread, so the download is complete on return; the rowID
        // extra names the ghost it filled, or -1 if it is missing.
        Robolectric.buildService(DownLoadSegmentData.class, intent).create().get().onHandleIntent(intent);

        assertPoints(intent.getLongExtra("rowID", -1), POINTS);
    }

    private void assertPoints(long ghost, double[][] expected) {
        SQLiteDatabase ghosts = GhostsDatabaseHelper.getInstance(app).getWritableDatabase();
        // Points are read in insertion order by _id so that they line up with expected.
        try (Cursor points = ghosts.rawQuery("SELECT latitude, longitude, time FROM points WHERE key = ? ORDER BY _id",
                new String[]{String.valueOf(ghost)})) {
            assertEquals(expected.length, points.getCount());
            for (int i = 0; points.moveToNext(); i++) {
                assertArrayEquals(expected[i], new double[]{points.getDouble(0), points.getDouble(1)}, 1e-5);
                // expected is compared by reference: the track's points must be 10 apart in time
                // (0, 10, 20 and so on), while route points all carry 0.
                assertEquals(expected == POINTS ? i * 10 : 0, points.getInt(2));
            }
        }
    }

    /**
     * Opens the add-ghost hub's entry and returns the list its fragment shows once filled.
     */
    private ListView hubList(AddGhostActivity hub, int entry) throws Exception {
        ListView entries = hub.findViewById(android.R.id.list);
        entries.performItemClick(entries.getChildAt(entry), entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
        // The entry's list fragment sits in fragment_container; the test waits for its rows, then
        // populates them so callers can click its children.
        ListView list = ((ListFragment) hub.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Signs in, stores a track and uploads it through StravaUploadIntentService.
     */
    private long upload() throws Exception {
        // The active network is given the internet capability, so the app treats the device as
        // online before it uploads.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        signIn();
        long track = UploadAccountsTest.storeTrack();
        // upload must return true and start StravaUploadIntentService; that service is then built
        // from the started intent and run on the test thread.
        assertTrue(Accounts.upload(app, track));
        Intent intent = shadowOf(app).getNextStartedService();
        StravaUploadIntentService service = Robolectric.buildService(StravaUploadIntentService.class, intent).create().get();
        service.onHandleIntent(intent);
        return track;
    }

    /**
     * Opens StravaAuth, loads its sign-in page from the stand-in as the WebView would and hands
     * the page's redirect back to the screen's WebViewClient, which shows its loading page. Returns the screen's result.
     */
    private Intent signIn() throws Exception {
        Activity activity = Robolectric.buildActivity(StravaAuth.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302's Location can be handed to the WebViewClient as
        // the WebView itself would.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location"));
        // Opening and closing the asset fails the test if the loading page the client loaded is
        // not among the assets.
        activity.getAssets().open(shadowOf(webView).getLastLoadedUrl().replace("file:///android_asset/", "")).close();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /**
     * Polls up to 250 times with 20 ms of real sleep, about 5 s in all, idling the main looper
     * each round so results posted by background threads get handled; the final assert fails if
     * the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
