/*
 * Before each test, the database helper singletons are reset, the upload server is started,
 * Accounts.SERVER is pointed at its url and the network is set online. After each test, SERVER is
 * cleared and the server stopped. signIn pushes an auth activity through the server's 302
 * redirect, storeTrack writes a three-point track, and runStartedService runs the next started
 * IntentService on the test thread. uploaded reads a site's column from the track summary.
 * Together they check the stored tokens, the JSON each site receives, the account screen's
 * add-and-auto-upload flow, and that an upload made offline is held until the network returns.
 */
package com.altaza.ghostracer.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.altaza.ghostracer.AccountsActivity;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.databases.SettingsDBHelper;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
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

import standins.UploadSitesServer;

/**
 * Upload accounts and uploads against the SmashRun and Runkeeper stand-in
 * on loopback, which Accounts.SERVER points the app at.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadAccountsTest {

    /**
     * Location rows are stamped START plus 10 per point, so the Runkeeper path's timestamps read
     * 0, 10 and 20.
     */
    public static final long START = 1700000000L;
    /**
     * Latitude and longitude pairs, checked one by one against what each site receives.
     */
    public static final double[][] POINTS = {{51.5, -0.1}, {51.501, -0.1}, {51.502, -0.101}};

    private UploadSitesServer server;
    private Application app;
    /**
     * Holds the active NetworkInfo while offline so network(true) can put it back.
     */
    private NetworkInfo connection;

    @Before
    public void startServer() throws Exception {
        for (Class<?> helper : new Class<?>[]{TrackingDatabaseHelper.class, SettingsDBHelper.class}) {
            // Process-wide singletons; each test's application gets its own.
            ReflectionHelpers.setStaticField(helper, "sInstance", null);
        }
        server = new UploadSitesServer();
        Accounts.SERVER = server.url();
        app = RuntimeEnvironment.getApplication();
        // On this first call nothing is saved yet, so only the capabilities change.
        network(true);
    }

    @After
    public void stopServer() {
        Accounts.SERVER = null;
        server.stop();
    }

    @Test
    public void smashRunSignInStoresItsToken() throws Exception {
        signIn(SmashRunAuthActivity.class);
        assertEquals("smashrun-token-1", Accounts.getAccessToken(app, Accounts.SmashRun.site_code));
    }

    @Test
    public void runkeeperSignInStoresItsToken() throws Exception {
        signIn(RunkeeperAuthActivity.class);
        assertEquals("runkeeper-token-1", Accounts.getAccessToken(app, Accounts.RunKeeper.site_code));
    }

    @Test
    public void accountsScreenAddsAnAccountThatAutoUploads() throws Exception {
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        accounts.findViewById(R.id.addFab).performClick();
        ListView sites = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 with id 2 picks Runkeeper, as the next assertion shows; the row view may be
        // null here.
        sites.performItemClick(null, 2, 2);
        // The picker only starts the auth screen for a result; the test signs in on its own and
        // then delivers RESULT_OK.
        ShadowActivity.IntentForResult signIn = shadowOf(accounts).getNextStartedActivityForResult();
        assertEquals(RunkeeperAuthActivity.class.getName(), signIn.intent.getComponent().getClassName());
        signIn(RunkeeperAuthActivity.class);
        shadowOf(accounts).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());

        ListView list = accounts.findViewById(R.id.listView);
        // The account list loads off the main thread, so this polls up to 250 times 20 ms, about 5
        // s.
        for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Lays out the adapter's rows so getChildAt(0) returns a view.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals(Accounts.RunKeeper.name, ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        row.findViewById(R.id.checkBox).performClick();

        // Auto upload for the new track must start the Runkeeper upload service.
        Accounts.autoUpload(app, storeTrack());
        runStartedService(RunkeeperUploadIntentService.class);
        assertEquals(1, server.runkeeper.activities.size());
    }

    @Test
    public void smashRunUploadSendsTheTrackPoints() throws Exception {
        signIn(SmashRunAuthActivity.class);
        long track = storeTrack();
        assertTrue(Accounts.upload(app, track));
        runStartedService(SmashRunUploadIntentService.class);

        assertEquals(1, server.smashRun.activities.size());
        JSONObject activity = new JSONObject(server.smashRun.activities.get(0));
        // In recordingValues, array 2 holds the latitudes and array 3 the longitudes, index by
        // index with POINTS.
        JSONArray values = activity.getJSONArray("recordingValues");
        for (int i = 0; i < POINTS.length; i++) {
            assertEquals(POINTS[i][0], values.getJSONArray(2).getDouble(i), 1e-9);
            assertEquals(POINTS[i][1], values.getJSONArray(3).getDouble(i), 1e-9);
        }
        // The track's smashrun column reads 1 after a successful upload.
        assertEquals(1, uploaded(track, "smashrun"));
    }

    @Test
    public void runkeeperUploadSendsTheTrackPoints() throws Exception {
        signIn(RunkeeperAuthActivity.class);
        long track = storeTrack();
        assertTrue(Accounts.upload(app, track));
        runStartedService(RunkeeperUploadIntentService.class);

        assertEquals(1, server.runkeeper.activities.size());
        JSONArray path = new JSONObject(server.runkeeper.activities.get(0)).getJSONArray("path");
        assertEquals(POINTS.length, path.length());
        for (int i = 0; i < POINTS.length; i++) {
            assertEquals(POINTS[i][0], path.getJSONObject(i).getDouble("latitude"), 1e-9);
            assertEquals(POINTS[i][1], path.getJSONObject(i).getDouble("longitude"), 1e-9);
            assertEquals(i * 10, path.getJSONObject(i).getLong("timestamp"));
        }
        assertEquals(1, uploaded(track, "runkeeper"));
    }

    @Test
    public void withoutNetworkTheUploadWaits() throws Exception {
        signIn(RunkeeperAuthActivity.class);
        long track = storeTrack();
        network(false);
        // Confirms the app's own network check now sees no connection.
        assertFalse(NetworkTest.networkOnly(app));
        Accounts.upload(app, track);
        runStartedService(RunkeeperUploadIntentService.class);
        assertTrue(server.runkeeper.activities.isEmpty());
        // Offline, nothing reaches the server and the runkeeper column stays -1.
        assertEquals(-1, uploaded(track, "runkeeper"));

        // Restores the saved NetworkInfo and sets Wi-Fi and internet capabilities again.
        network(true);
        Accounts.upload(app, track);
        runStartedService(RunkeeperUploadIntentService.class);
        assertEquals(1, server.runkeeper.activities.size());
    }

    /**
     * Opens the sign-in screen, loads its sign-in page from the stand-in as the WebView would and
     * hands the page's redirect back to the screen's WebViewClient.
     */
    private void signIn(Class<? extends Activity> screen) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // A real HTTP request to the loopback server for the page the WebView was asked to load.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302's Location header can go to the WebViewClient the
        // way a WebView would pass it.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location"));
        // The sign-in finishes the activity after its token exchange, so this polls up to 5 s.
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * A run stored as the recording service stores it: key row, location rows, saveTrack.
     */
    public static long storeTrack() {
        Application app = RuntimeEnvironment.getApplication();
        TrackingDatabaseHelper db = TrackingDatabaseHelper.getInstance(app);
        long id = db.startNewTrack(START, 1);
        for (int i = 0; i < POINTS.length; i++) {
            ContentValues values = new ContentValues();
            values.put("key", id);
            values.put("timeStamp", START + i * 10);
            values.put("latitude", POINTS[i][0]);
            values.put("longitude", POINTS[i][1]);
            // Distances 0, 100 and 200 for the three points; saveTrack's 200 and 20 match the last
            // row's distance and time offset.
            values.put("distance", i * 100);
            values.put("altitude", 10f);
            db.newLocationEntry(app, values);
        }
        db.saveTrack(id, START, 200, 20, 1);
        return id;
    }

    private void runStartedService(Class<? extends IntentService> type) throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        IntentService service = Robolectric.buildService(type, intent).create().get();
        // Class.getMethod finds only public methods, so the service must declare onHandleIntent
        // public; it runs here on the test thread, not on the IntentService worker.
        type.getMethod("onHandleIntent", Intent.class).invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long uploaded(long track, String column) {
        try (Cursor summary = TrackingDatabaseHelper.getInstance(app).getSummary(track)) {
            summary.moveToFirst();
            return summary.getLong(summary.getColumnIndexOrThrow(column));
        }
    }

    /**
     * Going offline saves the active NetworkInfo and clears it. Going online restores any saved
     * info and gives the active network Wi-Fi transport with internet capability.
     */
    private void network(boolean online) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        if (online) {
            if (connection != null) {
                shadowOf(connectivity).setActiveNetworkInfo(connection);
            }
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // getActiveNetwork is read after the restore, so the capabilities attach to the
            // network that is now active.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        } else {
            connection = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
    }
}
