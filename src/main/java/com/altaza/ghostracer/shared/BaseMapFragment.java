/*
 * Base for the map fragments, holding the map state and preferences the subclasses draw from.
 * onCreate reads the default SharedPreferences for the recording id, saved zoom, bearing, rotation
 * and last location. It then opens a readable tracking database, loads the colours and registers
 * the fragment as a preference listener. From then on, a change to the recording id rebuilds the
 * route query, and a colour change updates its field and calls the matching abstract update hook.
 * onDestroy writes zoom, bearing, rotation and last location back to the preferences and
 * unregisters. Subclasses supply the update hooks and rotateCameraChanged, and must assign
 * rotateButton before setRotate is called.
 */
package com.altaza.ghostracer.shared;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.altaza.ghostracer.shared.Utils.PreferencesUtils;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.view_models.TrackGoogleViewModel;
import com.altaza.ghostracer.shared.view_models.TrackViewModel;

import timber.log.Timber;

abstract public class BaseMapFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Preference keys under which saveMapState stores the camera state and onCreate reads it back.
     */
    static protected final String SAVED_LOCATION = "savedLocation";
    static protected final String SAVED_ZOOM = "savedZoom";
    static protected final String SAVED_ROTATION_ENABLED = "savedMapRotationEnabled";
    static protected final String SAVED_BEARING = "savedMapBearing";
    public TrackViewModel mapboxTrackViewModel;
    public TrackGoogleViewModel googleTrackViewModel;
    /**
     * Static, so every instance shares one zoom value. onCreate overwrites it from the saved
     * preference, with 15 if none was stored.
     */
    static protected float zoom = 15;
    protected final static float tilt = 80;
    protected boolean rotate = false;
    protected float bearing = 0;


    /**
     * Negative means no recording id has been read yet. onStart reads it again while it stays
     * below zero.
     */
    protected long recording_id = -1;
    /**
     * A one-element array whose single slot setRouteQuery replaces in place. Anything holding this
     * array sees the new query without being handed a new reference.
     */
    protected String[] routeDatabaseQuery = new String[1];
    protected SQLiteDatabase trackingDatabase;
    protected int trackColour;
    protected int routeColour;
    protected int ghostColour;
    protected int finishLineColour;

    protected boolean centerToLocation = true;
    protected boolean ambient = false;

    protected SharedPreferences settings;
    protected ImageButton rotateButton;
    private final static int GOOGLE_MAP = 0;
    private final static int MAP_BOX_MAP = 1;
    protected int mapStyle = GOOGLE_MAP;
    protected Location lastLocation = null;

    public void onCreateView(View view){


    }

    public SQLiteDatabase getTrackingDatabase(){
        return trackingDatabase;
    }

    public long getRecording_id(){
        return recording_id;
    }

    public int getTrackColour() {
        return trackColour;
    }

    public int getRouteColour() {
        return routeColour;
    }

    public int getGhostColour() {
        return ghostColour;
    }

    public int getFinishLineColour(){
        return finishLineColour;
    }

    public int getMapStyle(){
        return mapStyle;
    }

    public Location getLastLocation(){
        return lastLocation;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public float getZoom() {
        return zoom;
    }

    public boolean isRotateEnabled() {
        return rotate;
    }

    public float getBearing() {
        return bearing;
    }

    public boolean isCenterToLocationEnabled(){
        return centerToLocation;
    }

    public void centerToLocation(boolean enabled){
        centerToLocation = enabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // settings must be assigned first, because every step below reads from it.
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        recording_id = PreferencesUtils.getRecordingTrackID(settings);

        // The query is built before the listener is registered, so it exists before any change to
        // recording_track_id can rebuild it.
        setRouteQuery();
        settings.registerOnSharedPreferenceChangeListener(this);

        zoom = settings.getFloat(SAVED_ZOOM,15);
        bearing = settings.getFloat(SAVED_BEARING, 0);
        rotate = settings.getBoolean(SAVED_ROTATION_ENABLED, false);

        String lastPosition = settings.getString(SAVED_LOCATION, "");
        // With nothing saved, the default has no slash, so stringToLocation returns null and
        // lastLocation stays null.
        lastLocation = Conversions.stringToLocation(lastPosition);
        Timber.d("onCreate lastPosition = %s", lastPosition);

        trackingDatabase = TrackingDatabaseHelper.getInstance(getActivity()).getReadableDatabase();

        setColours(settings);
    }

    public void setRouteQuery(){
        // Query for the coordinates of the recording track
        routeDatabaseQuery[0] = "SELECT " + "latitude "  + ", " + "longitude" + " FROM " + "track_history" + " WHERE " + "key" + " = " + recording_id;
    }

    public void setColours(SharedPreferences sharedPreferences){
        // Each colour falls back to a theme colour when the preference is unset. The finish line
        // is always black.
        trackColour = sharedPreferences.getInt("pref_map_path_colour", getResources().getColor(R.color.custom_theme_red));
        routeColour = sharedPreferences.getInt("pref_map_route_colour", getResources().getColor(R.color.custom_theme_blueish));
        ghostColour = sharedPreferences.getInt("pref_map_ghost_colour", getResources().getColor(R.color.custom_theme_green));
        finishLineColour = Color.BLACK;
    }

    /**
     * Running uses the route colour for the ghost. Every other activity value uses the ghost
     * colour.
     */
    public int getGhostColour(int activity){
        if(activity == Constants.RUNNING){
            return routeColour;
        }
        else{
            return ghostColour;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Covers the case where no recording id was stored yet when onCreate ran.
        if(recording_id < 0){
            recording_id = PreferencesUtils.getRecordingTrackID(settings);
            setRouteQuery();
        }
    }

    public abstract void updateTrackColour();
    public abstract void updateGhostColour();
    public abstract void updateRouteColour();
    public abstract void updateTrack();

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
        // State is saved while settings is still valid, before the listener is removed.
        saveMapState();
        // Unregister as a preferences listener
        settings.unregisterOnSharedPreferenceChangeListener(this);
    }

    // SharedPreferences listener
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Timber.d("on shared pref changed %s", key);
        // Each colour branch falls back to the current field if the key has no value, then calls
        // the subclass hook to redraw. Keys not listed are ignored.
        if (key.equals("recording_track_id")) {
            recording_id = PreferencesUtils.getRecordingTrackID(sharedPreferences);
            setRouteQuery();
        }
        else if (key.equals("pref_map_path_colour")){
            trackColour = sharedPreferences.getInt("pref_map_path_colour", trackColour);
            updateTrackColour();
        }
        else if (key.equals("pref_map_ghost_colour")){
            ghostColour = sharedPreferences.getInt("pref_map_ghost_colour", ghostColour);
            updateGhostColour();
        }
        else if (key.equals("pref_map_route_colour")){
            routeColour = sharedPreferences.getInt("pref_map_route_colour", routeColour);
            updateRouteColour();
        }
    }

    public void saveMapState(){
        SharedPreferences.Editor editor = settings.edit();
        // Save last location
        if(lastLocation != null) {
            // With no known location the key is left untouched, so an earlier saved location
            // survives.
            editor.putString(SAVED_LOCATION, Conversions.locationToString(lastLocation));
        }
        // Save zoom
        editor.putFloat(SAVED_ZOOM, zoom);
        // Save rotation state
        editor.putBoolean(SAVED_ROTATION_ENABLED, rotate);
        editor.putFloat(SAVED_BEARING, bearing);
        // apply writes asynchronously and does not report failure.
        editor.apply();

    }

    /**
     * rotateButton must already be set by the subclass. The compass icon marks rotation on and the
     * north icon marks it off, and the subclass is then told to update its camera.
     */
    public void setRotate(boolean rotateEnabled){
        this.rotate = rotateEnabled;
        if(rotate){
            rotateButton.setImageResource(R.drawable.ic_map_compass_16dp);

        }
        else{
            rotateButton.setImageResource(R.drawable.ic_map_north_16dp);
        }
        rotateCameraChanged();
    }

    public abstract void rotateCameraChanged();

}
