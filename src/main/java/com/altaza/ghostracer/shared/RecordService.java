/*
 * Abstract Android Service base that records a track from GPS fixes. onCreate reads the default
 * shared preferences and builds the lap, pause, ghost and battery helpers, and
 * onSharedPreferenceChanged pushes later preference edits into them. Each fix passes through
 * onLocationChanged, which filters it, keeps a newest-first buffer in locations, updates the
 * running distance, speed, elevation gain and calorie totals, writes a row through insertLocation
 * and sends a local broadcast. The getters derive display values from that buffer and those
 * totals, or from sensorManager when a matching sensor exists. Subclasses supply isRecording and
 * finishRecording, and gpsManager and sensorManager are not assigned in this class, although
 * gpsManager is used without a null check.
 */
package com.altaza.ghostracer.shared;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.shared.Utils.PreferencesUtils;
import com.altaza.ghostracer.shared.audio.AudioAnnouncements;
import com.altaza.ghostracer.shared.audio.GhostUpdateOptions;
import com.altaza.ghostracer.shared.components.BatteryStateManager;
import com.altaza.ghostracer.shared.components.GpsManager;
import com.altaza.ghostracer.shared.components.LapManager;
import com.altaza.ghostracer.shared.components.LocationProvider;
import com.altaza.ghostracer.shared.components.PausedManager;
import com.altaza.ghostracer.shared.components.SavedManager;
import com.altaza.ghostracer.shared.database.DB;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.geographic.Position;
import com.altaza.ghostracer.shared.ghost.GhostManager;
import com.altaza.ghostracer.shared.sensors.Sensor;
import com.altaza.ghostracer.shared.sensors.SensorManager;
import com.altaza.ghostracer.shared.view.DataField;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public abstract class RecordService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener,
        LocationProvider.LocationChangedListener {

    /**
     * In meters. A fix is recorded only when its accuracy is strictly below this value. A fix
     * whose accuracy is exactly 40 is neither recorded nor logged.
     */
    protected final static int ACCURACY = 40; //filter out location updates less accurate than this (m)
    protected final static int MILLISECONDS_PER_SECOND = 1000;
    /**
     * Static, so the value is shared by every instance. It is read in onCreate and updated from
     * the preference listener.
     */
    protected static boolean accuracy_filter = true;  // Enable to filter out inaccurate data
    public static boolean kmUnits = true;
    public static boolean metersUnits = true;
    /**
     * Set true at the end of onCreate and false at the start of onDestroy.
     */
    public static boolean isRunning;
    protected TrackingDatabaseHelper trackingDatabaseHelper;
    /**
     * When this is negative, insertLocation writes nothing, including the pause and resume marker
     * rows.
     */
    protected long recordingTrackId;
    /**
     * After one fix is rejected by the speed check, the next fix skips that check, so a real jump
     * in position is accepted on the second try.
     */
    protected boolean sanityIgnoredLast = false;
    protected SensorManager sensorManager;
    protected SharedPreferences settings;
    /**
     * Accuracy of the latest fix, stored before any filtering. It stays -1 until the first fix
     * arrives.
     */
    public float accuracyDistance = -1;
    protected double mCurrentSpeed = 0;
    protected double mMaxSpeed = 0;
    /**
     * Meters, summed over the distances between consecutive recorded fixes.
     */
    protected float mDistance = 0;
    protected double mTotalElevationGain = 0;
    /**
     * Elevation gain counts only rises in the average of this buffer, which damps altitude noise.
     */
    protected final DoubleBuffer elevationBuffer = new DoubleBuffer(25);
    protected double mAlt;
    /**
     * Seconds of history used by the trimming in onLocationChanged and by getPace. A value of 0
     * turns the time window off.
     */
    protected int paceSmoothing = 20; //pace smoothing window in seconds
    protected double mCalories = 0;
    protected int weight = 80;
    protected int activity = Constants.RUNNING;
    /**
     * Seconds from the start to the first recorded fix, or -1 if none has been recorded.
     * pauseRecording sets it to 0 if it is still -1, and the first-fix check then never fires.
     */
    protected int firstPointTime = -1;
    /**
     * Newest fix at index 0 and oldest at the end. pauseRecording clears it.
     */
    protected List<Location> locations = new ArrayList<>();

    protected GhostManager ghostManager = null;
    protected BatteryStateManager batteryManager;
    protected LapManager lapManager;
    protected AudioAnnouncements audioManager;
    public PausedManager pausedManager;
    protected GpsManager gpsManager;

    protected PowerManager.WakeLock wakeLock;
    protected SavedManager savedManager;

    @Override
    public void onCreate() {
        if (!hasGps()) {
            Timber.i("This hardware doesn't have GPS.");
        }

        this.settings = PreferenceManager.getDefaultSharedPreferences(this);

        trackingDatabaseHelper = TrackingDatabaseHelper.getInstance(this);
        this.recordingTrackId = PreferencesUtils.getRecordingTrackID(this);


        accuracy_filter = this.settings.getBoolean("pref_accuracy_filter", true);
        paceSmoothing = this.settings.getInt("pref_pace_smooth", 20);
        weight = this.settings.getInt("pref_weight", 80);
        boolean announcments = this.settings.getBoolean("pref_lap_feedback", true);
        int lap_distance = 0;
        // A lap distance of 0 is what is passed when auto lap is off.
        if (this.settings.getBoolean("pref_auto_lap", false) && (activity == Constants.RUNNING || this.settings.getBoolean("pref_auto_lap_cycling", false))){
            lap_distance = this.settings.getInt("pref_auto_lap_dist", 1000);
        }
        lapManager = new LapManager(this, this, lap_distance, announcments);

        pausedManager = new PausedManager(this);
        boolean autoPause = this.settings.getBoolean("pref_auto_pause", false);
        int autoPauseDelay = this.settings.getInt("pref_auto_pause_delay", 10);
        float autoPauseSpeed = this.settings.getFloat("pref_auto_pause_speed", 0.89408F);
        pausedManager.setAutoPausedSettings(autoPause, autoPauseDelay, autoPauseSpeed);


        // These three values are stored as strings and parsed, so a non-numeric value throws
        // NumberFormatException during onCreate.
        int audioTimeType = Integer.parseInt(this.settings.getString("pref_audio", "2"));
        int audioTimeMin = Integer.parseInt(this.settings.getString("pref_audio_min", "3"));
        int audioTimeInterval = Integer.parseInt(this.settings.getString("pref_audio_interval", "20"));
        GhostUpdateOptions options = new GhostUpdateOptions(audioTimeType, audioTimeMin, audioTimeInterval);
        ghostManager = (new GhostManager(getApplicationContext(), this, options));

        batteryManager = new BatteryStateManager(this);
        batteryManager.registerBatteryReceiver();

        // Register for shared preference changes
        this.settings.registerOnSharedPreferenceChangeListener(this);
        // Set only after every helper has been built.
        RecordService.isRunning = true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Each key updates only the helper that depends on it. The GPS keys dereference gpsManager
        // without a null check.
        switch (key) {
            case "pref_gps_interval_distance":
                gpsManager.setDisplacement(sharedPreferences.getInt("pref_gps_interval_distance", 10), isPaused());
                break;
            case "pref_gps_interval_time":
                // The preference is in seconds and is converted to milliseconds, for example 2
                // becomes 2000.
                gpsManager.setInterval(sharedPreferences.getInt("pref_gps_interval_time", 2) * MILLISECONDS_PER_SECOND, isPaused());
                break;
            case "pref_accuracy_filter":
                accuracy_filter = sharedPreferences.getBoolean("pref_accuracy_filter", true);
                break;
            case "pref_auto_lap":
            case "pref_auto_lap_cycling":
            case "pref_lap_feedback":
            case "pref_auto_lap_dist":
                if (lapManager != null){
                    int lap_distance = 0;
                    // Same rule as in onCreate. Any of these keys recomputes both values,
                    // because the lap distance depends on all of them.
                    if (sharedPreferences.getBoolean("pref_auto_lap", false) && (activity == Constants.RUNNING || sharedPreferences.getBoolean("pref_auto_lap_cycling", false))){
                        lap_distance = sharedPreferences.getInt("pref_auto_lap_dist", 1000);
                    }
                    boolean announcments = sharedPreferences.getBoolean("pref_lap_feedback", true);
                    lapManager.changeSettings(lap_distance, announcments);
                }
                break;
            case "pref_weight":
                weight = sharedPreferences.getInt("pref_weight", 80);
                if (sensorManager != null) {
                    sensorManager.updateWeight(weight);
                }
                break;
            case "pref_activity":
                activity = sharedPreferences.getInt("pref_activity", PreferencesUtils.getDefaultActivity(this));
                if (sensorManager != null) {
                    sensorManager.onActivityChanged(activity);
                }
                if (lapManager != null){
                    // The lap distance is recomputed here because whether it applies depends on
                    // the activity. this.settings and sharedPreferences both refer to the default
                    // preferences.
                    boolean announcments = this.settings.getBoolean("pref_lap_feedback", true);
                    int lap_distance = 0;
                    if (this.settings.getBoolean("pref_auto_lap", false) && (activity == Constants.RUNNING || this.settings.getBoolean("pref_auto_lap_cycling", false))){
                        lap_distance = this.settings.getInt("pref_auto_lap_dist", 1000);
                    }
                    lapManager.changeSettings(lap_distance, announcments);
                }
                break;
            case "pref_pace_smooth":
                paceSmoothing = sharedPreferences.getInt("pref_pace_smooth", 20);
                break;
            case "pref_auto_pause":
                if (pausedManager != null) {
                    pausedManager.setAutoPaused(sharedPreferences.getBoolean(key, false));
                }
                break;
            case "pref_auto_pause_delay":
                if(pausedManager != null) {
                    pausedManager.setAutoPauseTime(sharedPreferences.getInt(key, 10));
                }
                break;
            case "pref_auto_pause_speed":
                if(pausedManager != null) {
                    pausedManager.setAutoPauseRemoveMinSpeed(sharedPreferences.getFloat(key, 0.89408F));
                }
                break;

            case "pref_age":
                int age = sharedPreferences.getInt("pref_age", 30);
                if (sensorManager != null) {
                    sensorManager.updateAge(age);
                }
                break;
            case "pref_max_heartrate":
                if (sensorManager != null) {
                    sensorManager.updateMaxHeartRate(sharedPreferences.getInt("pref_max_heartrate", 190));
                }
                break;
            case "pref_resting_heartrate":
                if (sensorManager != null) {
                    sensorManager.updateRestingHeartRate(sharedPreferences.getInt("pref_resting_heartrate", 60));
                }
                break;
            case "pref_gender":
                // Any nonzero stored value counts as male. The default is 1.
                boolean male = (sharedPreferences.getInt("pref_gender", 1) != 0);
                if (sensorManager != null) {
                    sensorManager.updateMale(male);
                }
                break;
        }

    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        RecordService.isRunning = false;

        // Unregisters from the same default preferences that onCreate registered with.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        if (this.gpsManager != null) this.gpsManager.onDestroy();

        if (pausedManager != null) {
            pausedManager.onDestroy();
        }

        if (this.batteryManager != null) this.batteryManager.unregisterBatteryReceiver();

        if (ghostManager != null) ghostManager.onDestroy();

        if (sensorManager != null) {
            sensorManager.onDestroy();
            // Nulling sensorManager makes the null-checked getters return 0 after destroy.
            sensorManager = null;
        }


        // This also removes the foreground notification.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);

        trackingDatabaseHelper = null;
        releaseWakeLock();

        super.onDestroy();
    }

    /**
     * Zeroes the running totals and the fix buffer. It does not touch pause state,
     * accuracyDistance, mAlt or sanityIgnoredLast.
     */
    public void reset(){
        this.locations.clear();
        firstPointTime = -1;
        elevationBuffer.reset();
        mCalories = 0;
        mDistance = 0;
        mTotalElevationGain = 0;
        mCurrentSpeed = 0;
        mMaxSpeed = 0;
    }

    public abstract long finishRecording(boolean discardTrack);

    /**
     * A marker row is written only when pause() returns true. gpsManager.onPause runs in every
     * case.
     */
    public void pauseRecording() {
        if (pausedManager.pause()) {
            //add a dummy location so we don't count distance from where we paused
            Location l = new Location("gps");
            // The marker row uses latitude DB.Track.PAUSE_LATITUDE, longitude 0, and the current
            // running totals.
            l.setLongitude(0);
            l.setLatitude(DB.Track.PAUSE_LATITUDE);
            l.setTime(System.currentTimeMillis());
            insertLocation(l);

            // Clearing the buffer leaves the next fix with no predecessor. While paused,
            // onLocationChanged keeps only the newest fix here, so after resume the distance is
            // counted from that fix.
            this.locations.clear();
            if (firstPointTime < 0) {
                firstPointTime = 0;
            }
        }
        gpsManager.onPause();
    }

    public void resumeRecording() {
        // Like pauseRecording, the RESUME_LATITUDE marker is written only when resume() returns
        // true. gpsManager.onResume always runs.
        if (pausedManager.resume()) {
            //add a dummy location marking where recording resumed
            Location l = new Location("gps");
            l.setLongitude(0);
            l.setLatitude(DB.Track.RESUME_LATITUDE);
            l.setTime(System.currentTimeMillis());
            insertLocation(l);
        }
        gpsManager.onResume();
    }

    public long getStartTime() {
        return pausedManager.mStartTime;
    }

    public boolean isPaused() {
        return pausedManager.isPaused;
    }
    public boolean isAutoPaused() { return pausedManager.isAutoPaused; }

    public abstract boolean isRecording();

    /**
     * Returns 0 whenever the service is not recording.
     */
    public int getTotalTime() {
        if (isRecording() && pausedManager != null) {
            return pausedManager.getTotalTime();
        }
        return 0;
    }

    public boolean noLocations(){
        return this.locations.isEmpty();
    }

    public boolean HasTwoLocations(){
        return this.locations.size() > 1;
    }

    public Location getLastLocation(){
        if (!locations.isEmpty()) {
            return this.locations.get(0);
        }
        return null;
    }

    public Location getPreviousLocation() {
        if (this.locations.size() > 1) {
            return this.locations.get(1);
        } else {
            return null;
        }
    }

    /**
     * Bearing from the previous fix to the newest one. With a single fix it uses that fix's own
     * bearing, and with none it returns 0. The result is truncated to int.
     */
    public int getBearing() {
        float bearing;
        if (HasTwoLocations()) {
            bearing = locations.get(1).bearingTo(locations.get(0));
        } else {
            if (!locations.isEmpty()) {
                bearing = locations.get(0).getBearing();
            } else {
                return 0;
            }
        }
        return (int)bearing;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Filters run in this order: the accuracy radius, then the speed check, then the elevation
        // source, then the paused state, then the recording threshold. A fix dropped by either of
        // the first two checks returns early and is not broadcast.
        Timber.d("onLocationChanged %s", location.toString());

        accuracyDistance = location.getAccuracy();

        long now = System.currentTimeMillis();
        // The fix time is overwritten with the device clock, so every time difference below uses
        // wall-clock milliseconds.
        location.setTime(now);

        // Example: the newest buffered fix is 8 m away and the new fix reports 12 m accuracy, so 8
        // < 12 and the fix is dropped.
        if (accuracy_filter && (locations.size() > 0) && location.hasAccuracy() && location.distanceTo(this.locations.get(0)) < location.getAccuracy()) {
            //ignore points that moved less than the accuracy radius, e.g. walking dog
            Timber.d("point ignored, dog lead, accuracy = %f", accuracyDistance);
            return;
        } else {
            if (locations.size() > 0 && !sanityIgnoredLast) {
                float speed = Position.speedBetweenLocations(location,locations.get(0));
                // Example: while running, 150 m in 10 s is 15 m/s, which is over 10, so the fix is
                // dropped and the next fix bypasses this check.
                if ((activity == Constants.RUNNING && speed > 10) || (speed > 35)) {  // Remove point if speed exceeds 10m/s for running and 35m/s for cycling
                    Timber.i("point ignored, speed check = %f", speed);
                    sanityIgnoredLast = true;
                    return;
                }
            }
            sanityIgnoredLast = false;
            // When an elevation sensor reports a value, it overrides the GPS altitude. The sensor
            // is seeded once from an accurate GPS altitude if it has not been set yet.
            if (sensorManager!= null && sensorManager.hasSensorType(Sensor.ELEVATION) && sensorManager.getElevation() > -1) {
                if(!sensorManager.isElevationSet() && location.hasAltitude() && accuracyDistance < ACCURACY){
                    sensorManager.setElevation((int)location.getAltitude(), false);
                }

                mAlt = sensorManager.getElevation();
                location.setAltitude(mAlt);
            } else {
                mAlt = location.getAltitude();
            }

            // While paused, the buffer holds only this fix, so nothing is recorded and the totals
            // stay unchanged.
            if (pausedManager.isPaused) {
                //Keep one point in the buffer in case we resume
                this.locations.clear();
                this.locations.add(0,location);
            } else {
                if (accuracyDistance < ACCURACY) {  //don't record track points that are very inaccurate
                    if (firstPointTime == -1){
                        // The current time in whole seconds minus pausedManager.mStartTime.
                        firstPointTime = (int) ((now / MILLISECONDS_PER_SECOND) - pausedManager.mStartTime);
                    }
                    // With smoothing on, the oldest fixes are dropped while more than 5 remain and
                    // the span from newest to oldest exceeds paceSmoothing seconds. Example: 20 s
                    // with fixes every 2 s keeps 11 fixes, then the new fix makes 12. With
                    // smoothing off, the buffer is cut to 5 before the add.
                    if (locations.size() > 5) {
                        if (paceSmoothing > 0){
                            //time smoothing
                            while(locations.size() > 5 && locations.get(0).getTime() - locations.get(locations.size() - 1).getTime() > paceSmoothing*MILLISECONDS_PER_SECOND) {
                                //remove the last point
                                locations.remove(locations.size() - 1);
                            }
                        } else {
                            while (locations.size() > 5) {
                                //remove the last point
                                locations.remove(locations.size() - 1);
                            }
                        }

                    }
                    this.locations.add(0,location);

                    // Uses the fix's reported speed, which is 0 when the fix has none.
                    mCurrentSpeed = location.getSpeed();
                    if (mCurrentSpeed > mMaxSpeed) {
                        mMaxSpeed = mCurrentSpeed;
                    }

                    if (location.hasAltitude()){
                        // Only a rise in the buffer average is added to mTotalElevationGain, so
                        // descents never reduce the gain.
                        double before = elevationBuffer.getAverage();
                        elevationBuffer.setNext(mAlt);
                        double after = elevationBuffer.getAverage();
                        double diff = after - before;
                        if(diff > 0 && elevationBuffer.hasEntries()){
                            mTotalElevationGain += diff;
                        }
                    }

                    // Calories accrue only once the buffer holds more than 5 fixes. getGradient
                    // returns a percent, so dividing by 100 gives a fraction, for example 5
                    // becomes 0.05.
                    if (locations.size() > 5) {
                        mCalories += CalorieUtils.getCalorie(locations.get(1), this.locations.get(0), getGradient()/100, weight, activity);
                    }

                    // The distance from the previous buffered fix to this one. The ghost is
                    // notified only when a distance was added.
                    if (locations.size() > 1){
                        mDistance += locations.get(1).distanceTo(location);
                        ghostManager.NewLocation();
                    }
                    // The row is written after the totals are updated, so it carries the new
                    // distance, speed and altitude.
                    insertLocation(location);
                    pausedManager.onLocationChanged(location);
                    if (lapManager != null) lapManager.onLocationChanged();
                } else if (accuracyDistance > ACCURACY) {
                    Timber.i("point ignored, accuracy = %f", accuracyDistance);
                }
            }
        }
        // Every fix that passed the first two filters is broadcast, including fixes received while
        // paused and fixes too inaccurate to record.
        sendLocationBroadcast(location);
    }


    /**
     * Writes one row for the current track using the running totals. The timestamp is stored in
     * whole seconds.
     */
    public void insertLocation(Location loc){
        if (recordingTrackId >= 0) {

            ContentValues values = new ContentValues();
            values.put("key", recordingTrackId);
            values.put("timeStamp", loc.getTime() / 1000);
            values.put("longitude", loc.getLongitude());
            values.put("latitude", loc.getLatitude());
            values.put("distance", mDistance);
            values.put("altitude", mAlt);
            values.put("speed", mCurrentSpeed);

            if (sensorManager != null) {
                // If both the running-cadence and bike-cadence conditions hold, the second put
                // replaces the "cadence" value with the same getCadence result.
                if (sensorManager.hasSensorType(Sensor.RUNNING_CADENCE) && activity == Constants.RUNNING) {
                    values.put("cadence", sensorManager.getCadence());
                }
                if (sensorManager.hasSensorTypeAndValues(Sensor.POWER)) {
                    values.put("power", sensorManager.getPower());
                }
                if (sensorManager.hasSensorTypeAndValues(Sensor.BIKE_CADENCE)) {
                    values.put("cadence", sensorManager.getCadence());
                }
                if (sensorManager.hasSensorType(Sensor.HEARTRATE)){
                    values.put("heartRate", sensorManager.getBpm());
                }
            }

            if (trackingDatabaseHelper != null) {
                trackingDatabaseHelper.newLocationEntry(this, values);
            }
        }
    }

    private void sendLocationBroadcast(Location location) {
        // Local broadcast with action "newLocation" and the Location in the "location" extra.
        Intent intent = new Intent("newLocation");
        intent.putExtra("location", location);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public GhostManager getGhostManager(){
        return ghostManager;
    }

    public SensorManager getSensorManager(){
        return sensorManager;
    }

    public LapManager getLapManager(){
        return this.lapManager;
    }

    public double getAltitude() {
        // sensorManager is dereferenced without a null check here, and also in getPace, getSpeed
        // and getCalories.
        if (sensorManager.hasSensorType(Sensor.ELEVATION)){
            return sensorManager.getElevation();
        }
        return mAlt;
    }

    public double getElevationGain(){
        return mTotalElevationGain;
    }

    /**
     * Walks from the newest fix toward older ones, summing the horizontal distance and the
     * altitude change until at least 20 m is covered. With fewer fixes it uses the distance
     * available. Example: a 1.1 m rise over 22 m gives 5 percent. The result is positive when the
     * newest fix is higher.
     */
    public double getGradient(){
        if (HasTwoLocations()) {
            //find points 20m apart
            double distance = 0;
            double elevationChange = 0;
            int i = 0;
            while (i < locations.size() - 1) {
                distance += locations.get(i).distanceTo(locations.get(i + 1));
                elevationChange += locations.get(i).getAltitude() - locations.get(i + 1).getAltitude();
                if(distance >= 20 ) {
                    // we have enough points, gradient is [elevation change per meter] as a percent
                    break;
                }
                i++;
            }

            return distance > 0 ? (elevationChange/distance)*100 : 0;
        }else {
            return 0;
        }
    }

    public int getDistance(){
        return (int)mDistance;
    }

    /**
     * A speed sensor, when present, takes precedence. Otherwise the result is 0 when not
     * recording, the newest fix's speed with one or two fixes or with smoothing off, and a
     * time-weighted average of fix speeds over the last paceSmoothing seconds in all other cases.
     */
    public double getPace() {
        //return meters per second

        double speed = 0;
        if (sensorManager.hasSensorType(Sensor.RUNNING_SPEED)) {
            return sensorManager.getPace();
        } else if(isRecording()){
            if ((locations.size() < 3 && locations.size() > 0) || (locations.size() > 0 && paceSmoothing == 0)){
                speed = locations.get(0).getSpeed();
            } else if(locations.size() > 2){
                double time = 0;
                double distance = 0;
                int i = 0;
                // The variable distance holds seconds here. Each gap is weighted by the speed of
                // its newer fix. Example: with a 20 s window, newest fix at t=0, others at -8, -16
                // and -24: the first two gaps count 8 s each, the third counts 8 - 4 = 4 s, for 20
                // s in total.
                while(i < locations.size() - 1){
                    if (locations.get(i).getSpeed() < 0.224){
                        // stop averaging at a point slower than 0.5 mph (typical GPS inaccuracy)
                        break;
                    }else if ((locations.get(0).getTime() - (locations.get(i + 1).getTime()))<(paceSmoothing*1000)){
                        distance = (locations.get(i).getTime() - (locations.get(i + 1).getTime()))/1000.0;
                        speed += locations.get(i).getSpeed() * distance;
                        time += distance;
                    } else {
                        //we can put only part of this points time
                        double timeRemoved = (locations.get(0).getTime() - (locations.get(i + 1).getTime())) - (paceSmoothing*1000);
                        distance = (locations.get(i).getTime() - (locations.get(i + 1).getTime()) - timeRemoved)/1000.0;
                        speed += locations.get(i).getSpeed() * distance;
                        time += distance;

                        break;
                    }
                    i++;
                }
                // If the newest fix is already below 0.224 m/s, the loop stops at once and the
                // pace is 0.
                if (speed > 0 && time > 0){
                    speed = speed / time;
                } else {
                    return 0;
                }
            }
        }

        return speed;  // Returned as m/s
    }

    public double getSpeed(){
        double speed = 0;

        // A bike speed sensor takes precedence. Otherwise the speed is 0 when not recording, and
        // mCurrentSpeed is used unless the speed looks stale.
        if (sensorManager.hasSensorType(Sensor.BIKE_SPEED)){

            speed = sensorManager.getSpeed();

        }else if(isRecording()){

            if (!(noLocations())) {
                // Both times are truncated to whole seconds before subtracting.
                long seconds  = System.currentTimeMillis()/1000 - getLastLocation().getTime()/1000;
                float speedInst = gpsManager.getUpdateDistance_m() / seconds;
                // Example: 10 m update distance, a 2000 ms interval, and 120 s since the last fix
                // give 10/120 ≈ 0.083, which is below 0.1 with 120 > 2, so the speed is reported
                // as 0.
                if(seconds > TimeUnit.MILLISECONDS.toSeconds(gpsManager.getUpdateInterval_ms()) && speedInst < 0.1){
                    speed = 0;
                }
                else {
                    speed = mCurrentSpeed;
                }
            }
            else {
                speed = mCurrentSpeed;
            }
        }
        return speed;  // Returned as meters per sec
    }

    /**
     * Divides distance by total time minus the time before the first recorded fix. Example: 1200
     * m, total time 400 and firstPointTime 10 give 1200/390 ≈ 3.08.
     */
    public double getAverageSpeed() {
        if (mDistance > 0) {
            if (firstPointTime >= 0) {
                return mDistance / ((double) getTotalTime() - (double) firstPointTime);
            } else {
                return mDistance / getTotalTime();
            }
        }
        return 0;
    }

    public double getMaxSpeed() {
        return mMaxSpeed;
    }

    /**
     * The parameter hides the static kmUnits field. The database helper is fetched again, so this
     * works even after onDestroy has nulled the field.
     */
    public float getLastUnitSpeed(boolean kmUnits) {
        TrackingDatabaseHelper trackDataHub = TrackingDatabaseHelper.getInstance(this);
        return trackDataHub.getLastUnit(recordingTrackId, kmUnits, getDistance());
    }

    /**
     * Negative or zero sensor readings are reported as 0, and the result is 0 with no
     * sensorManager.
     */
    public int getBpm() {
        int bpm = 0;
        if (sensorManager != null) {
            bpm = sensorManager.getBpm();
            if (bpm <= 0){
                bpm = 0;
            }
        }
        return bpm;
    }

    public int getHeartRatePercent(){
        int percent = 0;
        if (sensorManager != null) {
            percent = sensorManager.getHeartRatePercent();
        }
        return percent;
    }

    public int getHeartRateZone(){
        int zone = 0;
        if (sensorManager != null) {
            zone = sensorManager.getHeartRateZone();
        }
        return zone;
    }

    public int getAverageBPM() {
        int bpm = 0;
        if (sensorManager != null) {
            bpm = sensorManager.getAverageBPM();
            if (bpm <= 0){
                bpm = 0;
            }
        }
        return bpm;
    }

    public int getCadence() {
        int cadence = 0;
        if (sensorManager != null) {
            cadence = sensorManager.getCadence();
            if (cadence <= 0){
                cadence = 0;
            }
        }
        return cadence;
    }

    public int getPower() {
        int power = 0;
        if (sensorManager != null) {
            power = sensorManager.getPower();
        }
        return power;
    }

    /**
     * Sensor calories are used when a heart-rate sensor is present. Otherwise the GPS-based
     * estimate is used, truncated to int.
     */
    public int getCalories() {
        if (sensorManager.hasSensorType(Sensor.HEARTRATE)) {
            return sensorManager.getCalories();
        } else {
            return (int)mCalories;
        }
    }

    public int getBatteryPercent(){
        // Reports 100 when no battery manager exists.
        int value = 100;
        if (batteryManager != null){
            value = batteryManager.getPercent();
        }
        return value;
    }

    /**
     * Only the lap button is handled, and only while recording.
     */
    public void buttonPressed(int keyCode){
        switch(keyCode){
            case DataField.LAP_BUTTON:
                Timber.d("lap button pressed");
                if (isRecording() && lapManager != null){
                    lapManager.lapButtonPressed(LapManager.MANUAL);
                }
                break;
        }
    }

    public void releaseWakeLock(){
        // Releases only a held lock. A lock that is not held keeps its reference.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Used only to log the absence of GPS. Recording proceeds either way.
     */
    private boolean hasGps(){
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Returns the service itself as its Context.
     */
    public Context getContext() {
        return this;
    }
}
