/*
 * Shows the stored summary, ghost results and laps for one recorded activity, and lets the user
 * export, upload, share or open it elsewhere. Loader 0 reads the summary row. When that row is
 * non-empty, it fills the header, sets activityType and the service ids, and only then starts
 * loaders 1 and 2, whose cursors are turned into table rows. Export goes through the system
 * create-document picker: onActivityResult hands the chosen uri to a background task that writes
 * GPX or TCX, then shows a snackbar with a share action. The rowId, activityType and unit flags
 * are shared state read by every row builder, exporter and upload call, and a "newUpload" local
 * broadcast forces the summary to reload while the fragment is started.
 */
package com.altaza.ghostracer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.accounts.Accounts;
import com.altaza.ghostracer.accounts.NetworkTest;
import com.altaza.ghostracer.databases.SettingsDBHelper;
import com.altaza.ghostracer.gpx.GPX;
import com.altaza.ghostracer.gpx.TCX;
import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.database.SQLiteCursorLoader;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.util.SettingsUtil;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import timber.log.Timber;

public class FinishFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks {
    /**
     * Request codes that createFile passes to startActivityForResult and that onActivityResult
     * matches. createFileOld also compares its type argument against them to pick the extension
     * and exporter.
     */
    private static final int CREATE_GPX_FILE = 101;
    private static final int CREATE_TCX_FILE = 102;
    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ROW_ID = "rowId";

    Button strava, runkeeper, smashrun;
    LinearLayout lapsCard, ghostsCard, webCard;
    TextView tvCrouton, tDistance, tTime, tSpeed , tSpeedLabel, tCalories, tElevationgain, ghostSpeedLabel, lapsSpeedLabel;
    /**
     * rowId is the database record that every loader, export and upload acts on. The three service
     * ids start at zero and are filled from the summary cursor; a value above zero is what makes
     * the matching button visible and its click open a link.
     */
    private long rowId, runkeeperID, smashRunId, stravaActivityId;
    /**
     * Chooses pace display when running and speed display otherwise. It holds the preference value
     * until the summary row replaces it with the stored type.
     */
    private int activityType = Constants.CYCLING, uploadID;
    private SharedPreferences settings;
    /**
     * Built from the summary's start time plus the app name once loader 0 delivers a row.
     * createFile uses it as the suggested export file name.
     */
    protected String exportName;
    /**
     * Main-thread handler whose pending messages are all removed in onDestroy.
     */
    private final Handler mHandler = new Handler();
    /**
     * Unit flags read each time a row or summary value is formatted. They are kept current by
     * onSharedPreferenceChanged, but text already on screen is not redrawn when they change.
     */
    private boolean kmUnits = true, metersUnits = true;
    /**
     * Resolved in onActivityCreated and used to colour the ghost time-difference column.
     */
    private int colourRed, colourGreen;

    CoordinatorLayout coordinatorLayout;

    /**
     * Packs the row id into the arguments bundle so the system can rebuild the fragment with the
     * same record after recreation.
     */
    public static FinishFragment newInstance(long _rowId) {
        FinishFragment fragment = new FinishFragment();
        Bundle args = new Bundle();
        args.putLong(ROW_ID, _rowId);
        fragment.setArguments(args);
        return fragment;
    }

