/*
 * Shows a Google Maps view for a Wear OS screen inside a FrameLayout, with a lock button and a
 * rotate button laid over it. The host must forward its lifecycle: onCreate starts the
 * asynchronous map load, and onResume, onPause, onLowMemory, saveInstanceState, onDestroy and the
 * ambient callbacks are passed on to the MapView. The constructor reads zoom, bearing, rotation
 * mode and last location from the default shared preferences, and onDestroy writes them back. Once
 * onMapReady supplies the map, the update methods move the camera and the location marker.
 * updateRoute and the ghost loader read databases off the UI thread and draw a red route line and
 * green ghost lines.
 */
package com.altaza.ghostracer.shared.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.R;
import com.altaza.ghostracer.shared.Utils.PreferencesUtils;
import com.altaza.ghostracer.shared.database.DB;
import com.altaza.ghostracer.shared.database.GetCursor;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.geographic.PolyUtil;
import com.altaza.ghostracer.shared.geographic.Position;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own click listener for the overlay buttons and as the callback that receives the map
 * once it is ready.
 */
public class WearMapView extends FrameLayout implements View.OnClickListener, OnMapReadyCallback  {

    /**
     * Null until onMapReady runs, so every method that touches the map first checks for null or
     * runs only after such a check.
     */
    GoogleMap map;

    Context context;
    MapView mapView;
    private ImageButton rotateButton;
    private ImageButton lockButton;

    /**
     * When true, onInterceptTouchEvent tells the parent not to intercept touches, so map gestures
     * reach the map instead of the surrounding screen.
     */
    boolean unlocked = false;
    /**
     * Set and cleared by showButtons to track whether the overlay buttons and zoom controls are
     * showing.
     */
    boolean showUi = false;
    /**
     * True gives a tilted camera that follows the heading, false a flat north-up camera; the
     * constructor overwrites this with the saved value, which defaults to false.
     */
    boolean rotate = true;
    /**
     * While true, camera changes jump with moveCamera instead of animating.
     */
    boolean ambient = false;

    /**
     * Last known camera target. It places the marker in onMapReady, and update(LatLng) uses it to
     * derive the bearing.
     */
    private LatLng lastPosition;
    private Polyline route;
    /**
     * Ghost lines currently on the map, keyed by ghost id, so UpdateGhostLines can add and remove
     * only what changed.
     */
    private HashMap<Integer, Polyline> ghostPolylines = new HashMap<>();
    private Marker circle;
    private float bearing = 0;
    /**
     * Static, so every instance shares it; the camera-idle listener updates it and onDestroy
     * persists it.
     */
    private static float zoom = 15;
    /**
     * Tilt in degrees, applied only in rotate mode.
     */
    private static final float tilt = 80;
    /**
     * Runs the delayed auto-hide of the overlay; it is bound to the thread that builds the view.
     */
    private Handler handler;

    /**
     * Keys in the default shared preferences for the persisted camera state.
     */
    private static final String SAVED_LOCATION = "savedLocation";
    private static final String SAVED_ZOOM     = "savedZoom";
    private static final String SAVED_BEARING = "savedMapBearing";
    private static final String SAVED_TILT     = "savedMapTilt";
    private static final String SAVED_ROTATION_ENABLED = "savedMapRotationEnabled";

    // Map style
    int mapType = GoogleMap.MAP_TYPE_NORMAL;

