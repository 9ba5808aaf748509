/*
 * Shows the details of one stored ghost, chosen by the "GHOST" int extra, and follows it live
 * while the recording service runs. onCreate reads display preferences, sizes the graph and starts
 * a cursor loader whose row fills the header views. onStart registers for "newLocation" local
 * broadcasts and binds to PhoneRecordService when RecordService.isRunning. Once connected, the
 * ghost's type picks the detail object and the visible controls, and each broadcast refreshes
 * ghostDetail, the data views, the buttons and the graph. A one-second Handler loop shows elapsed
 * time while the ghost is started; onPause stops it, and onStop unbinds and unregisters.
 */
package com.altaza.ghostracer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.database.SQLiteCursorLoader;
import com.altaza.ghostracer.shared.ghost.Ghost;
import com.altaza.ghostracer.shared.ghost.GhostDetail;
import com.altaza.ghostracer.shared.ghost.GhostRealTime;
import com.altaza.ghostracer.shared.view.DataField;
import com.altaza.ghostracer.shared.view.WearViewTitleAboveUnitsSide;
import com.altaza.ghostracer.util.SettingsUtil;
import com.altaza.ghostracer.views.GraphGhostView;

import timber.log.Timber;

/**
 * kmUnits and metersUnits used below come from UnitsActivity. The activity itself acts as the
 * click listener, the preference listener and the loader callbacks.
 */
