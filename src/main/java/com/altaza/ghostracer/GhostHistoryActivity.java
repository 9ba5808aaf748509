/*
 * Turns a recorded activity, a GPX file or a Strava route stream into a saved ghost, letting the
 * user trim it and scale its time first. The intent action picks the source: the loader reads
 * tracked rows, openFile parses XML and hands it to ImportGpx, and the Strava call decodes JSON
 * streams. Each source fills the shared points list, sets finish to its size and sets
 * cursorLoaded. The map is drawn by whichever of map readiness and data arrival happens second.
 * The two seek bars then set the start/finish window and timeMultiply, and saveGhost writes that
 * window to the ghosts database.
 */
package com.altaza.ghostracer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.database.DB;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.database.SQLiteCursorLoader;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.geographic.Position;
import com.altaza.ghostracer.shared.ghost.Ghost;
import com.altaza.ghostracer.strava.APIStrava;
import com.altaza.ghostracer.strava.SearchSegment;
import com.altaza.ghostracer.views.RangeSeekBar;
import com.altaza.ghostracer.views.StartPointSeekBar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Acts as the listener for its own buttons, range bar, loader and map, so every callback below
 * reads and writes the same fields (points, start, finish, timeMultiply) on the main thread.
 */
public class GhostHistoryActivity extends UnitsActivity implements View.OnClickListener, RangeSeekBar.OnRangeSeekBarChangeListener, LoaderManager.LoaderCallbacks, OnMapReadyCallback {
    /**
     * Holds the ghost name; prefilled from the file name, the segment name or a weekday title, and
     * read back in saveGhost, which falls back to "Ghost" when it is empty.
     */
    private EditText et;

    /**
     * The thick line that setUpMap creates and onRangeSeekBarValuesChanged reshapes to the
     * selection, while a thinner line with the full route stays under it.
     */
    private Polyline ghostLine;

    // Map
    private GoogleMap mMap;
    /**
     * Set only in onMapReady; range changes touch ghostLine and the markers only once this is
     * true.
     */
    private boolean mapReady;
    // Points of the activity
    private ArrayList<RoutePoint> points;
    /**
     * Inclusive index of the first selected point; saveGhost and the info table read
     * points.get(start).
     */
    private int start = 0;
    /**
     * Exclusive end index of the selection, so the last selected point is finish - 1; each loader
     * sets it to points.size() so the whole route starts selected.
     */
    private int finish = 0;
    /**
     * Intent extra key holding the tracked activity id; -1 means there is nothing to load.
     */
    public static String ACTIVITY_ID = "activity_id";
    private TextView tDistance, tTime, tSpeed, tSpeedLabel;
    /**
     * Scales every selected time; the time seek bar maps its range -1..1 to 2.0..0.5, so a value
     * of -1 doubles the time and 1 halves it.
     */
    private float timeMultiply = 1;
    private Marker startMarker, endMarker;
    /**
     * Passed to every distance, speed and pace conversion in setInfoTable.
     */
    private boolean kmUnits = true;
    private boolean metersUnits = true;
    /**
     * Becomes true once any source has filled points, so onMapReady knows it can draw at once.
     */
    private boolean cursorLoaded;
    private int activityId;
    /**
     * Chooses between pace and speed in setInfoTable and names the activity in the weekday title.
     */
    int activityType = Constants.CYCLING;