    public WearMapView(Context context, Location startingPosition, int mapType) {
        super(context);

        this.context = context;

        this.mapType = mapType;

        handler = new Handler();

        GoogleMapOptions options = new GoogleMapOptions();
        // Ambient support lets the map keep drawing in Wear ambient mode, which onEnterAmbient and
        // onExitAmbient pass on to the MapView.
        options.mapType(mapType).ambientEnabled(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        zoom = prefs.getFloat(SAVED_ZOOM, 15);
        bearing = prefs.getFloat(SAVED_BEARING, 0);
        rotate = prefs.getBoolean(SAVED_ROTATION_ENABLED, false);

        Log.i("WearMap", "construction, Bearing = " + bearing);

        if(startingPosition != null) {

            lastPosition = new LatLng(startingPosition.getLatitude(), startingPosition.getLongitude());
            // A supplied starting location replaces the saved bearing with its own heading.
            bearing = startingPosition.getBearing();
            options.camera(rotate ?
                    new CameraPosition.Builder().target(lastPosition).zoom(zoom).bearing(bearing).tilt(tilt).build()
                    :
                    new CameraPosition.Builder().target(lastPosition).tilt(0).zoom(zoom).build()
            );
            // The map is still null here, so no marker is created yet; onMapReady places it later
            // from lastPosition.
            setCircle(new LatLng(startingPosition.getLatitude(), startingPosition.getLongitude()));

        } else {

            String lastKnownLocation = prefs.getString(SAVED_LOCATION, "");
            // If nothing was saved or the string cannot be parsed to a position, no camera is set
            // and the map opens at its default view.
            lastPosition = Conversions.stringToLatLng(lastKnownLocation);
            if(lastPosition != null) {
                options.camera(rotate ?
                        new CameraPosition.Builder().target(lastPosition).zoom(zoom).bearing(bearing).tilt(tilt).build()
                        :
                        new CameraPosition.Builder().target(lastPosition).tilt(0).zoom(zoom).build()
                );
            }

        }

        // Only creates the view. The GoogleMap itself arrives later through getMapAsync in
        // onCreate.
        mapView = new MapView(context, options);

        setTag("MAP");

        setClickable(true);
        // Taps on the frame reach onClick, but its tag "MAP" matches neither branch there, so they
        // do nothing.
        setOnClickListener(this);

        addView(mapView);

        // Added after the MapView so that the FrameLayout draws the buttons on top of the map.
        addButtonOverlays();
    }

    @SuppressLint("NewApi")
    private void addButtonOverlays(){
        // Buttons are 32dp squares with an 8dp gap from the edge, converted to pixels for this
        // screen.
        int size = (int) Conversions.convertDpToPixel(32, context);
        int pad = (int) Conversions.convertDpToPixel(8,context);

        // Lock Button
        lockButton = new ImageButton(context);
        lockButton.setImageResource(R.drawable.ic_locked);
        lockButton.setScaleType(ImageView.ScaleType.CENTER);
        lockButton.setBackgroundResource(R.drawable.map_button_background);

        lockButton.setClickable(true);
        lockButton.setElevation(Conversions.convertDpToPixel(3,context));

        // Hidden until a tap on the map calls showButtons(true).
        lockButton.setVisibility(INVISIBLE);

        lockButton.setTag("UNLOCK");
        lockButton.setOnClickListener(this);

        LayoutParams params = new LayoutParams(size,size);
        params.setMargins(0, 0, 0, pad);
        // The lock button sits at the bottom centre and the rotate button at the middle of the end
        // edge.
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        addView(lockButton, params);

        // Rotate Button
        rotateButton = new ImageButton(context);
        rotateButton.setScaleType(ImageView.ScaleType.CENTER);
        rotateButton.setBackgroundResource(R.drawable.map_button_background);

        rotateButton.setClickable(true);
        rotateButton.setElevation(Conversions.convertDpToPixel(3,context));

        rotateButton.setVisibility(INVISIBLE);

        rotateButton.setTag("ROTATE");
        rotateButton.setOnClickListener(this);

        params = new LayoutParams(size,size);
        params.setMargins(0, 0, pad, 0);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        // Sets the initial compass or north icon. Its camera call does nothing here because the
        // map is not ready yet.
        setRotate(rotate);
        addView(rotateButton, params);

    }

    private void setUnlocked(boolean unlocked){
        this.unlocked = unlocked;
        lockButton.setImageResource(this.unlocked ?  R.drawable.ic_unlocked : R.drawable.ic_locked );
    }

    /**
     * Swaps the icon and re-aims the camera at once, so the map switches between heading-up and
     * north-up on a tap.
     */
    private void setRotate(boolean rotate){
        this.rotate = rotate;
        rotateButton.setImageResource(this.rotate ?  R.drawable.ic_map_compass_16dp : R.drawable.ic_map_north_16dp);
        rotateCameraChanged();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        // While unlocked, keep the parent from taking touch events away from the map
        getParent().requestDisallowInterceptTouchEvent(unlocked);
        // Returns FrameLayout's default result, so touches still pass to the MapView and the
        // buttons.
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Showing requires a ready map. Clearing pending callbacks before posting means each tap
     * restarts the 3 second timer: taps at 0 s and 2 s hide the buttons at 5 s, not 3 s.
     */
    private void showButtons(boolean show){
        if(show) {
            if(map != null) {
                if (lockButton != null) lockButton.setVisibility(VISIBLE);
                if (rotateButton != null) rotateButton.setVisibility(VISIBLE);
                map.getUiSettings().setZoomControlsEnabled(true);
                showUi = true;

                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showButtons(false);
                    }
                }, 3000);
            }
        } else {
            // The hide path also runs with no map, for example from onPause before the map is
            // ready, and cancels any pending auto-hide.
            if(map != null) map.getUiSettings().setZoomControlsEnabled(false);
            if(lockButton != null) lockButton.setVisibility(INVISIBLE);
            if(rotateButton != null) rotateButton.setVisibility(INVISIBLE);
            showUi = false;
            handler.removeCallbacksAndMessages(null);
        }
    }

    @SuppressLint("NewApi")
    private void setCircle(LatLng position) {

        if(circle != null && position != null) {
            // Update map icon
            circle.setPosition(position);
        } else if (map != null && position != null) {
            BitmapDescriptor locationIcon = BitmapDescriptorFactory.fromBitmap(createLocationIcon(R.drawable.location_circle));

            // The centre anchor keeps the dot on the exact coordinate, and flat makes it lie on
            // the map surface when the camera tilts.
            circle = map.addMarker(new MarkerOptions()
                    .position(position)
                    .anchor(0.5f, 0.5f)
                    .icon(locationIcon)
                    .flat(true));
        }

    }

    @SuppressLint("NewApi")
    private Bitmap createLocationIcon(int resource){
        int width = (int)Conversions.convertDpToPixel(12, context);
        int height = (int)Conversions.convertDpToPixel(12, context);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        Drawable drawable = getResources().getDrawable(resource, null);
        drawable.setBounds(0, 0, output.getWidth(), output.getHeight());

        drawable.draw(canvas);

        return output;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Must be called before any map work; getMapAsync later calls onMapReady on this view.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    public void onResume() {
        mapView.onResume();
    }

    public void onPause() {
        mapView.onPause();
        // Hides the overlay and cancels its timer so no hide callback runs while paused.
        showButtons(false);
    }

    public void onDestroy() {
        // Cancels pending auto-hide callbacks before teardown, then saves camera state for the
        // next constructor. apply writes in the background.
        handler.removeCallbacksAndMessages(null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if(lastPosition != null) editor.putString(SAVED_LOCATION, Conversions.latLngToString(lastPosition));
        editor.putFloat(SAVED_ZOOM, zoom);
        editor.putBoolean(SAVED_ROTATION_ENABLED, rotate);
        // Bearing is saved even in north-up mode, so switching rotation back on can restore the
        // last heading.
        editor.putFloat(SAVED_BEARING, bearing);
        editor.apply();

        mapView.onDestroy();
    }

    public void onLowMemory() {
        mapView.onLowMemory();
    }

    public void saveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                showButtons(true);
            }
        });

        route = map.addPolyline(new PolylineOptions()
                .width(Conversions.convertDpToPixel(5,context))
                .color(getResources().getColor(R.color.custom_theme_red))
                .zIndex(2));

        setCircle(lastPosition);

        UpdateGhostLines();

        map.moveCamera(CameraUpdateFactory.zoomTo(zoom));

        map.setOnCameraIdleListener(onCameraIdleListener);
    }

    public void update(LatLng position){

        // The heading comes from Position.EndBearing on the new and previous points, so the first
        // call keeps the stored bearing.
        if(lastPosition != null) bearing = (float) Position.EndBearing(position, lastPosition);

        if(map != null) {

            CameraUpdate cameraUpdate;

            // Rotate mode also needs a previous point, so the first update after construction
            // without a saved position uses the north-up camera.
            if(lastPosition != null && rotate) {
                cameraUpdate = CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target(position)
                                .bearing(bearing)
                                .tilt(tilt)
                                .zoom(zoom)
                                .build());
            } else {
                cameraUpdate = CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target(position)
                                .bearing(0)
                                .zoom(zoom)
                                .build());
            }

            // Animation is used only in rotate mode outside ambient; in every other case the
            // camera jumps.
            if(ambient || !rotate)
                map.moveCamera(cameraUpdate);
            else {
                map.animateCamera(cameraUpdate);
            }

            setCircle(position);

        }

        // Stored even when the map is not ready, so the next call can still derive a bearing.
        lastPosition = position;
    }

    /**
     * Animates to the current rotation mode around the last position. It needs both a ready map
     * and a known position.
     */
    public void rotateCameraChanged(){

        if(map != null && lastPosition != null){
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                    rotate ?
                            new CameraPosition.Builder()
                                    .target(lastPosition)
                                    .bearing(bearing)
                                    .tilt(tilt)
                                    .zoom(zoom)
                                    .build()
                            :
                            new CameraPosition.Builder()
                                    .target(lastPosition)
                                    .bearing(0)
                                    .tilt(0)
                                    .zoom(zoom)
                                    .build()
            );

            map.animateCamera(cameraUpdate);
        }
    }

    /**
     * Takes the heading from the caller instead of deriving it, and records the position before
     * touching the map.
     */
    public void update(LatLng position, float bearing){

        lastPosition = position;
        this.bearing = bearing;


        if(map != null) {

            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                    rotate ?
                    new CameraPosition.Builder()
                    .target(position)
                    .bearing(this.bearing)
                    .tilt(tilt)
                    .zoom(zoom)
                    .build()
                    :
                    new CameraPosition.Builder()
                    .target(position)
                    .bearing(0)
                    .zoom(zoom)
                    .build());

            if(ambient || !rotate){
                map.moveCamera(cameraUpdate);
            } else {
                map.animateCamera(cameraUpdate);
            }
            setCircle(position);

        }
    }

    /**
     * Reloads the recording track's points through GetCursor and replaces the route line with
     * them. It does nothing before the map exists or when the recording track id is negative.
     */
    public void updateRoute(){
        if(route != null) {
            SQLiteDatabase db = TrackingDatabaseHelper.getInstance(context).getReadableDatabase();
            long trackId = PreferencesUtils.getRecordingTrackID(context);

            if(trackId < 0) return;

            String query = "SELECT latitude , longitude" +
                    " FROM track_history" +
                    " WHERE key = " + trackId;

            GetCursor get = new GetCursor(db){
                @Override
                protected void onPostExecute(Cursor cursor){
                    if(cursor != null) {
                        // With zero or one row the line keeps its previous points.
                        if (cursor.getCount() > 1) {
                            List<LatLng> points = new ArrayList<>();
                            while (cursor.moveToNext()) {
                                double latitude = cursor.getDouble(0);
                                double longitude = cursor.getDouble(1);
                                // Skip rows whose latitude holds a marker value instead of a fix
                                if (latitude != DB.Track.PAUSE_LATITUDE && latitude != DB.Track.RESUME_LATITUDE)
                                    points.add(new LatLng(latitude, longitude));
                            }
                            // setPoints replaces the whole line, so each call redraws the full
                            // track and not just the new points.
                            route.setPoints(points);
                            route.setVisible(true);
                        }

                        cursor.close();
                    } else {
                        // With no cursor at all, the route line is hidden.
                        route.setVisible(false);
                    }
                }
            };

            // Get cursor
            get.execute(query);
        }
    }

    /**
     * Replaces the route with the points PolyUtil.decode gives for the string; before the map is
     * ready the call is ignored.
     */
    public void updatePolyLine(String line){
        if(route != null) route.setPoints(PolyUtil.decode(line));
    }

    /**
     * Records the zoom the camera settles on, including pinch zoom, so every later camera update
     * and onDestroy use it.
     */
    private final GoogleMap.OnCameraIdleListener onCameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            // Remember the zoom level the camera settled on
            if(map != null) zoom = map.getCameraPosition().zoom;
        }
    };

    /**
     * Linear search of the array; it returns false for an empty array.
     */
    boolean isInInt(int[] array, int element){
        for(int i = 0; i < array.length; i++){
            if(array[i] == element) return true;
        }

        return false;
    }

    private void UpdateGhostLines(){

        if(map != null) {

            final int[] ghosts = GhostsDatabaseHelper.getInstance(context).ghostIdList();

            if (ghosts != null) {

                // Ids are collected first because removing from the HashMap while iterating its
                // keySet would throw ConcurrentModificationException.
                List<Integer> deleted = new ArrayList<>();

                for (int key : ghostPolylines.keySet()) {
                    if (!isInInt(ghosts, key)) deleted.add(key);
                }

                for (int i : deleted) {
                    // remove returns the Polyline, and its own remove takes it off the map.
                    ghostPolylines.remove(i).remove();
                }

                for (int i = 0; i < ghosts.length; i++) {
                    // A final copy of the index lets the anonymous callback find the id once
                    // loading finishes.
                    final int j = i;
                    if (!ghostPolylines.containsKey(ghosts[i])) {
                        GhostsDatabaseHelper.GetPolylineAsync getPath = new GhostsDatabaseHelper.GetPolylineAsync(context, ghosts[i]) {
                            @Override
                            protected void onPostExecute(List<LatLng> path) {
                                if (path != null) {
                                    // Ghost lines use a fixed width of 7 pixels at z-index 1,
                                    // under the route line.
                                    Polyline line = map.addPolyline(new PolylineOptions()
                                            .addAll(path)
                                            .width(7)
                                            .color(getResources().getColor(R.color.custom_theme_green))
                                            .zIndex(1));

                                    ghostPolylines.put(ghosts[j], line);
                                }
                            }
                        };
                        getPath.execute(new String[0]);
                    }
                }

            } else {
                for (Polyline p : ghostPolylines.values()) {
                    p.remove();
                }
                ghostPolylines.clear();
            }

        }
    }

    public void onEnterAmbient(Bundle ambientDetails) {
        // Disables zoom controls and hides the overlay, passing ambient details to the MapView.
        ambient = true;

        if(map != null) map.getUiSettings().setZoomControlsEnabled(false);
        if(mapView != null) mapView.onEnterAmbient(ambientDetails);

        showButtons(false);
    }

    public void onExitAmbient() {
        ambient = false;

        // The buttons stay hidden after leaving ambient until the next tap on the map.
        if(mapView != null) mapView.onExitAmbient();
    }

    @Override
    public void onClick(View v) {
        // A reference comparison matches here because both tags were set from the same string
        // literals, which Java interns.
        if(v.getTag() == "UNLOCK"){
           setUnlocked(!unlocked);
        } else if(v.getTag() == "ROTATE"){
            setRotate(!rotate);
        }
    }

    /**
     * Before the map is ready only the field changes.
     */
    public void setGoogleMapType(int type) {
        mapType = type;
        if(map != null) map.setMapType(mapType);
    }
}