public class GhostDetailActivity extends UnitsActivity implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * onCreate sets dataInfoView0 up for split speed, dataInfoView1 for split time and
     * dataInfoViewFinish for distance to finish; GUIDE ghosts show only the finish view.
     */
    private WearViewTitleAboveUnitsSide dataInfoView0;
    private WearViewTitleAboveUnitsSide dataInfoView1;
    private WearViewTitleAboveUnitsSide dataInfoViewFinish;
    private GraphGhostView graphGhostView;
    private ImageButton cancel;
    private ImageButton start;

    private TextView tvTime;

    /**
     * Stays null until onServiceConnected runs, or until onLoadFinished reads a downloaded NORMAL
     * or GUIDE ghost while unbound. Code that dereferences it relies on mBound checks or on one of
     * those having run.
     */
    private GhostDetail ghostDetail;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every use is reached only
     * while mBound is true.
     */
    private PhoneRecordService mService;

    /**
     * Read from "pref_activity" and handed to the graph view in onCreate.
     */
    private int activityType = Constants.CYCLING;
    /**
     * Holds -1 when the intent has no "GHOST" extra, and in that case no loader is started.
     */
    private int id = 0;

    /**
     * Parsed from the string preference "pref_font_size" and applied to all three info views.
     */
    private int fontSize = 30;

    /**
     * Multiplier on a 52 dp base graph height: small is 1.0, medium 1.5 and large 2.0.
     */
    private float graphSize = 2.0f;

    /**
     * True from onServiceConnected until onServiceDisconnected or doUnbindService. It gates the
     * use of mService in the receiver, the timer and the buttons.
     */
    boolean mBound = false;
    // True from a successful bindService call until doUnbindService releases it.
    private boolean mBindRequested = false;
    // Is chronometre running.
    boolean timerRunning = false;

    /**
     * The no-argument Handler attaches to the looper of the thread that creates the activity, the
     * main thread, so the runnable may touch views.
     */
    Handler timerHandler = new Handler();

    /**
     * Each run posts itself again after 1000 ms, so the loop only ends through removeCallbacks.
     * onPause, the cancel button, a service disconnect and the broadcast receiver make that call.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            if (mBound && ghostDetail.started && tvTime != null) {
                // Get timeinseconds
                int seconds_counter = ghostDetail.getTimeOnGhost(mService);

                // Splits the elapsed seconds into clock fields: 3725 s gives hours 1, minutes 62 %
                // 60 = 2 and seconds 5, shown as "1:02:05".
                int hours = seconds_counter / 3600;
                int minutes = (seconds_counter / 60) % 60;
                int seconds = seconds_counter % 60;

                tvTime.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));
            } else {
                // While unbound or not started, the loop keeps running but shows zero time.
                tvTime.setText("0:00:00");
            }
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Broadcast receiver, receive location updates, from service
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("newLocation".equals(action) && mBound) {
                // The ghost is fetched from the service's manager on each broadcast, so its
                // started flag reflects the service. An id the manager doesn't know ends the
                // handler without touching any view.
                Ghost ghost = mService.getGhostManager().GetGhostByID(id);
                if (ghost == null) {
                    return;
                }
                // Start or stop the timer according to the ghost state
                if (ghost.started) {
                    // timerRunning records whether the receiver has posted the loop, so repeated
                    // broadcasts for a started ghost don't post it again.
                    if (!timerRunning) {
                        timerHandler.postDelayed(timerRunnable, 0);
                        timerRunning = true;
                    }
                } else {
                    if (timerRunning) {
                        timerHandler.removeCallbacks(timerRunnable);
                        timerRunning = false;
                    }
                }

                // ghostDetail is updated first so that the views, buttons and graph below all read
                // the values from this location update.
                ghostDetail.update(mService, ghost);
                UpdateViews();
                setButtons();
                graphGhostView.updateGraph(ghostDetail);
            }
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to PhoneRecordService, cast the IBinder and get the service instance
            PhoneRecordService.LocalBinder binder = (PhoneRecordService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // NORMAL shows both buttons and the time (setButtons then hides one button), GUIDE
            // swaps the split views for the finish view, and INTERVAL hides the buttons. Any other
            // type leaves visibility unchanged.
            Ghost ghost = mService.getGhostManager().GetGhostByID(id);
            if (ghost != null) {
                switch (ghost.type) {
                    case Ghost.NORMAL:
                        cancel.setVisibility(View.VISIBLE);
                        start.setVisibility(View.VISIBLE);
                        tvTime.setVisibility(View.VISIBLE);
                        break;
                    case Ghost.GUIDE:
                        dataInfoView0.setVisibility(View.GONE);
                        dataInfoView1.setVisibility(View.GONE);
                        dataInfoViewFinish.setVisibility(View.VISIBLE);
                        break;
                    case Ghost.INTERVAL:
                        cancel.setVisibility(View.GONE);
                        start.setVisibility(View.GONE);
                        tvTime.setVisibility(View.VISIBLE);
                        break;

                }
                // NORMAL and GUIDE get a new GhostRealTime built from the service's ghost, which
                // replaces any object set by the loader. INTERVAL reuses the object held by the
                // ghost manager. If the ghost is already started, the time loop begins at once.
                switch (ghost.type) {
                    case Ghost.NORMAL:
                    case Ghost.GUIDE:
                        ghostDetail = new GhostRealTime(getApplicationContext(), ghost);
                        ghostDetail.update(mService, ghost);
                        graphGhostView.updateGraph(ghostDetail);
                        UpdateViews();
                        if (ghost.started) {
                            timerHandler.postDelayed(timerRunnable, 0);
                        }
                        break;
                    case Ghost.INTERVAL:
                        ghostDetail = mService.getGhostManager().getGhostInterval(id);
                        if (ghostDetail.started) {
                            timerHandler.postDelayed(timerRunnable, 0);
                        }
                        break;
                }

                // Runs after the switch because the buttons depend on the ghostDetail chosen
                // above.
                setButtons();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
            mService = null;
            cancel.setVisibility(View.GONE);
            start.setVisibility(View.GONE);
            tvTime.setVisibility(View.GONE);
            timerHandler.removeCallbacks(timerRunnable);
            timerRunning = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghost_detail);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Show over the lock screen option
        boolean lockScreen = prefs.getBoolean("pref_lock_screen_disabled", false);
        // Lets the screen show over the lock screen and dismiss the keyguard when
        // "pref_lock_screen_disabled" is set.
        if (lockScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        // Set screen to always on option
        boolean screenAlwaysOn = prefs.getBoolean("pref_screen_always_on", false);
        if (screenAlwaysOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Landscape or portrait orientation option
        final String rotation = prefs.getString("pref_rotation", "auto");
        // A rotation value other than the three listed leaves the orientation as it was.
        if (rotation.equals("auto")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if (rotation.equals("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (rotation.equals("landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        activityType = prefs.getInt("pref_activity", Constants.CYCLING);

        String graphSizeStr = String.valueOf(prefs.getString("pref_graph_size", "medium"));
        // Any value other than "large" or "small" falls through to the medium size of 1.5.
        if (graphSizeStr.equals("large")) {
            graphSize = 2.0f;
        } else if (graphSizeStr.equals("small")) {
            graphSize = 1.0f;
        } else {
            graphSize = 1.5f;
        }

        // Integer.valueOf throws NumberFormatException if the stored string isn't a whole number.
        fontSize = Integer.valueOf(prefs.getString("pref_font_size", "30"));


        graphGhostView = findViewById(R.id.altitudeGraph);
        dataInfoView0 = findViewById(R.id.data0);
        dataInfoView1 = findViewById(R.id.data1);
        dataInfoViewFinish = findViewById(R.id.dataFinish);
        tvTime = findViewById(R.id.tvTime);
        graphGhostView.showTitle(false);

        //set graph size according to preference
        final float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels: with graphSize 1.5 and a density of 2.0, the height is 2.0 × 78 =
        // 156 px, truncated by the cast.
        int graphSizePixels = (int) (scale * (graphSize * 52f));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, graphSizePixels);
        // Keeps the graph directly above the bottom button bar whatever its height.
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.mLlayoutBottomButtons);
        graphGhostView.setLayoutParams(layoutParams);

        // Add activity setting to graph view
        graphGhostView.setActivity(this, activityType);

        graphGhostView.setKmUnits(kmUnits);

        //Initialise info views
        dataInfoView0.setFontSize(fontSize);
        dataInfoView1.setFontSize(fontSize);
        // Units are fixed here from UnitsActivity; onSharedPreferenceChanged runs setup again when
        // they change.
        dataInfoView0.setup(DataField.SPLITSPEED, kmUnits, metersUnits);
        dataInfoView1.setup(DataField.SPLITTIME, kmUnits, metersUnits);
        dataInfoViewFinish.setFontSize(fontSize);
        dataInfoViewFinish.setup(DataField.FINISH, kmUnits, metersUnits);
        // Set up start cancel buttons
        start = findViewById(R.id.start);
        start.setOnClickListener(this);

        cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(this);

        // Lets onSharedPreferenceChanged apply setting changes while this screen is open.
        prefs.registerOnSharedPreferenceChangeListener(this);

        id = getIntent().getIntExtra("GHOST", -1);
        Timber.d("Ghost Detail id = %d", id);

        // Loader id 0 is only a key; onCreateLoader ignores it and queries with the field id.
        if (id > -1) {
            // Prepare the loaders
            getSupportLoaderManager().initLoader(0, null, this);
            Timber.d("Ghost Detail init loader = %d", id);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register to receive broadcast messages but only handle them if we have a service bound
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("newLocation"));
        if (RecordService.isRunning && !mBound) {
            doBindService();
        }
        if (mBound) {
            cancel.setVisibility(View.VISIBLE);
            start.setVisibility(View.VISIBLE);
            tvTime.setVisibility(View.VISIBLE);
        } else {
            cancel.setVisibility(View.GONE);
            start.setVisibility(View.GONE);
            tvTime.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setButtons();
        if (mBound && ghostDetail != null && ghostDetail.started) {
            timerHandler.postDelayed(timerRunnable, 0);
            timerRunning = true;
        }
    }

    /**
     * Only a NORMAL ghost offers start and cancel, and only one of them at a time: cancel while
     * started, start otherwise. Other types, a null detail or no binding hide both.
     */
    private void setButtons() {
        if (mBound && ghostDetail != null) {

            if (ghostDetail.type == Ghost.NORMAL) {
                if (ghostDetail.started) {
                    cancel.setVisibility(View.VISIBLE);
                    start.setVisibility(View.GONE);
                } else {
                    cancel.setVisibility(View.GONE);
                    start.setVisibility(View.VISIBLE);
                }
            } else {
                cancel.setVisibility(View.GONE);
                start.setVisibility(View.GONE);
            }
        } else {
            cancel.setVisibility(View.GONE);
            start.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        timerHandler.removeCallbacks(timerRunnable);
        timerRunning = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unbind from the service and stop receiving messages
        doUnbindService();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Needs a non-null ghostDetail. For GUIDE, the cast holds because both onServiceConnected and
     * onLoadFinished create a GhostRealTime for that type. The finish distance appears only when
     * the nearest ghost point index is above 0 and the current location lies within 100 m of that
     * point. Otherwise it shows "0.0", and an index of 0 leaves the view unchanged.
     */
    private void UpdateViews() {

        if (ghostDetail.type == Ghost.GUIDE) {
            float distanceToFinish = 0;
            GhostRealTime ghostRealTime = (GhostRealTime) ghostDetail;
            if (ghostRealTime.nearestPoint > 0) {
                Location ghostLocation = new Location("New");
                ghostLocation.setLongitude(ghostRealTime.ghostpoints[ghostRealTime.nearestPoint].longitude);
                ghostLocation.setLatitude(ghostRealTime.ghostpoints[ghostRealTime.nearestPoint].latitude);
                if (ghostRealTime.location != null) {
                    // distanceTo returns metres: a rider 80 m from the nearest point gets the real
                    // distance to finish, while one 150 m away sees "0.0".
                    if (ghostLocation.distanceTo(ghostRealTime.location) < 100) {
                        distanceToFinish = ghostRealTime.distanceToFinish(mService);
                        dataInfoViewFinish.setDataText(Conversions.MetersToDistance(distanceToFinish, kmUnits, false));
                    } else {
                        dataInfoViewFinish.setDataText("0.0");
                    }
                } else {
                    dataInfoViewFinish.setDataText("0.0");
                }
            }
        } else {
            // Non-GUIDE ghosts refresh the split speed and split time views from the service.
            dataInfoView0.update(mService, ghostDetail);
            dataInfoView1.update(mService, ghostDetail);
        }
    }

    /**
     * Clicks do nothing while unbound. Start tells the manager to start the ghost, marks the local
     * copy started, refreshes it and starts the loop. Cancel tells the manager to cancel, stops
     * the loop and clears the finish view. setButtons then swaps the visible button.
     */
    public void onClick(View v) {


        switch (v.getId()) {
            case R.id.start:
                if (mBound) {
                    mService.getGhostManager().startGhost(id);
                    ghostDetail.started = true;
                    Ghost ghost = mService.getGhostManager().GetGhostByID(id);
                    ghostDetail.update(mService, ghost);

                    timerHandler.postDelayed(timerRunnable, 0);
                    timerRunning = true;
                }

                break;
            case R.id.cancel:
                if (mBound) {
                    mService.getGhostManager().cancelGhost(id);
                    ghostDetail.started = false;
                    timerHandler.removeCallbacks(timerRunnable);
                    timerRunning = false;
                    dataInfoViewFinish.setDataText("0.0");
                }
                break;
        }
        setButtons();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ghost_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The edit item opens EditGhostFragment as a dialog for the same ghost id.
        if (itemId == R.id.action_edit) {
            FragmentManager fm = getSupportFragmentManager();
            EditGhostFragment editGhostFragment = EditGhostFragment.newInstance(id);
            editGhostFragment.show(fm, "fragment_edit_ghost");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return new GhostCursorLoader(this, this.id);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {

        TextView ghostName = findViewById(R.id.ghostName);
        TextView ghostDistance = findViewById(R.id.ghostDistance);
        TextView ghostTime = findViewById(R.id.ghostTime);
        TextView ghostAvg = findViewById(R.id.ghostAvg);
        ImageView ghostCat = findViewById(R.id.ghostCat);
        TextView climbPercent = findViewById(R.id.tvClimbPercent);
        ImageView ghostFavourite = findViewById(R.id.ghostFavourite);

        Ghost ghost = new Ghost();

        if (cursor.moveToFirst()) {
            ghost.id = cursor.getInt(0);
            ghost.type = cursor.getInt(1);
            ghost.name = cursor.getString(2);
            ghost.distance = cursor.getLong(3);
            ghost.elevation = cursor.getInt(4);
            ghost.cat = cursor.getInt(5);
            ghost.grade = cursor.getFloat(6);
            ghost.time = cursor.getInt(7);
            ghost.autoCancel = cursor.getInt(10);

            ghostName.setText(ghost.name);
            ghostDistance.setText(Conversions.MetersToDistance(ghost.distance, kmUnits, true));
            ghostTime.setText(Conversions.SecondsInToTime(ghost.time));
            climbPercent.setText(Conversions.MetersToAltitude(ghost.elevation, metersUnits, true) + " / " + ghost.grade + "%");
            // Average speed in m/s comes from double division, for example 10000 m over 1200 s is
            // about 8.33. A time of 0 gives Infinity, or NaN when the distance is also 0.
            ghostAvg.setText(Conversions.MetersToSpeed((double) ghost.distance / (double) ghost.time, kmUnits, true));

            // Categories 1 to 4 map to the icons in reverse order, while 0 and 5 keep their own
            // number. Any other value leaves the image unchanged.
            switch (ghost.cat) {
                case 0:
                    ghostCat.setImageResource(R.drawable.ic_cat_0);
                    break;
                case 1:
                    ghostCat.setImageResource(R.drawable.ic_cat_4);
                    break;
                case 2:
                    ghostCat.setImageResource(R.drawable.ic_cat_3);
                    break;
                case 3:
                    ghostCat.setImageResource(R.drawable.ic_cat_2);
                    break;
                case 4:
                    ghostCat.setImageResource(R.drawable.ic_cat_1);
                    break;
                case 5:
                    ghostCat.setImageResource(R.drawable.ic_cat_5);
                    break;
            }
            // A non-zero "enabled" column shows the filled favourite icon.
            if (cursor.getInt(8) != 0) {
                ghostFavourite.setImageResource(R.drawable.ic_fav_true);

            } else {
                ghostFavourite.setImageResource(R.drawable.ic_fav_false);
            }

            // Only when unbound and the ghost is downloaded does the loader build the detail, so
            // the graph shows without the service. Once bound, onServiceConnected owns
            // ghostDetail.
            if (!mBound && cursor.getInt(9) == 1) {
                if (ghost.type == Ghost.NORMAL || ghost.type == Ghost.GUIDE) {
                    GhostRealTime ghostRealTime = new GhostRealTime(getApplicationContext(), ghost);
                    ghostDetail = ghostRealTime;
                    graphGhostView.updateGraph(ghostRealTime);

                }
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * Being a static nested class, it holds no implicit reference to the activity, only the
     * context passed to the superclass.
     */
    public static class GhostCursorLoader extends SQLiteCursorLoader {
        int id = 0;

        public GhostCursorLoader(Context context, int id) {
            super(context);
            this.id = id;
        }

        @Override
        public Cursor loadCursor() {
            // Reads the row whose _id equals the ghost id; onLoadFinished uses only the first row
            // returned.
            SQLiteDatabase db = GhostsDatabaseHelper.getInstance(getContext()).getReadableDatabase();
            return db.rawQuery(
                    "SELECT _id ,type, name , distance , elevation , cat , grade ,time ,enabled,downloaded,auto_cancel FROM main WHERE _id=" + id, null);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("pref_rotation")) {

            final String rotation = sharedPreferences.getString("pref_rotation", "auto");

            if (rotation.equals("auto")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else if (rotation.equals("portrait")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (rotation.equals("landscape")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (key.equals("pref_screen_always_on")) {
            if (sharedPreferences.getBoolean("pref_screen_always_on", false)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else if (key.equals("pref_lock_screen_disabled")) {
            if (sharedPreferences.getBoolean("pref_lock_screen_disabled", false)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        } else if (key.equals("pref_font_size")) {
            fontSize = Integer.valueOf(sharedPreferences.getString("pref_font_size", "30"));
            dataInfoView0.setFontSize(fontSize);
            dataInfoView1.setFontSize(fontSize);
            dataInfoViewFinish.setFontSize(fontSize);
        } else if (key.equals("pref_activity")) {
            // Only the field is updated here.
            activityType = sharedPreferences.getInt("pref_activity", Constants.CYCLING);

        } else if (key.equals("pref_units")) {
            // A unit change runs setup again on all three views and on the graph so that values
            // are shown in the new units.
            kmUnits = SettingsUtil.isKmUnits(sharedPreferences);
            dataInfoView0.setup(DataField.SPLITSPEED, kmUnits, metersUnits);
            dataInfoView1.setup(DataField.SPLITTIME, kmUnits, metersUnits);
            dataInfoViewFinish.setup(DataField.FINISH, kmUnits, metersUnits);
            graphGhostView.setKmUnits(kmUnits);

        } else if (key.equals("pref_altitude")) {
            // An altitude unit change runs setup again on the two split views.
            metersUnits = SettingsUtil.isMetersUnits(sharedPreferences);
            dataInfoView0.setup(DataField.SPLITSPEED, kmUnits, metersUnits);
            dataInfoView1.setup(DataField.SPLITTIME, kmUnits, metersUnits);

        } else if (key.equals("pref_graph_size")) {
            String graphSizeStr = String.valueOf(sharedPreferences.getString("pref_graph_size", "medium"));

            if (graphSizeStr.equals("large")) {
                graphSize = 2.0f;
            } else if (graphSizeStr.equals("small")) {
                graphSize = 1.0f;
            } else {
                graphSize = 1.5f;
            }

            //set graph size according to preference
            final float scale = getResources().getDisplayMetrics().density;
            // Uses the same dp-to-pixel sizing as onCreate, so medium at density 2.0 is again 156
            // px.
            int graphSizePixels = (int) (scale * (graphSize * 52f));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, graphSizePixels);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.mLlayoutBottomButtons);
            graphGhostView.setLayoutParams(layoutParams);

        }
    }

    /**
     * Bind service
     */
    public void doBindService() {
        // Bind to PhoneRecordService
        mBindRequested = getApplicationContext().bindService(new Intent(this, PhoneRecordService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Clears mBound itself because Android doesn't call onServiceDisconnected on a normal unbind.
     * mService keeps its last reference, but each use is guarded by mBound.
     */
    public void doUnbindService() {
        // Unbinding a connection that was never bound throws, hence the guard. The unbind goes
        // through the application context because the bind was made on it.
        if (mBindRequested) {
            getApplicationContext().unbindService(mConnection);
            mBindRequested = false;
            mBound = false;
        }
    }

}