    /**
     * The raw-typed LoaderCallbacks hands the cursor over as Object, so it is cast here and passed
     * to the Cursor overload below.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onLoadFinished(loader, (Cursor) data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghost_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        et = (EditText) findViewById(R.id.editText);
        if (getSupportActionBar() != null)
            getSupportActionBar().setElevation(0);

        points = new ArrayList();

        RangeSeekBar rangeSeekbar = findViewById(R.id.range_seek_bar);
        // Makes the range bar report while dragging, so the line and info table follow the thumbs
        // live.
        rangeSeekbar.setNotifyWhileDragging(true);
        rangeSeekbar.setOnRangeSeekBarChangeListener(this);

        StartPointSeekBar seekBar = findViewById(R.id.seek_bar);
        // A range of -1..1 centred on 0 keeps the default multiplier at 1.
        seekBar.setAbsoluteMinMaxValue(-1,1);
        seekBar.setProgress((double) 0);
        seekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onOnSeekBarValueChange(StartPointSeekBar seekBar, double value) {
                Timber.d("time seekbar value: %s", value);

                // Negative values lengthen the ghost's time, positive values shorten it
                if (value < 0)
                    timeMultiply = 1f - (float)value;
                else
                    timeMultiply = 1f - (float)value * 0.5f;
                // Needs at least two points because it reads finish - 1 and start; for example
                // times 0 and 599 with the bar at -1 show 599 * 2 = 1198 seconds.
                if(points.size() > 1) {
                    float time = (int) (points.get(finish - 1).time - points.get(start).time) * timeMultiply;
                    float distance = points.get(finish - 1).distance - points.get(start).distance;
                    setInfoTable((int) time, (int) distance);
                }
            }
        });

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.relative_layout);
        // The map fragment is only asked for its map after the first layout pass, and the listener
        // removes itself right away so getMapAsync is called just once.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    MapFragment mf = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
                    mf.getMapAsync(GhostHistoryActivity.this);
                }
            });

        tDistance = (TextView) findViewById(R.id.activityDistance);
        tTime = (TextView) findViewById(R.id.activityTime);
        tSpeed = (TextView) findViewById(R.id.activityAvg);
        tSpeedLabel = (TextView) findViewById(R.id.activityAvgLabel);
        final Button b1 = (Button) findViewById(R.id.bt_cancel);
        b1.setOnClickListener(this);
        final Button b2 = (Button) findViewById(R.id.bt_save);
        b2.setOnClickListener(this);

        mapReady = false;
        cursorLoaded = false;
        // OPEN_FILE and VIEW carry the file URI as intent data, SEND carries it as a shared
        // stream, "StravaRoute" carries a segment and token as extras, and anything else is
        // treated as a tracked activity id.
        if (OPEN_FILE.equals(getIntent().getAction()) || Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            openFile(getIntent().getData());
        } else if (Intent.ACTION_SEND.equals(getIntent().getAction())){
            Uri uri = ShareCompat.IntentReader.from(this).getStream();
            openFile(uri);
        } else if ("StravaRoute".equals(getIntent().getAction())) {
            SearchSegment searchSegment = (SearchSegment) getIntent().getParcelableExtra("searchSegment");
            String bearer = getIntent().getStringExtra("bearer");
            et.setText(searchSegment.name);
            // Shows the segment distance with zero time until the stream arrives and replaces the
            // route.
            setInfoTable(0, searchSegment.distance);
            getStavaRouteStream(searchSegment, bearer);
        } else {
            // Loader 0 is only started for a real id; onCreateLoader then builds a
            // RouteCursorLoader for it.
            activityId = getIntent().getExtras().getInt(ACTIVITY_ID, -1);
            if (activityId != -1) {
                // Grab the history of this activity and ghost its points
                getSupportLoaderManager().initLoader(0, null, this);
            }
        }
    }

    /**
     * Derives a default name from the URI, parses the whole document on the calling thread, then
     * converts it to points in a background ImportGpx task.
     */
    private void openFile(Uri data) {
        if (data == null) {
            Timber.e("failed to open file: url = null");
            return;
        }

        // Use filename
        String fileName;
        // For example a last segment "rides/morning.gpx" gives "morning"; a segment with no dot,
        // or one whose only dot was in the part before the slash, becomes "GPX".
        String fileNameTmp = data.getLastPathSegment();
        if (fileNameTmp.contains(".")) {
            if (fileNameTmp.contains("/") && fileNameTmp.lastIndexOf("/") < fileNameTmp.length() - 1) {
                fileName = fileNameTmp.substring(fileNameTmp.lastIndexOf("/") + 1);
            } else {
                fileName = fileNameTmp;
            }
            if (fileName.contains("."))
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            else
                fileName = "GPX";
        } else {
            fileName = "GPX";
        }
        et.setText(fileName);

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities where the parser supports switching them off
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // When the parser rejects these features only a warning is logged and parsing goes on
            // with its defaults.
            Timber.w(e, "external entity features not supported");
        }
        DocumentBuilder documentBuilder;
        Document document = null;
        InputStream inputStream = null;
        // Any failure while opening or parsing leaves document null, which leads to the "Failed to
        // open file" toast below.
        try {
            inputStream = getContentResolver().openInputStream(data);
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.parse(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
        } finally {
            // The stream is closed in finally so it is released whether parsing worked or failed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        if (document != null)
        // Import gpx document
            (new ImportGpx() {
                @Override
                public void onPostExecute(ArrayList<GhostHistoryActivity.RoutePoint> result) {
                    // An empty result, such as a file with neither trkpt nor rtept elements,
                    // leaves the screen as it is.
                    if (result.size() > 0) {
                        points = result;
                        finish = points.size();
                        cursorLoaded = true;
                        int time = (int) (points.get(points.size() - 1).time - points.get(0).time);
                        float distance = points.get(points.size() - 1).distance;
                        setInfoTable(time, (int) distance);
                        // If the map is not ready yet, onMapReady draws the route later because
                        // cursorLoaded is now true.
                        if (mMap != null)
                            setUpMap();
                        // Hide speed multiplier if there is no time data.
                        hasTime();
                    }
                }
            }).execute(document);
        else
            Toast.makeText(this, "Failed to open file", Toast.LENGTH_SHORT).show();
    }

    private void getStavaRouteStream(SearchSegment searchSegment, String bearer) {
        // The id is turned into a string path parameter and the token is sent as a Bearer
        // authorization header; the callback runs when the request finishes.
        Call<JsonElement> call = APIStrava.getClient().getRouteStream(searchSegment.id+"", "Bearer " + bearer);
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful()) {
                    // Clears whatever was shown before so only this stream's points remain.
                    points.clear();
                    JsonElement jsonElement = response.body();
                    // The body is an array of stream objects, each with a "type" name and a "data"
                    // array, read one by one below.
                    JsonArray jsonArray = jsonElement.getAsJsonArray();

                    List<List<Float>> latlng = null;
                    List<Float> velocity_smooth = null;
                    List<Integer> time = null;
                    List<Float> distance = null;
                    List<Float> altitude = null;

                    // go through json objects and grab the data
                    for (JsonElement jsonObject : jsonArray) {
                        // grab which stream this is
                        String type = jsonObject.getAsJsonObject().get("type").getAsString();
                        Gson gson = new Gson();
                        // TypeTokens give Gson the generic element types, since a plain class
                        // literal cannot express List<Integer> or a list of float pairs.
                        Type intCollectionType = new TypeToken<Collection<Integer>>(){}.getType();
                        Type floatCollectionType = new TypeToken<Collection<Float>>(){}.getType();
                        Type floatListCollectionType = new TypeToken<Collection<Collection<Float>>>(){}.getType();
                        // Stream types not listed here are ignored; time and velocity_smooth are
                        // decoded but not used when building points.
                        switch (type) {
                            case "time":
                                // number of seconds from the start of the ride
                                time = (List<Integer>)gson.fromJson(jsonObject.getAsJsonObject().getAsJsonArray("data"), intCollectionType);
                                break;
                            case "distance":
                                // distance
                                distance = (List<Float>)gson.fromJson(jsonObject.getAsJsonObject().getAsJsonArray("data"), floatCollectionType);
                                break;
                            case "altitude":
                                // altitude
                                altitude = (List<Float>)gson.fromJson(jsonObject.getAsJsonObject().getAsJsonArray("data"), floatCollectionType);
                                break;
                            case "velocity_smooth":
                                // speed
                                velocity_smooth = (List<Float>)gson.fromJson(jsonObject.getAsJsonObject().getAsJsonArray("data"), floatCollectionType);
                                break;
                            case "latlng":
                                // lat lng points
                                latlng = (List<List<Float>>)gson.fromJson(jsonObject.getAsJsonObject().getAsJsonArray("data"), floatListCollectionType);
                                break;
                        }
                    }

                    // if there is no lat lng data there is no ride
                    if (latlng != null && latlng.size() > 1) {
                        // Each index i pairs latlng[i] with distance[i] and altitude[i]; the
                        // three-argument constructor leaves time and speed at 0, so hasTime below
                        // hides the time multiplier.
                        for (int i = 0; i<latlng.size(); i++) {
                            points.add(new RoutePoint(
                                    new LatLng(
                                            latlng.get(i).get(0).floatValue(),
                                            latlng.get(i).get(1).floatValue()
                                    ),
                                    distance.get(i).floatValue(),
                                    altitude.get(i).floatValue())
                            );
                        }
                        finish = points.size();
                        cursorLoaded = true;
                        if (mMap != null) {
                            setUpMap();
                        }
                        hasTime();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {

            }
        });
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new RouteCursorLoader(this, activityId);
    }

