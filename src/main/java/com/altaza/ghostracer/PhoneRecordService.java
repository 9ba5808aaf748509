/*
 * Runs the phone-side recording as a bound, sticky foreground service built on RecordService.
 * onCreate reads units, activity type, GPS intervals and audio mode from settings and builds the
 * sensor, GPS and audio managers. It also creates a wear manager, but only when Google services
 * are present. onStartCommand either opens a new track (intent present) or resumes the track id
 * kept in preferences (null intent after a system restart). finishRecording then saves or deletes
 * that track, clears the stored id and stops the service. Pause, resume, location and stop events
 * are passed on to the wear manager whenever it exists.
 */
package com.altaza.ghostracer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

import com.altaza.ghostracer.accounts.Accounts;
import com.altaza.ghostracer.sensors.PhoneSensorManager;
import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.Utils.NotificationHelper;
import com.altaza.ghostracer.shared.Utils.PreferencesUtils;
import com.altaza.ghostracer.shared.Utils.SystemUtils;
import com.altaza.ghostracer.shared.audio.AudioAnnouncements;
import com.altaza.ghostracer.shared.components.GpsManager;
import com.altaza.ghostracer.shared.components.SavedManager;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.util.SettingsUtil;
import com.altaza.ghostracer.wear.WearManager;

import java.util.ArrayList;

import timber.log.Timber;

