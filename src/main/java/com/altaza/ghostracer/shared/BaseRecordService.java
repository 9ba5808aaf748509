/*
 * Base Android service for recording a track. On creation it reads the current track id and
 * activity type from the default shared preferences, gets the shared tracking database helper and
 * creates a battery monitor, which onDestroy tears down. startRecording asks the database for a
 * new track stamped with the current time. Subclasses feed elevation samples through
 * setTotalElevation, which smooths them in a rolling buffer and adds only rises of the buffer's
 * average to the total gain; reset clears that state between recordings.
 */
package com.altaza.ghostracer.shared;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.altaza.ghostracer.shared.components.BatteryStateManager;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;

public class BaseRecordService extends Service {
    private PowerManager.WakeLock wakeLock;
    private TrackingDatabaseHelper trackingDatabaseHelper;

    /**
     * -1 when no id was stored in preferences; startRecording replaces it with the id of the newly
     * created track.
     */
    private long recordingTrackId;

    private double mTotalElevationGain = 0;
    /**
     * Rolling buffer of 25 elevation samples; elevationFromSensor replaces it with a 10-sample
     * buffer.
     */
    private DoubleBuffer elevationBuffer = new DoubleBuffer(25);
    protected BatteryStateManager batteryManager;

    private double mElevation;
    private int activity = Constants.CYCLING;

    private double mCalories = 0;
    private float weight = 80;
    private int maxHeartRate = 190;
    private int restingHeartRate = 60;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service, so it can only be used as a
        // started service.
        return null;
    }

    @Override
    public void onCreate() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        recordingTrackId = sharedPreferences.getLong("recording_track_id", -1);
        trackingDatabaseHelper = TrackingDatabaseHelper.getInstance(this);
        activity = sharedPreferences.getInt("pref_activity", Constants.CYCLING);
        batteryManager = new BatteryStateManager(this);
    }

    /**
     * Starts recording
     *
     * @return the ID of the new track
     */
    public long startRecording() {
        // Whole seconds since the epoch, because integer division drops the milliseconds, e.g.
        // 1500999 ms becomes 1500 s.
        Long time = System.currentTimeMillis() / 1000;
        recordingTrackId = trackingDatabaseHelper.startNewTrack(time, activity);
        return recordingTrackId;
    }

    /**
     * Clears only the smoothing buffer and total gain; the last elevation, track id and activity
     * stay as they are.
     */
    protected void reset() {
        elevationBuffer.reset();
        mTotalElevationGain = 0;
    }

    @Override
    public void onDestroy() {
        if (batteryManager != null) {
            batteryManager.onDestroy();
        }
    }

    /**
     * Set total elevation gain.
     */
    protected void setTotalElevation(double elevation) {
        mElevation = elevation;
        // Gain is measured on the buffer's average, not on raw samples, so single noisy readings
        // move the total less: if the average goes from 100.0 to 100.4 after this sample, 0.4 is
        // added, while a drop adds nothing and is never subtracted.
        double lastAverage = elevationBuffer.getAverage();
        elevationBuffer.setNext(mElevation);
        double elevationDiff = elevationBuffer.getAverage() - lastAverage;
        if (elevationDiff > 0 && elevationBuffer.hasEntries()) {
            mTotalElevationGain += elevationDiff;
        }
    }

    protected void elevationFromSensor() {
        // Swapping in a fresh, shorter buffer discards earlier samples, so the next
        // setTotalElevation compares against the new buffer's average.
        elevationBuffer = new DoubleBuffer(10);
    }

    public double getElevation() {
        return mElevation;
    }

    public double getElevationGain() {
        return mTotalElevationGain;
    }

    public int getBatteryPercent() {
        if (batteryManager != null) {
            return batteryManager.getPercent();
        }
        // Reports a full battery when no battery manager exists.
        return 100;
    }

    /**
     * Releases only a lock that is still held, and clears the field only in that case.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