    /**
     * Reads cursor columns 0 to 5 as time, latitude, longitude, distance, altitude and speed, in
     * the order the five-argument RoutePoint constructor takes them.
     */
    public void onLoadFinished(Loader loader, Cursor data) {
        if (data.getCount() == 0)
            points.clear();
        else {
            points.clear();
            start = 0;
            // Rewinds to before the first row so a cursor handed over again is read from its
            // start.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                double latitude = data.getDouble(1);
                // Rows with latitude 100 or 200 are skipped
                if (latitude != DB.Track.PAUSE_LATITUDE && latitude != DB.Track.RESUME_LATITUDE)
                    points.add(new RoutePoint(new LatLng(data.getDouble(1), data.getDouble(2)), data.getLong(0), data.getInt(3), data.getFloat(4), data.getFloat(5)));
            }
            // finish and cursorLoaded are set even for zero or one point, but the map and info
            // table are only filled when there are at least two.
            finish = points.size();
            cursorLoaded = true;
            if (points.size() > 1) {
                int time = (int) (points.get(points.size() - 1).time - points.get(0).time);
                float distance = points.get(points.size() - 1).distance;
                // "EEEE" formats the full weekday name; times are in seconds, hence the * 1000 to
                // milliseconds, giving a title such as "Monday's " followed by the activity name.
                DateFormat df = new SimpleDateFormat("EEEE");

                String dayString = df.format(points.get(start).time * 1000);
                String activityString = Conversions.getActivity(activityType);
                String activityTitle = dayString + "'s " + activityString;
                if (et != null)
                    et.setText(activityTitle);

                setInfoTable(time, (int) distance);
                hasTime();

                if (mMap != null)
                    setUpMap();
            } else {
                Toast.makeText(this, "Error : No route found", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapReady = true;
        mMap = googleMap;
        if (points != null && points.size() > 0 && cursorLoaded)
            setUpMap();
        mMap.setMyLocationEnabled(false);
    }

    // Hide multiplier if there is no time
    private void hasTime() {
        // Looks only at the last point's time, so a route whose times are all 0 hides the
        // multiplier; nothing shows it again once hidden.
        if(points.get(points.size()-1).time <= 0)
            findViewById(R.id.timeMultiplier).setVisibility(View.GONE);
    }

    // Build map layer
    private void setUpMap() {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        ArrayList<LatLng> path = new ArrayList<>();
        for (RoutePoint rp : points) {
            builder.include(rp.point);
            path.add(rp.point);
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));

        // Now add our markers and line
        startMarker = mMap.addMarker(new MarkerOptions().position(points.get(0).point).title("Start"));
        endMarker = mMap.addMarker(new MarkerOptions().position(points.get(points.size() - 1).point).title("Finish"));
        mMap.addPolyline(new PolylineOptions().addAll(path).width(3).color(getResources().getColor(R.color.custom_theme_green)));
        ghostLine = mMap.addPolyline(new PolylineOptions().addAll(path).width(8).color(getResources().getColor(R.color.custom_theme_green)));
    }

    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
        int startInt = (Integer) minValue;
        int finishInt = (Integer) maxValue;
        if (points == null || points.size() <= 0)
            return;
        start = (int) ((startInt / 100.0f) * points.size());
        finish = (int) ((finishInt / 100.0f) * points.size());
        ArrayList<LatLng> s = new ArrayList<>();
        for (int i = 0; i < finish - start; i++)
            s.add(points.get(start + i).point);
        if (mapReady) {
            // The thick line is replaced with just the selected points, while the thin full route
            // stays as context.
            ghostLine.setPoints(s);
            // With both thumbs on the same value s is empty, so the markers keep their last
            // positions.
            if(s.size() > 0) {
                startMarker.setPosition(s.get(0));
                endMarker.setPosition(s.get(s.size() - 1));
            }
        }
        // Only update the info table when the selection holds points
        if (s.size() > 0) {
            // finish - 1 is the last selected point because finish is exclusive; time is truncated
            // to int before timeMultiply is applied.
            int time = (int) (points.get(finish - 1).time - points.get(start).time);
            float distance = points.get(finish - 1).distance - points.get(start).distance;
            setInfoTable((int) (time * timeMultiply), (int) distance);
        }
    }

