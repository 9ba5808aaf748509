/*
 * Runs a bound, sticky foreground Android service that records one track at a time. Location fixes
 * arrive through onLocationChanged and are filtered by accuracy, a minimum-movement check and a
 * speed sanity check. Accepted fixes go into a short newest-first list, from which distance,
 * elevation gain, calories, pace, gradient and bearing are derived, and each is written as a row
 * through TrackingDatabaseHelper. onCreate reads preferences and builds the helper managers,
 * onStartCommand opens or recovers the track id, and finishRecording saves or deletes that track
 * and stops the service. Preference edits are applied live through onSharedPreferenceChanged.
 */
package com.altaza.ghostracer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.accounts.Accounts;
import com.altaza.ghostracer.databases.SettingsDBHelper;
import com.altaza.ghostracer.sensors.PhoneSensorManager;
import com.altaza.ghostracer.shared.CalorieUtils;
import com.altaza.ghostracer.shared.DoubleBuffer;
import com.altaza.ghostracer.shared.RecordingService;
import com.altaza.ghostracer.shared.Utils.NotificationHelper;
import com.altaza.ghostracer.shared.Utils.PreferencesUtils;
import com.altaza.ghostracer.shared.audio.AudioAnnouncements;
import com.altaza.ghostracer.shared.audio.GhostUpdateOptions;
import com.altaza.ghostracer.shared.components.BatteryStateManager;
import com.altaza.ghostracer.shared.components.GpsManager;
import com.altaza.ghostracer.shared.components.LapManager;
import com.altaza.ghostracer.shared.components.LocationProvider;
import com.altaza.ghostracer.shared.components.PausedManager;
import com.altaza.ghostracer.shared.components.SavedManager;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.geographic.Position;
import com.altaza.ghostracer.shared.ghost.GhostManager;
import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.SensorManager;
import com.altaza.ghostracer.util.SettingsUtil;
import com.altaza.ghostracer.wear.WearManager;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public class RecordService extends Service implements LocationProvider.LocationChangedListener, SharedPreferences.OnSharedPreferenceChangeListener, RecordingService {
    private static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * Upper bound, in metres as reported by Location.getAccuracy, that a fix must be below to be
     * used at all.
     */
    private static final int ACCURACY = 40;
    /**
     * Static, so the value read in onCreate or updated by the preference listener holds for every
     * reader in the process.
     */
    private static boolean accuracy_filter = true;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Set true in onCreate and onStartCommand and false in onDestroy, so other code can check
     * whether a recording service exists without binding.
     */
    public static boolean isRunning;
    private String TAG = "RecordService";

    private double mCurrentSpeed = 0;
    private float mDistance = 0;
    /**
     * Seconds from pausedManager.mStartTime to the first accepted fix; -1 means no fix has been
     * taken yet. getAverageSpeed subtracts it from total time.
     */
    private int firstPointTime = -1;
    private double mAlt;
    private double mTotalElevationGain = 0;
    /**
     * Altitudes are pushed here and averaged, so elevation gain comes from changes in the average
     * rather than from raw, noisy altitude steps.
     */
    private final DoubleBuffer elevationBuffer = new DoubleBuffer(25);
    private double mCalories = 0;
    /**
     * Public and static so other components can read the unit choice directly; refreshed from
     * preferences in onCreate and on "pref_units".
     */
    public static boolean kmUnits = true;
    public static boolean metersUnits = true;
    private int weight = 80;
    private int maxHeartRate = 190;
    private int restingHeartRate = 60;

    /**
     * Kept newest first: index 0 is the latest accepted fix and index 1 the one before.
     * onLocationChanged trims the list to a time window, so it never holds the whole track.
     */
    private List<Location> locations = new ArrayList<>();
    /**
     * Length in seconds of the time window used to trim locations and to average pace; 0 turns
     * averaging off.
     */
    private int paceSmoothing = 20;

    private PowerManager.WakeLock wakeLock;

    private PhoneSensorManager phoneSensorManager = null;

    private SavedManager savedManager;
    private GhostManager ghostManager;
    private LapManager lapManager;
    public PausedManager pausedManager;
    private NotificationHelper notificationHelper;
    private WearManager wearManager;
    private GpsManager gpsManager;
    private AudioAnnouncements audioManager;
    private BatteryStateManager batteryManager;
    private TrackingDatabaseHelper trackingDatabaseHelper;


    //Records values
    private long recordingTrackId, mStartTime;
    /**
     * Activity type taken from preferences. It is passed to sensors, calories, audio and new
     * tracks, and it tightens the speed sanity limit when it is 1.
     */
    private int activity = 0;
    /**
     * Set after a fix is rejected for implausible speed, so the next fix skips that check. This
     * stops one real jump in position from causing every later fix to be rejected against a stale
     * point.
     */
    private boolean sanityIgnoredLast = false;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Lets clients bound in the same process reach the service object directly and call its public
     * methods.
     */
    public class LocalBinder extends Binder {
        public RecordService getService() {
            // Return this instance so clients can call public methods
            String test = TAG;
            return RecordService.this;
        }
    }

    @Override
    public void onCreate() {
        // Settings are read once here to configure the managers. Later edits reach them through
        // onSharedPreferenceChanged, which is registered at the end of this method.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The id saved in preferences is loaded so that insertLocation has a track to write to
        // even before onStartCommand runs.
        recordingTrackId = PreferencesUtils.getRecordingTrackID(this);

        trackingDatabaseHelper = TrackingDatabaseHelper.getInstance(this);

        // These audio settings are stored as strings, so Integer.valueOf is used; a non-numeric
        // stored value would throw NumberFormatException here.
        int audio = Integer.valueOf(prefs.getString("pref_audio", "0"));
        metersUnits = SettingsUtil.isMetersUnits(prefs);
        kmUnits = SettingsUtil.isKmUnits(prefs);
        int minAudioCount = Integer.valueOf(prefs.getString("pref_audio_min", "0"));
        int audibleTime = Integer.valueOf(prefs.getString("pref_audio_interval", "0"));
        GhostUpdateOptions audioOptions = new GhostUpdateOptions(audio, minAudioCount, audibleTime);
        weight = prefs.getInt("pref_weight", 80);
        maxHeartRate = prefs.getInt("pref_max_heartrate", 190);
        restingHeartRate = prefs.getInt("pref_resting_heartrate", 60);
        paceSmoothing = prefs.getInt("pref_pace_smooth", 20);
        activity = prefs.getInt("pref_activity", 0);

        SettingsDBHelper.getInstance(this);

        phoneSensorManager = new PhoneSensorManager(this, activity, this);

        locations = new ArrayList<>();

        notificationHelper = new NotificationHelper(this);
        // Promotes the service to the foreground straight away, so it keeps running while the
        // recording screen is not visible.
        showNotification();

        int gpsUpdateTime = Integer.valueOf(prefs.getString("pref_gps_interval_time", "2"));
        int gpsUpdateDistance = Integer.valueOf(prefs.getString("pref_gps_interval_distance", "10"));
        accuracy_filter = prefs.getBoolean("pref_accuracy_filter", true);

        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        // The interval preference is in seconds and is converted to milliseconds, so the default
        // "2" becomes 2000.
        gpsManager = new GpsManager(this, this,
                gpsUpdateTime * MILLISECONDS_PER_SECOND,
                gpsUpdateDistance,
                false,
                true);

        boolean autoPauseResume = prefs.getBoolean("pref_auto_pause", false);
        int autoPauseTime = prefs.getInt("pref_auto_pause_delay", 10);
        // The default evaluates to about 0.894.
        float autoPauseSpeed = prefs.getFloat("pref_auto_pause_speed", (float)(2.0 * 447.04 / 1000.0));

        pausedManager = new PausedManager(this);
        pausedManager.setAutoPausedSettings(autoPauseResume, autoPauseTime, autoPauseSpeed);
        // The paused manager is started here and again in onStartCommand after the track id is
        // known.
        pausedManager.onStart();

        ghostManager = new GhostManager(getApplicationContext(), this, audioOptions);

        // The lap distance is used only when auto lap is on and either the activity is 1 or the
        // cycling option is set; otherwise 0 is passed. For example, auto lap on, activity 0 and
        // no cycling option gives 0, while activity 1 gives the stored distance, 1000 by default.
        int autoLapSetting = prefs.getBoolean("pref_auto_lap", false) && (activity == 1 || prefs.getBoolean("pref_auto_lap_cycling", false)) ? prefs.getInt("pref_auto_lap_dist", 1000) : 0;
        boolean lapFeedback = prefs.getBoolean("pref_lap_feedback", true);
        lapManager = new LapManager(this, this, autoLapSetting, lapFeedback);

        wearManager = new WearManager(this);
        audioManager = new AudioAnnouncements(this, activity, kmUnits, audioOptions);

        batteryManager = new BatteryStateManager(this);
        batteryManager.registerBatteryReceiver();

        isRunning = true;
        // Registered last, so no preference callback can run before every manager it touches has
        // been created.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void Pause() {
        if (pausedManager.pause()) {
            // A row with latitude 100, outside the valid -90 to 90 range, is stored with the
            // current time, so it cannot be mistaken for a real fix.
            Location newLocation = new Location("gps");
            newLocation.setLongitude(0);
            newLocation.setLatitude(100);
            newLocation.setTime(System.currentTimeMillis());
            insertLocation(newLocation);
            // If no fix has arrived yet, pinning firstPointTime to 0 stops a later fix from
            // setting it, so getAverageSpeed then divides by the full total time.
            if (firstPointTime < 0)
                firstPointTime = 0;
        }

        gpsManager.onPause();
        wearManager.onPause();
    }

    @Override
    public void Resume() {
        if(pausedManager.resume()) {
            Location newLocation = new Location("gps");
            newLocation.setLongitude(0);
            newLocation.setLatitude(200);
            newLocation.setTime(System.currentTimeMillis());
            insertLocation(newLocation);
        }
        gpsManager.onResume();
        wearManager.onResume();
    }

    @Override
    public boolean isPaused() {return pausedManager.isPaused;}
    @Override
    public boolean isAutoPaused() {return pausedManager.isAutoPaused;}

    /**
     * A non-null intent starts a new track. A null intent is how Android restarts a START_STICKY
     * service after killing it, so that branch continues the track whose id was saved in
     * preferences.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String startString = "onStart Received, start id " + startId + ": " + intent;

        boolean restartTracking = false;
        recordingTrackId = PreferencesUtils.getRecordingTrackID(this);

        if (intent != null) {
            // The track start time is stored in whole epoch seconds.
            recordingTrackId = trackingDatabaseHelper.startNewTrack(System.currentTimeMillis()/1000, activity);

            PreferencesUtils.setRecordingTrackID(this, recordingTrackId);
            // Clears the distance, calories, elevation and fix list, so values from a previous
            // track in the same service instance do not carry over.
            reset();

            String intentString = "intent is good, id = " + recordingTrackId;
        } else {
            restartTracking = true;
            // On recovery, firstPointTime is 0, so average speed is taken over the whole recovered
            // duration.
            pausedManager.onStartRecovered(recordingTrackId);
            firstPointTime = 0;
        }

        // A new SavedManager is built on every start, and it is told whether this is a recovery.
        savedManager = new SavedManager(this, restartTracking);
        savedManager.onStart();

        ghostManager.setRecordingTrackID(recordingTrackId);
        pausedManager.onStart();
        if(wearManager != null)
            wearManager.onStart();
        isRunning = true;

        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent branch above.
        return START_STICKY;
    }

    /**
     * Resets only the per-track running values. The track id, the managers and the settings are
     * left unchanged.
     */
    public void reset() {
        locations.clear();
        firstPointTime = -1;
        elevationBuffer.reset();
        mCalories = 0;
        mDistance = 0;
        mTotalElevationGain = 0;
        mCurrentSpeed = 0;
    }

    @Override
    public void onLocationChanged(Location location) {

        if(location.getAccuracy() < ACCURACY && !isPaused()) {
            if(firstPointTime == -1) {
                firstPointTime = (int) ((System.currentTimeMillis()/1000) - pausedManager.mStartTime);
            }
            // The fix's own time is replaced by the arrival time. The pace window, list trimming
            // and the staleness check in getSpeed all compare these arrival times.
            location.setTime(System.currentTimeMillis());

            // Drops a fix whose distance from the last kept point is less than its own reported
            // accuracy, so jitter while standing still does not add distance.
            if (accuracy_filter && locations.size() > 0 && location.hasAccuracy() && location.distanceTo(locations.get(0)) < location.getAccuracy())
                return;

            if (locations.size() > 0 && !sanityIgnoredLast) {
                float speed = Position.speedBetweenLocations(location, locations.get(0));

                // Because && binds tighter than ||, this reads (activity 1 and speed over 10) or
                // speed over 35: activity 1 has the lower limit, and every activity is capped at
                // 35.
                if (activity == 1 && speed > 10 || speed > 35) {
                    String ignoringString = "point ignored, speed =" + speed;
                    sanityIgnoredLast = true;

                    return;
                }
            }
            sanityIgnoredLast = false;

            // When the sensor manager reports sensor type 7 with an elevation of -1 or more, its
            // elevation replaces the GPS altitude. The GPS altitude is used only once to seed that
            // sensor value, and only from a fix with accuracy under 40.
            if (phoneSensorManager != null && phoneSensorManager.hasSensorType(7)
                    && phoneSensorManager.getElevation() > -1) {
                //sets default altitude
                if(!phoneSensorManager.isElevationSet() && location.hasAltitude() && location.getAccuracy() < 40) {
                    phoneSensorManager.setElevation((int)location.getAltitude(), false);
                }
                mAlt = phoneSensorManager.getElevation();
                location.setAltitude(mAlt);
            } else {
                mAlt = location.getAltitude();
            }

            // The average is read before and after adding the new altitude; only a rise in the
            // average counts as gain. For example, an average of 100.0 that becomes 100.4 adds
            // 0.4.
            double previousElevation = elevationBuffer.getAverage();
            elevationBuffer.setNext(mAlt);

            double elevationGain = elevationBuffer.getAverage() - previousElevation;

            if (elevationGain > 0 && elevationBuffer.hasEntries()) {
                mTotalElevationGain += elevationGain;
            }

            // Trimming runs before the new fix is added. With smoothing on, the oldest fixes are
            // removed while the list spans more than paceSmoothing seconds, but at least 5 are
            // kept. For example, with 20 s and fixes from 0 to 25 s old, the 25 s fix goes. With
            // smoothing off, the list is cut to 5, so it holds 6 after the add.
            if (locations.size() > 5) {
                if (paceSmoothing > 0) {
                    while (locations.size() > 5 && locations.get(0).getTime() - locations.get(locations.size() - 1).getTime() > 1000 * paceSmoothing) {
                        locations.remove(locations.size() - 1);
                    }
                } else {
                    while (locations.size() > 5) {
                        locations.remove(locations.size() - 1);
                    }
                }
            }

            // Inserted at index 0, which keeps the list newest first for every reader.
            locations.add(0, location);

            mCurrentSpeed = location.getSpeed();

            if (locations.size() > 5) {
                // Calories start only once more than 5 fixes are held. getGradient returns a
                // percentage, so dividing by 100 passes a fraction, for example 4.0% becomes 0.04.
                mCalories += CalorieUtils.getCalorie(locations.get(1), locations.get(0), (getGradient() / 100), weight, activity);
            }

            if (locations.size() > 1) {
                // Distance grows by the straight-line metres from the previous kept fix to this
                // one.
                mDistance += locations.get(1).distanceTo(location);
                ghostManager.NewLocation();
            }

            // The row is written after mDistance and mAlt are updated, so it stores the running
            // totals that include this fix.
            insertLocation(location);
            pausedManager.onLocationChanged(location);

            if(wearManager != null)
                wearManager.onLocationChanged(location);
            if(lapManager != null)
                lapManager.onLocationChanged();
        }

        sendLocationBroadcast(location);
    }

    /**
     * Builds one database row from the fix and the current running values. Nothing is written
     * while recordingTrackId is negative, which is the value stored after a track is finished.
     */
    private void insertLocation(Location location) {
        // Save location
        if (recordingTrackId >= 0) {
            ContentValues values = new ContentValues();
            values.put("key", recordingTrackId);
            // The timestamp is stored in whole seconds.
            values.put("timeStamp", location.getTime()/1000);
            values.put("longitude", location.getLongitude());
            values.put("latitude", location.getLatitude());
            values.put("distance", mDistance);
            values.put("altitude", mAlt);
            // Speed comes from getSpeed, so it is the sensor speed when sensor type 3 is present;
            // otherwise it is the last GPS speed.
            values.put("speed", getSpeed());

            if(phoneSensorManager != null) {
                // Each sensor column is added only when its sensor type is present, so rows
                // without those sensors leave the columns unset.
                if (phoneSensorManager.hasSensorType(1)) {
                    values.put("heartRate", phoneSensorManager.getBpm());
                }
                if (phoneSensorManager.hasSensorType(2) || phoneSensorManager.hasSensorType(8)) {
                    values.put("cadence", phoneSensorManager.getCadence());
                }

                if (phoneSensorManager.hasSensorType(4)) {
                    values.put("power", phoneSensorManager.getPower());
                }
            }

            if(trackingDatabaseHelper != null)
                trackingDatabaseHelper.newLocationEntry(this, values);
        }
    }


    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        isRunning = false;
        if(phoneSensorManager != null)
            phoneSensorManager.onDestroy();
        if(ghostManager != null) {
            ghostManager.onDestroy();
        }
        if(wearManager != null)
            wearManager.onDestroy();
        if(audioManager != null)
            audioManager.onDestroy();
        if(batteryManager != null)
            batteryManager.unregisterBatteryReceiver();
        if(gpsManager != null)
            gpsManager.onDestroy();

        // Cancels the same notification id that showNotification passed to startForeground.
        notificationHelper.getManager().cancel(1234);
        stopForeground(true);

        trackingDatabaseHelper = null;
        super.onDestroy();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }


    };

    private void showNotification() {
        // Starts foreground mode with the recording notification; tapping it opens MainActivity.
        startForeground(1234, notificationHelper.recordingNotification(MainActivity.class).build());
    }

    /**
     * Sends the fix under action "newLocation" with the Location in extra "location" through
     * LocalBroadcastManager, so only receivers in this process get it.
     */
    private void sendLocationBroadcast(Location location) {
        //send the updated location to local listeners
        Intent locationIntent = new Intent("newLocation");
        locationIntent.putExtra("location", location);
        LocalBroadcastManager.getInstance(this).sendBroadcast(locationIntent);
    }

    @Override
    public long finishRecording(boolean save) {
        if(savedManager != null)
            savedManager.onComplete(save);

        if(wearManager != null)
            wearManager.onStop();

        TrackingDatabaseHelper trackingDatabaseHelper = TrackingDatabaseHelper.getInstance(this);

        if(save) {
            int recordingTrackActivityType = PreferencesUtils.getActivityType(this);
            // Distance, calories and elevation gain are truncated to whole numbers for the
            // summary. The activity type comes from preferences rather than the activity field.
            long writtenId = trackingDatabaseHelper.saveTrack(recordingTrackId,
                    pausedManager.mStartTime,
                    (int) mDistance,
                    getTotalTime(),
                    recordingTrackActivityType,
                    (int) mCalories,
                    (int) mTotalElevationGain);

            // Clear the recording track id
            PreferencesUtils.setRecordingTrackID(this, -1);

            // Laps are saved and the track is uploaded only when saveTrack returned a non-negative
            // id.
            if(writtenId >= 0) {

                if(lapManager != null)
                    lapManager.onSave(recordingTrackId, trackingDatabaseHelper);

                Accounts.autoUpload(this, recordingTrackId);
            }

            stopSelf();
            return recordingTrackId;
        } else {
            trackingDatabaseHelper.deleteTrack(recordingTrackId);

            PreferencesUtils.setRecordingTrackID(this, -1);
            stopSelf();
            return -1;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if(key.equals("pref_activity")) {
            activity = prefs.getInt("pref_activity", 0);
        } else if(key.equals("pref_units")) {
            metersUnits = SettingsUtil.isMetersUnits(prefs);
            kmUnits = SettingsUtil.isKmUnits(prefs);
        } else if (key.equals("pref_gps_interval_time")) {
            int gpsUpdateTime = Integer.valueOf(prefs.getString("pref_gps_interval_time", "2"));
            // GPS interval and displacement changes pass the paused state to the GPS manager, and
            // the interval is converted from seconds to milliseconds.
            gpsManager.setInterval(gpsUpdateTime * MILLISECONDS_PER_SECOND, isPaused());
        } else if (key.equals("pref_gps_interval_distance")) {
            int gpsUpdateDistance = Integer.valueOf(prefs.getString("pref_gps_interval_distance", "10"));
            gpsManager.setDisplacement(gpsUpdateDistance, isPaused());
        } else if(key.equals("pref_altitude")) {
            metersUnits = SettingsUtil.isMetersUnits(prefs);
        } else if(key.equals("pref_audio")) {
            audioManager.updateGhostAudio(Integer.valueOf(prefs.getString("pref_audio", "0")));
        } else if(key.equals("pref_audio_min")) {
            ghostManager.updateAudioMinUpdates(Integer.valueOf(prefs.getString("pref_audio_min", "3")));
        } else if(key.equals("pref_audio_interval")) {
            ghostManager.updateAudioIntervalUpdates(Integer.valueOf(prefs.getString("pref_audio_interval", "20")));
        } else if(key.equals("pref_btle_rflkt_backlight")) {
            if(phoneSensorManager != null)
                phoneSensorManager.rflktChangeBackLight(prefs.getBoolean(key, false), prefs.getInt("pref_btle_rflkt_backlight_amount", 80));
        } else if(key.equals("pref_btle_rflkt_backlight_amount")) {
            if(phoneSensorManager != null)
                phoneSensorManager.rflktChangeBackLight(prefs.getBoolean("pref_btle_rflkt_backlight", false), prefs.getInt(key, 80));
        } else if(key.equals("pref_config")) {
            if(phoneSensorManager != null) {
                phoneSensorManager.wahooUpdateDisplayConfig();
            }
        } else if(key.equals("pref_auto_pause")) {
            if(pausedManager != null)
                pausedManager.setAutoPaused(prefs.getBoolean(key, false));
        } else if(key.equals("pref_auto_pause_delay")) {
            if(pausedManager != null)
                pausedManager.setAutoPauseTime(prefs.getInt(key, 10));
        } else if(key.equals("pref_auto_pause_speed")) {
            if(pausedManager != null)
                pausedManager.setAutoPauseRemoveMinSpeed(prefs.getFloat(key, (float)(2.0 * 447.04 / 1000.0)));
        } else if(key.equals("pref_auto_lap") || key.equals("pref_auto_lap_cycling") || key.equals("pref_lap_feedback") || key.equals("pref_auto_lap_dist" )) {
            if(lapManager != null) {
                int autoLapSetting = prefs.getBoolean("pref_auto_lap", false) && (activity == 1 || prefs.getBoolean("pref_auto_lap_cycling", false)) ? prefs.getInt("pref_auto_lap_dist", 1000) : 0;
                boolean lapFeedback = prefs.getBoolean("pref_lap_feedback", true);
                lapManager.changeSettings(autoLapSetting, lapFeedback);
            }
        } else if(key.equals("pref_accuracy_filter")) {
            accuracy_filter = prefs.getBoolean("pref_accuracy_filter", true);
        }
    }

    @Override
    public long getStartTime() {
        return pausedManager.mStartTime;
    }

    @Override
    public int getDistance() {
        return (int) mDistance;
    }

    @Override
    public int getTotalTime() { return pausedManager.getTotalTime(); }

    @Override
    public double getAltitude() {
        return mAlt;
    }

    @Override
    public double getElevationGain() { return mTotalElevationGain; }

    @Override
    public int getCalories() { return (int) mCalories; }

    /**
     * Heart-rate reserve as a whole percent: (bpm - resting) / (max - resting) * 100, truncated.
     * For example, 150 bpm with resting 60 and max 190 gives 90 / 130, about 69.2, so 69. A
     * reading of 0 or one below resting gives 0.
     */
    @Override
    public int getHeartRatePercent() {
        int bpm = getSensorManager().getBpm();
        if(bpm == 0)
            return 0;
        if(bpm < restingHeartRate)
            return 0;
        return (int) (((double)(bpm - restingHeartRate) / (double)(maxHeartRate - restingHeartRate)) * 100);
    }

    @Override
    public double getGradient() {

        if(HasTwoLocations()) {
            double distance = 0;
            double height = 0;
            for(int i = 0; i < locations.size()-1; i++) {
                distance += locations.get(i).distanceTo(locations.get(i + 1));
                height += locations.get(i).getAltitude() - locations.get(i + 1).getAltitude();

                if(distance >= 20)
                    break;
            }
            return distance > 0 ? (height / distance) * 100 : 0;
        }
        return 0;
    }

    @Override
    public double getAverageSpeed() {
        if(mDistance > 0) {
            if(firstPointTime >= 0) {
                return (double) mDistance / (getTotalTime() - (double) firstPointTime);
            } else {
                return (double) mDistance / getTotalTime();
            }
        }
        return 0;
    }

    @Override
    public double getPace() {
        // A sensor of type 9 supplies pace directly and overrides the GPS calculation.
        if(phoneSensorManager.hasSensorType(9)){
            return phoneSensorManager.getPace();
        }

        if(isRecording()) {
            // Force spot if only recently started.
            if ((locations.size() < 3 && locations.size() > 0) || (locations.size() > 0 && paceSmoothing == 0)) {
                return locations.get(0).getSpeed();
            } else if(locations.size() > 2) {
                double pspeed = 0;
                double totalTime = 0;
                for (int i = 0; i < locations.size() - 1; i++) {
                    if (locations.get(i).getSpeed() < 0.224) {
                        break;
                    } else if (locations.get(0).getTime() - locations.get(i + 1).getTime() < 1000 * paceSmoothing) {
                        double currentTime = ((double) locations.get(i).getTime() - locations.get(i + 1).getTime()) / 1000;
                        pspeed += locations.get(i).getSpeed() * currentTime;
                        totalTime += currentTime;
                    } else {
                        double totalBuffer = locations.get(0).getTime() - locations.get(i + 1).getTime();
                        double partialBuffer = (double) 1000 * paceSmoothing;
                        double currentPartialTime = (((double) locations.get(i).getTime() - locations.get(i + 1).getTime()) - (totalBuffer - partialBuffer)) / 1000;
                        pspeed += locations.get(i).getSpeed() * currentPartialTime;
                        totalTime += currentPartialTime;

                        break;
                    }
                }
                if (pspeed > 0 && totalTime > 0) {
                    return pspeed / totalTime;
                } else {
                    return 0;
                }
            }
        }
        return 0;
    }

    @Override
    public double getSpeed() {
        if(phoneSensorManager != null && phoneSensorManager.hasSensorType(3)) {
            return phoneSensorManager.getSpeed();
        } else if(noLocations() || (System.currentTimeMillis()/1000) - (getLastLocation().getTime()/1000) <= 12) {
            return mCurrentSpeed;
        }
        return 0;
    }

    @Override
    public int getBpm() {
        if(phoneSensorManager != null && phoneSensorManager.hasSensorType(1)) {
            return phoneSensorManager.getBpm();
        } else {
            return 0;
        }
    }

    @Override
    public int getAverageBPM() {
        if(phoneSensorManager != null && phoneSensorManager.hasSensorType(1)) {
            return phoneSensorManager.getAverageBPM();
        } else {
            return 0;
        }
    }

    @Override
    public int getCadence() {
        if(phoneSensorManager != null && (phoneSensorManager.hasSensorType(2) || phoneSensorManager.hasSensorType(8))) {
            return phoneSensorManager.getCadence();
        } else {
            return 0;
        }
    }

    @Override
    public int getPower() {
        if(phoneSensorManager != null && phoneSensorManager.hasSensorType(4)) {
            return phoneSensorManager.getPower();
        } else {
            return 0;
        }
    }

    @Override
    public GhostManager getGhostManager() {
        return ghostManager;
    }

    @Override
    public LapManager getLapManager() {
        return lapManager;
    }

    public PhoneSensorManager getPhoneSensorManager()
    {
        return phoneSensorManager;
    }

    @Override
    public int getBatteryPercent() {
        if(batteryManager != null)
            return batteryManager.getPercent();
        else
            return 100;
    }

    @Override
    public void buttonPressed(int data) {
        switch(data) {
            case 34:
                if(lapManager != null)
                    lapManager.lapButtonPressed(0);
                break;
        }
    }

    @Override
    public boolean noLocations() {
        return locations.isEmpty();
    }

    @Override
    public Location getLastLocation() {
        if(!locations.isEmpty())
            return locations.get(0);
        return null;
    }

    @Override
    public boolean HasTwoLocations() {
        return locations.size() > 1;
    }

    @Override
    public Location getPreviousLocation() {
        if(locations.size() > 1)
            return locations.get(1);
        return null;
    }

    @Override
    public boolean isRecording() {
        return true;
    }


    @Override
    public int getBearing() {
        if(HasTwoLocations()) {
            return (int) locations.get(1).bearingTo(locations.get(0));
        } else if(!locations.isEmpty()){
            return (int) locations.get(0).getBearing();
        } else {
            return 0;
        }
    }

    @Override
    public float getLastUnitSpeed(boolean recording) {
        float time =  TrackingDatabaseHelper.getInstance(this).getLastUnit(recordingTrackId, kmUnits, getDistance());

        return time;
    }

    @Override
    public SensorManager getSensorManager() {
        return phoneSensorManager;
    }

    @Override
    public boolean isHrEnabled() {
        return false;
    }

    public ArrayList<Device> getDevices() {
        return phoneSensorManager.getDeviceArray();
    }





    /**
     * Releases the wake lock only if it is held, and clears the field so it is not released twice.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    void changeSensor(int type, boolean check) {

    }

    @Override
    public Context getContext() {
        // Returns the service itself as the Context for components that reach it through the
        // RecordingService interface.
        return this;
    }
}