public class PhoneRecordService extends RecordService {
    /**
     * Handed to every binding client; LocalBinder returns this same service object, so clients
     * call its public methods directly.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Stays null when Google services are missing, so every use below is null-checked.
     */
    private WearManager wearManager;
    private NotificationHelper notificationHelper;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Units and activity must be read before the sensor and audio managers below, which take
        // them as constructor arguments.
        metersUnits = SettingsUtil.isMetersUnits(settings);
        kmUnits = SettingsUtil.isKmUnits(settings);
        activity = settings.getInt("pref_activity", Constants.CYCLING);
        sensorManager = new PhoneSensorManager(this, activity, this);
        notificationHelper = new NotificationHelper(this);
        // Needs notificationHelper from the previous line, so it cannot move above it.
        showNotification();
        // Intervals are stored as strings, so a non-numeric value makes parseInt throw; the time
        // is in seconds and is multiplied by 1000 below (default "2" gives 2000 ms).
        int mGpsTimeInterval = Integer.parseInt(settings.getString("pref_gps_interval_time", "2"));
        int mGpsDistanceInterval = Integer.parseInt(settings.getString("pref_gps_interval_distance", "10"));
        // Decides whether the wear manager is created at all.
        boolean gms = SystemUtils.hasGoogleServices(this);
//        gps Location Manager
        gpsManager = new GpsManager(this, this, mGpsTimeInterval * 1000, mGpsDistanceInterval, false, true);
//        Paused Manager
        pausedManager.onStart();

//        Wear Manager
        if (gms) {//Check for gms. Otherwise no contact with wear
            wearManager = new WearManager(this);
        }
        // Audio mode is also stored as a string, default "0", and parsed the same way.
        int audio = Integer.parseInt(settings.getString("pref_audio", "0"));
        audioManager = new AudioAnnouncements(this, activity, kmUnits, audio);
    }

    @Override
    public void pauseRecording() {
        super.pauseRecording();

        if (wearManager != null) {
            wearManager.onPause();
        }
    }

    @Override
    public void resumeRecording() {
        super.resumeRecording();

        if (wearManager != null) {
            wearManager.onResume();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.i("onStart Received, start id " + startId + ": " + intent);

        // Passed to SavedManager so it knows whether it is continuing an interrupted recording.
        boolean isRecovered = false;
//        See if there is a current recording track
        recordingTrackId = PreferencesUtils.getRecordingTrackID(this);

        if (intent != null) {
//                if an intent has been passed then its a new start command create a new track and destroy any old state
            Timber.d("intent is good");
            // Start time is passed as whole seconds (milliseconds divided by 1000).
            recordingTrackId = trackingDatabaseHelper.startNewTrack(System.currentTimeMillis() / 1000, activity);
            // Persisting the new id lets a later null-intent restart pick up the same track.
            PreferencesUtils.setRecordingTrackID(this, recordingTrackId);
            reset();
            Timber.d("intent is good, id = " + recordingTrackId);
        } else {
//        if passed no intent, then the service was restarted; carry on the recovered track
            Timber.d("intent is bad carry on adding to live table");
            // Reached when the system recreates the sticky service after killing it; the stored id
            // is resumed instead of opening a new track.
            pausedManager.onStartRecovered(recordingTrackId);
            firstPointTime = 0;
            isRecovered = true;
        }

//        Saved Manager
        savedManager = new SavedManager(this, isRecovered);
        savedManager.onStart();

//        Ghost Manager
        ghostManager.setRecordingTrackID(recordingTrackId);

//        Paused Manager
        pausedManager.onStart();

//        Start Wear Manager
        if (wearManager != null) {//Only created when gms is available
            wearManager.onStart();
        }

        isRunning = true;

        // Sticky restarts deliver a null intent, which is what sends control into the recovery
        // branch above.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The base class handles the fix first; the watch only receives it afterwards.
        super.onLocationChanged(location);

//       Send location to wear service
        if (wearManager != null) {
            wearManager.onLocationChanged(location);
        }
    }

    @Override
    public void onDestroy() {

//        Disconnect wear manager service
        if (wearManager != null) {
            wearManager.onDestroy();
        }

        if (audioManager != null) {
            audioManager.onDestroy();
        }

        Timber.d("onDestroy");

        // Removes the ongoing recording notification before the base class tears down.
        notificationHelper.getManager().cancel(NotificationHelper.RECORDING_ONGOING_ID);

        super.onDestroy();
    }

    private void showNotification() {
        // The location type matches the GPS use of this foreground service; tapping the
        // notification opens MainActivity.
        ServiceCompat.startForeground(this, NotificationHelper.RECORDING_ONGOING_ID, notificationHelper.recordingNotification(MainActivity.class).build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        Timber.d("start foreground service");
    }

    @Override
    public long finishRecording(boolean save) {
//        Complete the saved state
        if (savedManager != null) {
            savedManager.onComplete(save);
        }

//        Stop Wear Manager
        if (wearManager != null) {
            wearManager.onStop();
        }

        TrackingDatabaseHelper trackingDatabaseHelper = TrackingDatabaseHelper.getInstance(this);
        if (save) {
            long id = -1;
            int icon = PreferencesUtils.getActivityType(this);
            // Distance and elevation gain are truncated to int, e.g. 1234.9 m is stored as 1234.
            id = trackingDatabaseHelper.saveTrack(recordingTrackId, pausedManager.mStartTime, (int) mDistance, getTotalTime(), icon, getCalories(), (int) getElevationGain());

            // Cleared whether or not saveTrack succeeded, so a restart will not resume this track.
            PreferencesUtils.setRecordingTrackID(this, -1);

            // Laps and auto-upload run only when saveTrack returned a non-negative id.
            if (id >= 0) {
//             	Save laps
                if (lapManager != null) {
                    lapManager.onSave(recordingTrackId, trackingDatabaseHelper);
                }

                Accounts.autoUpload(this, recordingTrackId);
            }
            stopSelf();

            // Returns the recording track id, not saveTrack's id, on success, and -1 on failure.
            return id >= 0 ? recordingTrackId : -1;
        } else {
            // Discarding deletes the track rather than leaving it for recovery.
            trackingDatabaseHelper.deleteTrack(recordingTrackId);
            PreferencesUtils.setRecordingTrackID(this, -1);
            stopSelf();
            return -1;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        switch (key) {
            case "pref_audio_interval":
                // Interval and minimum values arrive as strings and are parsed before being passed
                // to the ghost manager.
                ghostManager.updateAudioIntervalUpdates(Integer.parseInt(
                        sharedPreferences.getString("pref_audio_interval", "20")));
                break;
            case "pref_audio_min":
                ghostManager.updateAudioMinUpdates(Integer.parseInt(
                        sharedPreferences.getString("pref_audio_min", "3")));
                break;
            case "pref_altitude":
                // Only the cached flag changes; already-built managers are not rebuilt.
                metersUnits = SettingsUtil.isMetersUnits(sharedPreferences);

                break;
            case "pref_audio":
                int audio = Integer.parseInt(sharedPreferences.getString("pref_audio",
                        "0"));
                // Live audio changes go to the existing audio manager instead of re-creating it.
                audioManager.updateGhostAudio(audio);
                break;
            case "pref_units":
                kmUnits = SettingsUtil.isKmUnits(sharedPreferences);

                break;
            case "pref_config":
                // The cast holds because onCreate always assigns a PhoneSensorManager.
                if (sensorManager != null) {
                    ((PhoneSensorManager) sensorManager).wahooUpdateDisplayConfig();
                }
                break;
            case "pref_btle_rflkt_backlight":
                // Both backlight keys send the on/off flag and the amount together (amount default
                // 80), so changing either one reapplies both.
                if (sensorManager != null) {
                    ((PhoneSensorManager) sensorManager).rflktChangeBackLight(sharedPreferences.getBoolean(key, false),
                            sharedPreferences.getInt("pref_btle_rflkt_backlight_amount", 80));
                }
                break;
            case "pref_btle_rflkt_backlight_amount":
                if (sensorManager != null) {
                    ((PhoneSensorManager) sensorManager).rflktChangeBackLight(
                            sharedPreferences.getBoolean("pref_btle_rflkt_backlight", false)
                            , sharedPreferences.getInt(key, 80));
                }
                break;
        }
    }

    public PhoneSensorManager getPhoneSensorManager() {
        return (PhoneSensorManager) sensorManager;
    }

    public ArrayList<Device> getDevices() {
        return sensorManager.getDeviceArray();
    }

    public boolean isHrEnabled() {
        return false;
    }

    @Override
    public boolean isRecording() {
        return true;
    }

    /**
     * getService hands back the outer service instance itself.
     */
    public class LocalBinder extends Binder {
        public PhoneRecordService getService() {
            // Return this instance so clients can call public methods
            Timber.d("LocalBinder get service");
            return PhoneRecordService.this;
        }
    }
}