    /**
     * Takes time in seconds and distance in meters and derives speed in meters per second; for
     * example 3000 m in 600 s gives 5.0, which is then shown as pace or speed.
     */
    private void setInfoTable(int time, int distance) {
        tDistance.setText(Conversions.MetersToDistance(distance, kmUnits, true));
        tTime.setText(Conversions.SecondsInToTime(time));
        // With time 0 this double division gives Infinity or NaN rather than throwing.
        double speed = (double) distance / (double) time;
        tDistance.setText(Conversions.MetersToDistance(distance, kmUnits, true));
        tTime.setText(Conversions.SecondsInToTime(time));
        // Activity type 1 shows pace instead of speed.
        if (activityType == Constants.RUNNING) {
            tSpeedLabel.setText(getResources().getString(R.string.avg_pace));
            tSpeed.setText(Conversions.MetersToPace(speed, kmUnits, true));
        } else {
            tSpeedLabel.setText(getResources().getString(R.string.avg_speed));
            tSpeed.setText(Conversions.MetersToSpeed(speed, kmUnits, true));
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_cancel:
                onBackPressed();
                break;
            case R.id.bt_save:
                // More than two selected points are needed because saveGhost reads start + 1 and
                // finish - 2 for the bearings.
                if (finish-start > 2) {
                    if (saveGhost())
                        Toast.makeText(GhostHistoryActivity.this, "Ghost created", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(GhostHistoryActivity.this, "Error creating ghost", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(GhostHistoryActivity.this, "Ghost too short", Toast.LENGTH_SHORT).show();
                }
                onBackPressed();
                break;
        }
    }

    /*
     * Save the selected part of the points as a ghost
     * and insert a row into the database for it
     */
    private boolean saveGhost() {
        boolean success = false;
        LatLng startPosition;
        LatLng endPosition;
        int start_bear;
        int end_bear;

        String ghostName = "Ghost";
        if (et.getText().length() > 0)
            ghostName = et.getText().toString();

        SQLiteDatabase db = GhostsDatabaseHelper.getInstance(this).getWritableDatabase();

        // Insert Ghost into main table first to get an ID
        ContentValues values = new ContentValues();
        values.put("name", ghostName);
        values.put("downloaded", 0);
        // insertOrThrow throws SQLException on failure rather than returning -1.
        long insertId = db.insertOrThrow("main", null, values);
        if (insertId > -1) {
            // The points go in before the row is updated, so they are stored under insertId even
            // if the update below fails.
            success = SaveEffort(this, insertId);
            // Without time data the ghost gets type 1, otherwise type 0
            if (points.get(points.size() - 1).time < 1)
                values.put("type", Ghost.GUIDE);
            else
                values.put("type", Ghost.NORMAL);
            // For example a start time of 100, a last selected time of 700 and a multiplier of 0.5
            // give (700 - 100) * 0.5 = 300 seconds.
            int ghostTime = (int) ((points.get(finish - 1).time - points.get(start).time) * timeMultiply);
            float ghostDist = points.get(finish - 1).distance - points.get(start).distance;
            values.put("time", ghostTime);
            values.put("distance", ghostDist);
            values.put("elevation", 0);
            values.put("cat", 0);
            values.put("grade", 0);
            values.put("downloaded", 1);
            values.put("enabled", 1);
            values.put("auto_cancel", 0);

            startPosition = points.get(start).point;
            // Bearings use the first two and last two selected points, giving the direction of
            // travel at each end.
            LatLng startNextPosition = points.get(start+1).point;
            endPosition = points.get(finish - 1).point;
            LatLng endPreviousPosition = points.get(finish - 2).point;
            start_bear = Position.StartBearing(startPosition, startNextPosition);
            end_bear = Position.EndBearing(endPosition, endPreviousPosition);
            values.put("start_lat", startPosition.latitude);
            values.put("start_lng", startPosition.longitude);
            values.put("end_lat", endPosition.latitude);
            values.put("end_lng", endPosition.longitude);
            values.put("start_bearing", start_bear);
            values.put("end_Bearing", end_bear);
            db.update("main", values, BaseColumns._ID + "=?", new String[]{String.valueOf(insertId)});
        }
        return success;
    }

    public static final String OPEN_FILE = "open_file";

    /**
     * Writes points start..finish-1 in one transaction with a single compiled insert reused per
     * row. Times and distances are stored relative to the first selected point, and speed is
     * divided by timeMultiply, so halving the time doubles every stored speed.
     */
    private boolean SaveEffort(Context context, long id) {
        SQLiteDatabase db = GhostsDatabaseHelper.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        final String INSERT_POINTS_SQL = "insert into points (key, time, latitude, longitude, distance, velocity, altitude) values (?, ?, ?, ?, ?, ?, ?)";
        Timber.d("dbEffort begin transaction");
        SQLiteStatement statement = null;
        try {
            statement = db.compileStatement(INSERT_POINTS_SQL);
            int index = 0;
            for (int i = start; i < finish; i++) {
                RoutePoint rp = points.get(i);
                // Bind indexes run 1 to 7 in column order; index is reset to 0 after each insert
                // so the next row binds from 1 again.
                statement.bindLong(++index, id);
                // Do a time multiplier
                statement.bindLong(++index, (long)((rp.time - points.get(start).time) * timeMultiply));
                statement.bindDouble(++index, rp.point.latitude);
                statement.bindDouble(++index, rp.point.longitude);
                statement.bindDouble(++index, rp.distance - points.get(start).distance);
                statement.bindDouble(++index, rp.speed * (1.0f/timeMultiply));
                statement.bindDouble(++index, rp.altitude);
                statement.executeInsert();
                index = 0;
            }
            // Nothing is committed unless this line is reached; endTransaction in finally rolls
            // back otherwise.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (statement != null)
                statement.close();
            db.endTransaction();
        }
        return true;
    }

    /**
     * One point of the route: the position, time in seconds, cumulative distance in meters, speed
     * and altitude.
     */
    public static class RoutePoint {
        public LatLng point;
        public long time;
        public float distance, speed, altitude;

        public RoutePoint(LatLng point, long time, float distance, float altitude, float speed) {
            this.point = point;
            this.distance = distance;
            this.time = time;
            this.speed = speed;
            this.altitude = altitude;
        }

        /**
         * Leaves time and speed at 0, which hasTime and saveGhost read as a route without time
         * data.
         */
        public RoutePoint(LatLng point, float distance, float altitude) {
            this.point = point;
            this.distance = distance;
            this.altitude = altitude;
        }
    }

    // Loads the tracked points of an activity for turning into a ghost
    public static class RouteCursorLoader extends SQLiteCursorLoader {
        /**
         * The tracked activity id passed to the tracking database query.
         */
        long key;

        public RouteCursorLoader(Context context, long key) {
            super(context);
            this.key = key;
        }

        @Override
        public Cursor loadCursor() {
            // Runs the query on the loader's background thread and hands the cursor to
            // onLoadFinished.
            return TrackingDatabaseHelper.getInstance(getContext()).getTrackingHistoryForGhost(key);
        }
    }


    /**
     * Converts GPX trkpt or rtept elements to RoutePoints off the main thread. Its fields carry
     * the previous point's location, distance and time between loop passes, so each instance
     * handles one document.
     */
    public class ImportGpx extends AsyncTask<Document, String, ArrayList<RoutePoint>> {
        Location lastLocation = null;
        float previousDistance;
        int previousTime;
        long startTime;
        /**
         * The four patterns are tried in this order; the second matches a literal Z suffix and the
         * fourth accepts no zone at all.
         */
        private final SimpleDateFormat DATE_FORMAT1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        private final SimpleDateFormat DATE_FORMAT2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        private final SimpleDateFormat DATE_FORMAT3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        private final SimpleDateFormat DATE_FORMAT4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        @Override
        public ArrayList<RoutePoint> doInBackground(Document... params) {
            Document document = params[0];
            ArrayList<RoutePoint> results = new ArrayList<>();

            // Check if we are using routepoints or trackpoints
            NodeList nodeList = document.getElementsByTagName("trkpt");
            // Track points are used when present; route points are the fallback, and if neither is
            // found the result is empty.
            if (nodeList.getLength() == 0)
                nodeList = document.getElementsByTagName("rtept");
            if (nodeList.getLength() == 0)
                return results;
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                NamedNodeMap attributes = node.getAttributes();
                double newLatitude = Double.parseDouble(attributes.getNamedItem("lat").getNodeValue());
                double newLongitude = Double.parseDouble(attributes.getNamedItem("lon").getNodeValue());
                LatLng point = new LatLng(newLatitude, newLongitude);
                NodeList childNodes = node.getChildNodes();
                Node eleNode = null;
                Node timeNode = null;
                // Scans the children for ele and time elements; if one appears more than once, the
                // last one is used.
                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node child = childNodes.item(j);
                    if (child.getNodeName().equals("ele")) {
                        eleNode = child;
                    } else if (child.getNodeName().equals("time")) {
                        timeNode = child;
                    }
                }
                // Missing ele counts as altitude 0, and a missing time leaves an empty string that
                // every format fails to parse, giving time 0.
                String eleString = "0";
                String timeString = "";
                if (eleNode != null)
                    eleString = eleNode.getFirstChild().getNodeValue();
                if (timeNode != null)
                    timeString = timeNode.getFirstChild().getNodeValue();
                int altitude = (int) Double.parseDouble(eleString);

                // Try each known gpx time format in turn
                long newTime;
                try {
                    // Parsed times are kept in whole seconds from the epoch.
                    newTime = DATE_FORMAT1.parse(timeString).getTime() / 1000;
                } catch (ParseException e) {
                    try {
                        newTime = DATE_FORMAT2.parse(timeString).getTime() / 1000;
                    } catch (ParseException ex) {
                        try {
                            newTime = DATE_FORMAT3.parse(timeString).getTime() / 1000;
                        } catch (ParseException exc) {
                            try {
                                newTime = DATE_FORMAT4.parse(timeString).getTime() / 1000;
                            } catch (ParseException exce) {
                                newTime = 0;
                            }
                        }
                    }
                }

                // The Location is only built so distanceTo can measure the ground distance to the
                // previous point.
                Location location = new Location("gps");
                location.setLatitude(point.latitude);
                location.setLongitude(point.longitude);
                location.setAltitude(altitude);
                location.setTime(newTime);

                float distance = 0;
                int time = 0;
                float speed = 0;
                // The first point keeps time 0, distance 0 and speed 0, and its timestamp becomes
                // startTime, so every later time is relative to it.
                if (lastLocation != null) {
                    time = (int)(newTime - startTime);
                    int deltaTime = time - previousTime;
                    // Distance is cumulative; for example points 50 m and 10 s apart give
                    // distances 50 and 100 and a speed of 50 / 10 = 5 m/s.
                    distance = location.distanceTo(lastLocation) + previousDistance;

                    // Speed stays 0 when times are equal or missing, which avoids dividing by
                    // zero.
                    if (deltaTime > 0)
                        speed = (distance - previousDistance) / deltaTime;
                } else {
                    if (i == 0) {
                        startTime = newTime;
                        Timber.d("startTime %d", newTime);
                    }
                }
                previousDistance = distance;
                previousTime = time;

                // Distance is truncated to whole meters here, while the cumulative float total is
                // carried on to the next point.
                results.add(new RoutePoint(point, time, (int) distance, altitude, speed));
                lastLocation = location;
            }
            return results;
        }
    }
}