    public FinishFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get our rowId from the bundle
        rowId = getArguments().getLong(ROW_ID, 0);
        // The same default preferences instance is used for the unit flags, the activity type and
        // the mobile-data permission flag in onClick.
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        activityType = settings.getInt("pref_activity", Constants.CYCLING);
        metersUnits = SettingsUtil.isMetersUnits(settings);
        kmUnits = SettingsUtil.isKmUnits(settings);
        // Registered here and removed in onDestroy, so unit changes are tracked across view
        // recreation for the whole life of the fragment.
        settings.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_finish, container, false);

        // Initialise all the views we interact with later
        tDistance = view.findViewById(R.id.activityDistance);
        tTime = view.findViewById(R.id.activityTime);
        tSpeed = view.findViewById(R.id.activityAvg);
        tSpeedLabel = view.findViewById(R.id.activityAvgLabel);
        tCalories = view.findViewById(R.id.activityCalories);
        tElevationgain = view.findViewById(R.id.activityElevationGain);

        Button export = view.findViewById(R.id.export);
        export.setOnClickListener(this);
        Button upload = view.findViewById(R.id.upload);
        upload.setOnClickListener(this);
        upload.setOnLongClickListener(this);
        Button map = view.findViewById(R.id.map);
        map.setOnClickListener(this);
        Button graph = view.findViewById(R.id.graph);
        graph.setOnClickListener(this);
        webCard = view.findViewById(R.id.cardViewWeb);
        ghostsCard = view.findViewById(R.id.cardViewGhosts);
        lapsCard = view.findViewById(R.id.cardViewLaps);
        strava = view.findViewById(R.id.strava);
        strava.setOnClickListener(this);
        runkeeper = view.findViewById(R.id.runkeeper);
        runkeeper.setOnClickListener(this);
        smashrun = view.findViewById(R.id.smashrun);
        smashrun.setOnClickListener(this);

        ghostSpeedLabel = view.findViewById(R.id.ghostSpeed);
        lapsSpeedLabel = view.findViewById(R.id.lapsSpeedLabel);
        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

        // All service ids are still zero at this point, so every service button is set to GONE
        // until the summary arrives.
        updateButtons();

        // Loader 0 reads the summary; its callback is what starts loaders 1 and 2. This loader is
        // built here, so it captures the rowId that came from the arguments.
        getLoaderManager().initLoader(0, null, this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getColor(int) is the resource-only form; the colours are cached because each ghost row
        // needs one of them.
        colourRed = getResources().getColor(R.color.custom_theme_red);
        colourGreen = getResources().getColor(R.color.custom_theme_green);

        // Assumes the host is a FinishActivity; any other host throws ClassCastException here. The
        // ghost and lap loaders, map, graph, upload and export calls all use this value, while the
        // summary loader already holds the one taken from the arguments.
        rowId = ((FinishActivity) getActivity()).databaseId;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver only listens between onStart and onStop, so a "newUpload" broadcast sent
        // while the fragment is stopped is not seen here. The forceLoad on the next start covers
        // that case.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("newUpload"));
        // Re-reads the summary on every start, which refreshes the service ids and button
        // visibility. This needs the loader created in onCreateView, because getLoader returns
        // null for an id that was never initialised.
        getLoaderManager().getLoader(0).forceLoad();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        settings.unregisterOnSharedPreferenceChangeListener(this);
        // Passing null removes every pending callback and message, so nothing posted to this
        // handler runs after destruction.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two keys that affect formatting are handled; any other preference change is
        // ignored.
        if (key.equals("pref_units")) {
             kmUnits = SettingsUtil.isKmUnits(settings);
        } else if (key.equals("pref_altitude")) {
            metersUnits = SettingsUtil.isMetersUnits(settings);
        }
    }

    /**
     * Each of the three service buttons is shown when its id is above zero and hidden otherwise.
     * The web card is only ever made visible here, never hidden again. The null checks cover calls
     * made before onCreateView has found the buttons.
     */
    private void updateButtons(){
        if (strava != null){
            if(stravaActivityId > 0) {
                webCard.setVisibility(View.VISIBLE);
                strava.setVisibility(View.VISIBLE);
            } else
                strava.setVisibility(View.GONE);
        }
        if (runkeeper != null){
            if(runkeeperID > 0) {
                webCard.setVisibility(View.VISIBLE);
                runkeeper.setVisibility(View.VISIBLE);
            } else
                runkeeper.setVisibility(View.GONE);

        }
        if (smashrun != null){
            if(smashRunId > 0) {
                webCard.setVisibility(View.VISIBLE);
                smashrun.setVisibility(View.VISIBLE);
            } else
                smashrun.setVisibility(View.GONE);
        }

    }

    /**
     * Appends one row to the ghosts table with four columns: name, speed or pace, time, and time
     * difference. It needs the fragment's view to exist, because getView() is dereferenced
     * directly.
     */
    public void createTableRowGhosts(String ghostName, float speed, int time, int diff){
        // Get a reference to the TableLayout
        TableLayout tableLayoutGhosts = getView().findViewById(R.id.tableLayoutGhosts);
        // Create a new row to be added
        TableRow tableRow = new TableRow(getActivity());

        //set params
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

        // Set some layout attributes
        int px = (int) (4 * getActivity().getResources().getDisplayMetrics().density);
        params.setMargins(px, 0, px, 0);

        //setup params for extra text field
        TableRow.LayoutParams textViewParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2);

        tableRow.setLayoutParams(params);
        // Add a TextView
        TextView textName = new TextView(getActivity());
        textName.setLayoutParams(textViewParams);
        textName.setSingleLine(true);
        textName.setText(ghostName);

        // Add a TextView
        TextView distView = new TextView(getActivity());
        distView.setLayoutParams(params);
        distView.setGravity(Gravity.CENTER_HORIZONTAL);
        // For running, speed is formatted as pace; otherwise as speed. In both cases the value is
        // in metres per second and the kmUnits flag chooses the unit.
        if (activityType == Constants.RUNNING)
            distView.setText(Conversions.MetersToPace(speed, kmUnits, false));
        else
            distView.setText(Conversions.MetersToSpeed(speed, kmUnits, false));

        // Add a TextView
        TextView timeView = new TextView(getActivity());
        timeView.setLayoutParams(params);
        timeView.setGravity(Gravity.CENTER_HORIZONTAL);
        timeView.setText(Conversions.SecondsInToTime(time));

        // Add a TextView
        TextView diffView = new TextView(getActivity());
        diffView.setLayoutParams(params);
        diffView.setGravity(Gravity.CENTER_HORIZONTAL);
        // A strictly negative difference is drawn green, while zero or positive is drawn red. For
        // example, -12 is green and 0 is red, and both are then formatted by SecondsInToTime.
        if (diff < 0){
            diffView.setTextColor(colourGreen);
        }
        else {
            diffView.setTextColor(colourRed);
        }
        diffView.setText(Conversions.SecondsInToTime(diff));

        // Add the TableRow to the TableLayout
        tableRow.addView(textName);
        tableRow.addView(distView);
        tableRow.addView(timeView);
        tableRow.addView(diffView);
        tableLayoutGhosts.addView(tableRow, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Appends one lap row. It shares the margin and weight setup of the ghost rows, but computes
     * speed locally from the lap's distance and time.
     */
    public void createTableRowLaps(int lapNum, int dist, int time){
        // Get a reference to the TableLayout
        TableLayout tableLayoutLaps = getView().findViewById(R.id.tableLayoutLaps);
        // Create a new row to be added
        TableRow tableRow = new TableRow(getActivity());

        //set params
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

        // Set some layout attributes
        int px = (int) (4 * getActivity().getResources().getDisplayMetrics().density);
        params.setMargins(px, 0, px, 0);

        //setup params for extra text field
        TableRow.LayoutParams textViewParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2);

        tableRow.setLayoutParams(params);
        // Add a TextView
        TextView textLap = new TextView(getActivity());
        textLap.setLayoutParams(textViewParams);
        textLap.setSingleLine(true);
        textLap.setText(lapNum + "");

        // Add a TextView
        TextView distView = new TextView(getActivity());
        distView.setLayoutParams(params);
        distView.setGravity(Gravity.CENTER_HORIZONTAL);
        distView.setText(Conversions.MetersToDistance(dist, kmUnits, false));

        // Float division gives metres per second, for example 1000 m / 250 s = 4.0. A zero time
        // gives Infinity, or NaN when the distance is also zero, instead of throwing, and that
        // value goes to the formatter.
        float speed = (float)dist/(float)time;//m/s

        // Add a TextView
        TextView speedView = new TextView(getActivity());
        speedView.setLayoutParams(params);
        speedView.setGravity(Gravity.CENTER_HORIZONTAL);
        if (activityType == Constants.RUNNING)
            speedView.setText(Conversions.MetersToPace(speed, kmUnits, false));
        else
            speedView.setText(Conversions.MetersToSpeed(speed, kmUnits, false));

        // Add a TextView
        TextView timeView = new TextView(getActivity());
        timeView.setLayoutParams(params);
        timeView.setGravity(Gravity.CENTER_HORIZONTAL);
        timeView.setText(Conversions.SecondsInToTime(time));

        // Add the TableRow to the TableLayout
        tableRow.addView(textLap);
        tableRow.addView(distView);
        tableRow.addView(timeView);
        tableRow.addView(speedView);
        tableLayoutLaps.addView(tableRow, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    Timber.i("request permissions results");
        // Only request code 1 is handled. On a grant, the export dialog is opened again with the
        // current exportName; on a denial or an empty result arrays nothing happens.
        if (requestCode == 1) {
            // If request is cancelled result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showExportDialog(exportName);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.upload:
                // Long press on upload lets the user pick a single account, instead of the
                // uploadAll path that a short press takes.
                SettingsDBHelper mSettingsDB = SettingsDBHelper.getInstance(getActivity());
                mSettingsDB.getAccountList();

                final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                // The dialog lists this cursor's rows using the "name" column as the label. The
                // cursor is closed in the dismiss listener, so it stays open for as long as the
                // dialog is shown.
                final Cursor accounts = mSettingsDB.getAllAccounts();
                builderSingle.setCursor(accounts, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                       // which is the row position in the accounts cursor, not an account id, and
                       // it is passed as-is to uploadSingle together with this activity's rowId.
                       Accounts.uploadSingle(getActivity(), which, rowId);
                   }}, "name");
                builderSingle.setTitle(R.string.accounts);
                builderSingle.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        accounts.close();
                    }
                });
                builderSingle.create().show();
                return true;
            default:
                return false;
        }
    }

    @Override
    @TargetApi(23)
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.export:
                showExportDialog(exportName);
                break;
            case R.id.upload:
                    // When networkOnly reports true and the stored phoneNetworkAllow flag is
                    // false, the user is asked first. Otherwise the upload starts at once. Each
                    // path shows the no-accounts dialog when Accounts.upload returns false.
                    if (NetworkTest.networkOnly(getActivity())) {
                        if (!settings.getBoolean("phoneNetworkAllow", false)) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Data usage")
                                    .setMessage(getString(R.string.mobile_data_use))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            SharedPreferences.Editor editor = settings.edit();
                                            editor.putBoolean("phoneNetworkAllow", true);
                                            // commit writes synchronously, so the flag is stored
                                            // before the upload starts and later clicks skip the
                                            // question.
                                            editor.commit();

                                            if (!Accounts.upload(getActivity(), rowId))
                                                showNoAccounts();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        // Choosing no dismisses the dialog without uploading and
                                        // without saving anything, so the question is asked again
                                        // next time.
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        } else {
                            if (!Accounts.upload(getActivity(), rowId))
                                showNoAccounts();
                        }
                    } else {
                        if (!Accounts.upload(getActivity(), rowId))
                            showNoAccounts();
                    }
                break;
            case R.id.map:
                // Map and graph screens receive the row id under the extra key "id" and load their
                // own data from it.
                intent = new Intent(getActivity(), FinishedMapActivity.class);
                intent.putExtra("id", rowId);
                startActivity(intent);
                break;
            case R.id.graph:
                intent = new Intent(getActivity(), ChartActivity.class);
                intent.putExtra("id", rowId);
                startActivity(intent);
                break;
            case R.id.strava:
                // Links are opened only for a positive id, which matches the rule updateButtons
                // uses to show these buttons.
                if (stravaActivityId > 0)
                    goToUrl("http://www.strava.com/activities/" + stravaActivityId);
                break;
            case R.id.runkeeper:
                if (runkeeperID > 0)
                    goToUrl("http://www.runkeeper.com");
                break;
            case R.id.smashrun:
                if (smashRunId > 0)
                    goToUrl("http://www.smashrun.com");
                break;
        }
    }

    /**
     * Offers to open AccountsActivity so the user can add an account, then retry the upload by
     * hand.
     */
    private void showNoAccounts(){
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.accounts)
                .setMessage(R.string.no_accounts_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(getActivity(), AccountsActivity.class);
                        startActivity(i);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Used in the finally blocks of both export tasks. On success the streams were already closed
     * explicitly, so this second close is harmless, and any IOException from it is dropped.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Starts ACTION_VIEW directly, so ActivityNotFoundException is thrown when no app can handle
     * the uri.
     */
    private void goToUrl(String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        // The default label falls through to case 0, so any unknown id also gets a summary loader.
        switch (id) {
            default:
            case 0:
                return new SummaryCursorLoader(getActivity(), rowId);
            case 1:
                return new GhostsCursorLoader(getActivity(), rowId);
            case 2:
                return new LapCursorLoader(getActivity(), rowId);
        }

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks signature delivers Object; it is cast and sent on to the Cursor
        // overload below.
        onLoadFinished(loader, (Cursor) data);
    }

    /**
     * Dispatches on loader id. Each case ignores null or empty cursors, so a missing summary
     * leaves the screen at its layout defaults and never starts loaders 1 and 2.
     */
    public void onLoadFinished(Loader loader, Cursor cursor) {

        switch (loader.getId()) {
            case 0:
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Columns are read by position: 2 is the start time in seconds, multiplied by
                    // 1000 for milliseconds, then 3 time, 4 distance, 5 activity type, and 6 and 7
                    // service ids. The smashrun id is looked up by column name.
                    int time = cursor.getInt(3);
                    int distance = cursor.getInt(4);
                    exportName = Conversions.timeToYY_mm_dd(cursor.getLong(2) * 1000L) + " " + this.getString(R.string.ghostracer_app_name);
                    activityType = cursor.getInt(5);
                    stravaActivityId = cursor.getLong(6);
                    runkeeperID = cursor.getLong(7);
                    smashRunId = cursor.getLong(cursor.getColumnIndex("smashrun"));
                    updateButtons();
                    // Average speed in metres per second, for example 10000 m / 2000 s = 5.0.
                    // Because this is double division, a zero time yields Infinity or NaN instead
                    // of an exception.
                    double speed = (double) distance / time;//m/s

                    tDistance.setText(Conversions.MetersToDistance(distance, kmUnits, true));
                    tTime.setText(Conversions.SecondsInToTime(time));

                    // Calories and elevation gain sit at indexes 9 and 10 and are read only when
                    // the cursor has more than 9 columns. Otherwise those two fields keep their
                    // layout text.
                    if (cursor.getColumnCount() > 9) {
                        int calories = cursor.getInt(9);
                        int elevationGain = cursor.getInt(10);

                        // Zero or negative values show "-" rather than a number, for both calories
                        // and elevation gain.
                        if (calories > 0) {
                            tCalories.setText(calories + "");
                        } else {
                            tCalories.setText("-");
                        }

                        if (elevationGain > 0) {
                            tElevationgain.setText(Conversions.MetersToAltitude(elevationGain, metersUnits, true));
                        } else {
                            tElevationgain.setText("-");
                        }

                    }

                    // Only the running branch relabels the ghost and lap headers to pace; the
                    // other branch leaves them as they are in the layout.
                    if (activityType == Constants.RUNNING) {
                        tSpeedLabel.setText(getResources().getString(R.string.avg_pace));
                        tSpeed.setText(Conversions.MetersToPace(speed, kmUnits, true));

                        ghostSpeedLabel.setText(R.string.pace);
                        lapsSpeedLabel.setText(R.string.pace);
                    } else {
                        tSpeedLabel.setText(getResources().getString(R.string.avg_speed));
                        tSpeed.setText(Conversions.MetersToSpeed(speed, kmUnits, true));
                    }

                    // These start only after a non-empty summary, so the rows they build already
                    // see the stored activityType. initLoader does not rebuild a loader that
                    // already exists with the same id.
                    getLoaderManager().initLoader(1, null, this);
                    getLoaderManager().initLoader(2, null, this);
                }
                break;
            case 1:
                if (cursor != null && cursor.getCount() > 0) {
                    ghostsCard.setVisibility(View.VISIBLE);
                    // A fresh cursor sits before the first row, so moveToNext visits every row.
                    // Column 2 is the name, 5 the speed, 4 the time and 6 the difference.
                    while (cursor.moveToNext())
                        createTableRowGhosts(cursor.getString(2), cursor.getFloat(5), cursor.getInt(4), cursor.getInt(6));
                }
                break;
            case 2:
                if (cursor != null && cursor.getCount() > 0) {
                    lapsCard.setVisibility(View.VISIBLE);
                    // Lap rows read columns 0, 1 and 2 as lap number, distance and time, in that
                    // order.
                    while (cursor.moveToNext())
                        createTableRowLaps(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * @desc Create dialog for creating and exporting workout as a gpx or tcx file
     */

    public void showExportDialog(final String filename) {
        // The dialog offers two items. Index 0 maps to the GPX request code and any other index to
        // TCX. createFile then takes the suggested name from exportName rather than from the
        // filename argument.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.export));
        final CharSequence[] items = {".GPX", ".TCX"};
        final EditText input = new EditText(getActivity());

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final int requestCode;
                if (which == 0) {
                    requestCode = CREATE_GPX_FILE;
                }
                else {
                    requestCode = CREATE_TCX_FILE;
                }
                createFile(requestCode);
            }
        });

        builder.create().show();
    }

    /**
     * Writes straight to an app folder on external storage without the picker. The name is made
     * unique by adding a counter: if "x.gpx" exists it tries "x(1).gpx", then "x(2).gpx", until a
     * free name is found. The file is then wrapped in a FileProvider uri and passed to the export
     * task.
     */
    private void createFileOld(String filename, int type) {

        String gpxName;
        String rootDir = Environment.getExternalStorageDirectory().toString() + File.separator + getString(R.string.ghostracer_app_name);
        File root = new File(rootDir);
        Timber.i("export, get root");
        if (!root.exists()) {
            // A failed mkdir only logs and shows a toast; the method still goes on to build the
            // file uri.
            if (!root.mkdir()) {
                Timber.e("Cannot create directory");
                Toast.makeText(getActivity(), "Cannot create Ghostracer folder", Toast.LENGTH_LONG).show();
            }
        }

        int num = 0;
        String extension = type == CREATE_GPX_FILE ? ".gpx" : ".tcx" ;
        gpxName = filename + extension;
        File file = new File(root, gpxName);
        while (file.exists()) {
            num++;
            String filenum = filename + "(" + num + ")";
            gpxName = filenum + extension;
            file = new File(root, gpxName);
        }

        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.altaza.ghostracer.files", file);
        Timber.i(uri.toString());
        if (type == CREATE_GPX_FILE) {
            Timber.i("create gpx file %d ", rowId);
            new CreateGpxFile().execute(uri);
        } else if (type == CREATE_TCX_FILE) {
            new CreateTCXFile().execute(uri);
        }
    }

    private void createFile(int type){
        Timber.i("create File");
        // The folder is turned into a file uri and offered as the picker's starting location;
        // EXTRA_INITIAL_URI is only honoured from API 26 on, hence the version check.
        String rootDir = Environment.getExternalStorageDirectory().toString() + File.separator + getString(R.string.ghostracer_app_name);
        Uri rootUri = Uri.fromFile(new File(rootDir));

        // CATEGORY_OPENABLE asks for a location that can be opened as a stream. The type doubles
        // as the request code, so onActivityResult knows which format to write.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String fileName = exportName;
        if (type == CREATE_GPX_FILE) {
            fileName = fileName + ".gpx";
            intent.setType("application/gpx");
        } else {
            fileName = fileName + ".tcx";
            intent.setType("application/vnd.garmin.tcx+xml");
        }
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, rootUri);
        }
        startActivityForResult(intent, type);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // As written, a GPX result goes on whatever the resultCode is, while a TCX result needs
        // RESULT_OK. Both also need non-null data holding the picked uri.
        if (requestCode == CREATE_GPX_FILE || (requestCode == CREATE_TCX_FILE && resultCode == Activity.RESULT_OK)) {
            if (data != null) {

                Uri uri = data.getData();
                if (requestCode == CREATE_GPX_FILE) {
                    Timber.i("create gpx file %d ", rowId);
                    new CreateGpxFile().execute(uri);
                } else if (requestCode == CREATE_TCX_FILE) {
                    Timber.i("create tcx file %d ", rowId);
                    new CreateTCXFile().execute(uri);
                }
            }
        }
    }

    /**
     * Runs off the main thread, opens the picked uri for writing through the content resolver and
     * streams the GPX export into it. It returns the uri paired with an error message, where null
     * means success. As an inner class it reaches the fragment's rowId and getActivity, so it
     * depends on the fragment still being attached while it runs.
     */
    public class CreateGpxFile extends AsyncTask<Uri, Void, Pair<Uri,String>> {

        private CreateGpxFile() {
        }

        @Override
        public Pair<Uri, String> doInBackground(Uri... params) {

            if (params.length > 0) {
                Uri uri = params[0];
                ParcelFileDescriptor pfd = null;
                BufferedWriter bw = null;
                try {
                    pfd = getActivity().getContentResolver().
                            openFileDescriptor(uri, "w");
                    FileWriter fw = new FileWriter(pfd.getFileDescriptor());
                    bw = new BufferedWriter(fw);
                    GPX gpx;
                    SQLiteOpenHelper databaseHelper = TrackingDatabaseHelper.getInstance(getActivity());
                    gpx = new GPX(databaseHelper.getReadableDatabase());
                    // The GPX exporter reports failure through its returned string rather than by
                    // throwing, and that string becomes the result's error.
                    String error = gpx.export(rowId, bw, getActivity());
                    // The buffered writer must be closed first so its contents are flushed to the
                    // descriptor before the descriptor itself is closed.
                    bw.close();
                    pfd.close();
                    return new Pair<>(uri, error);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return new Pair<>(uri, e.getMessage());
                } catch (IOException e) {
                    return new Pair<>(uri, e.getMessage());
                } finally {
                    closeQuietly(bw);
                    closeQuietly(pfd);
                }
            }
            // Reached only when execute was called with no arguments; the null uri means the send
            // action would do nothing.
            return new Pair<>(null, "No uri found");
        }

        @Override
        public void onPostExecute(Pair<Uri, String> result) {
            Snackbar snackbar;
            // Nothing is shown when the view is gone or the fragment is detached, so a task that
            // finishes late does not touch a dead layout.
            if (coordinatorLayout != null && isAdded()) {
                // A null error means success: a long snackbar with a send action for the written
                // uri. Any error gives an indefinite snackbar that shows the message after the
                // error label.
                if (result.second == null) {
                    snackbar = Snackbar
                            .make(coordinatorLayout, R.string.export_ok, Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                    snackbar.setAction(R.string.export_send, new MySendListener(result.first));
                } else {
                    snackbar = Snackbar
                            .make(coordinatorLayout, getString(R.string.error) + ": " +result.second, Snackbar.LENGTH_INDEFINITE);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                    snackbar.show();
                }
                snackbar.show();
            }
        }
    }

    /**
     * Shares an exported document through a chooser. The type defaults to GPX, and the TCX task
     * overwrites the field directly before attaching the listener.
     */
    public class MySendListener implements View.OnClickListener {

        private Uri contentUri;
        private String mimeType = "application/gpx+xml";

        public MySendListener(Uri uri) {
            contentUri = uri;
        }

        @Override
        public void onClick(View view) {
            // A null uri, from the no-argument path, makes the click do nothing.
            if (contentUri != null) {
                Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                        .setType(mimeType)
                        .setStream(contentUri)
                        .getIntent();

                // Setting the data (keeping the type) as well as the stream, plus the read grant,
                // lets the receiving app open the content uri.
                shareIntent.setDataAndType(contentUri, shareIntent.getType());
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        }
    }

    /**
     * Each loader stores the row id at construction and queries the tracking database singleton in
     * loadCursor, so a later change to the fragment's rowId does not reach an existing loader.
     */
    public static class GhostsCursorLoader extends SQLiteCursorLoader {
        long rowId;

        public GhostsCursorLoader(Context context, long rowId) {
            super(context);
            this.rowId = rowId;
        }

        @Override
        public Cursor loadCursor() {
            return TrackingDatabaseHelper.getInstance(getContext()).getGhostResults(rowId);
        }
    }

    public static class LapCursorLoader extends SQLiteCursorLoader {
        long rowId;

        public LapCursorLoader(Context context, long rowId) {
            super(context);
            this.rowId = rowId;
        }

        @Override
        public Cursor loadCursor() {
            return TrackingDatabaseHelper.getInstance(getContext()).getLaps(rowId);
        }
    }

    /**
     * Mirrors CreateGpxFile, except that the TCX exporter returns no error string. Success is
     * therefore reported whenever no IOException escapes.
     */
    public class CreateTCXFile extends AsyncTask<Uri, Void, Pair<Uri, String>> {

        private CreateTCXFile() {
        }

        @Override
        public Pair<Uri, String> doInBackground(Uri... params) {

            if (params.length > 0) {
                Uri uri = params[0];
                ParcelFileDescriptor pfd = null;
                BufferedWriter bw = null;
                try {
                    pfd = getActivity().getContentResolver().
                            openFileDescriptor(uri, "w");
                    FileWriter fw = new FileWriter(pfd.getFileDescriptor());
                    bw = new BufferedWriter(fw);
                    TCX tcx;
                    SQLiteOpenHelper databaseHelper = TrackingDatabaseHelper.getInstance(getActivity());
                    // Unlike the GPX exporter, TCX also takes the activity as its context
                    // argument.
                    tcx = new TCX(getActivity(), databaseHelper.getReadableDatabase());
                    tcx.export(rowId, bw);
                    bw.close();
                    pfd.close();
                    // The null second element is the success signal that onPostExecute checks.
                    return new Pair<>(uri, null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return new Pair<>(uri, e.getMessage());
                } catch (IOException e) {
                    return new Pair<>(uri, e.getMessage());
                } finally {
                    closeQuietly(bw);
                    closeQuietly(pfd);
                }
            }
            return new Pair<>(null, "No uri found");
        }

        @Override
        public void onPostExecute(Pair<Uri, String> result) {
            Snackbar snackbar;
            if (coordinatorLayout != null && isAdded()) {
                if (result.second == null) {
                    snackbar = Snackbar
                            .make(coordinatorLayout, R.string.export_ok, Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                    MySendListener sendListener = new MySendListener(result.first);
                    // Changing the type here makes the share intent advertise TCX instead of the
                    // GPX default.
                    sendListener.mimeType = "application/vnd.garmin.tcx+xml";
                    snackbar.setAction(R.string.export_send, sendListener);
                } else {
                    snackbar = Snackbar
                            .make(coordinatorLayout, getString(R.string.error) + ": " +result.second, Snackbar.LENGTH_INDEFINITE);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                    snackbar.show();
                }
                snackbar.show();
            }
        }
    }

    /**
     * Backs loader id 0. The single summary row it returns drives the header, the service buttons
     * and the start of the other two loaders.
     */
    public static class SummaryCursorLoader extends SQLiteCursorLoader {
        long rowId;

        public SummaryCursorLoader(Context context, long rowId) {
            super(context);
            this.rowId = rowId;
        }

        @Override
        public Cursor loadCursor() {
            return TrackingDatabaseHelper.getInstance(getContext()).getSummary(rowId);
        }
    }

    /**
     * Matches on the action string alone. Each "newUpload" broadcast forces the summary to reload,
     * which re-runs case 0 and refreshes the service ids and buttons.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("newUpload".equals(action)) {
                getLoaderManager().getLoader(0).forceLoad();
            }
        }
    };
}
