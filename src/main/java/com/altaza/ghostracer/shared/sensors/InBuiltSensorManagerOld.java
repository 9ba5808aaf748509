/*
 * Reads the device barometer and step detector and turns them into elevation in meters and cadence
 * in steps per minute. addSensor registers the sensor for a type. onSensorChanged stores each
 * reading and pushes the derived value to that type's listener, and the getters read the same
 * shared fields. Elevation compares the latest pressure with a sea-level reference, which is a
 * recent saved setting, a value from setElevation, or the standard atmosphere. hasSensor reports a
 * type as present only after a reading has arrived.
 */
package com.altaza.ghostracer.shared.sensors;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.altaza.ghostracer.shared.LongBuffer;

import java.util.ArrayList;

/**
 * Implements SensorEventListener to receive sensor data
 * Reports elevation from the inbuilt pressure sensor and cadence from the step detector
 * Stores single averaging buffer and functionality for readings
 */
public class InBuiltSensorManagerOld implements SensorEventListener {
    private Context mContext;
    private ArrayList<Device> sensorArray;
    private SensorManager mSensorManager;

    private Sensor mStepDetector; // Cadence
    private Sensor mElevation;

    private OnEventListener mOnElevationEventListener;
    private OnEventListener mOnCadenceEventListener;

    public interface OnEventListener {
        void onEvent(float result);
    }

    /**
     * -1 until the first barometer reading; hasSensor and setElevation test for this.
     */
    float pressure = -1;
    /**
     * Reference pressure in hPa for the altitude conversion, starting at the standard atmosphere
     * of 1013.25.
     */
    float currentSeaLevelPressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;

    /**
     * True when the saved sea-level pressure is under a day old; setElevation then leaves the
     * reference alone.
     */
    boolean configuredRecent = false;

    int cadence = 0;

    private boolean getElevation = false;
    private boolean getSteps = false;
    /**
     * Wall-clock seconds of the last step event; getCadence uses it to zero stale values.
     */
    long lastEventSystemTime;

    // Cadence average buffer
    long lastEvent = 0;
    /**
     * Sized 5 and fed per-step intervals in ms; its average gives spm.
     */
    LongBuffer longBuffer = new LongBuffer(5);
    int spm = 0;

    public InBuiltSensorManagerOld(Context context) {
        this.mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setEventListener(int type, OnEventListener eventListener) {
        if (type == Device.ELEVATION) { // Elevation
            mOnElevationEventListener = eventListener;
        } else if (type == Device.STEP_CADENCE) { // Cadence
            mOnCadenceEventListener = eventListener;
        }
    }

    public void removeEventListener(int type) {
        if (type == Device.ELEVATION) { // Elevation
            mOnElevationEventListener = null;
        } else if (type == Device.STEP_CADENCE) { // Cadence
            mOnCadenceEventListener = null;
        }
    }

    /**
     * A type counts as present only when its sensor exists and has delivered a reading: pressure
     * above 0, or a recorded step.
     */
    public boolean hasSensor(int type) {
        if (type == Device.ELEVATION) { // Elevation
            return mElevation != null && pressure > 0;
        } else if (type == Device.STEP_CADENCE) { // Cadence
            return mStepDetector != null && lastEvent > 0;
        } else {
            return false;
        }
    }

    public void addSensor(int type) {
        if (Device.ELEVATION == type) { // Baro
            SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);

            // The stored timestamp is in seconds, matching the seconds computed from the clock
            // below.
            long lastUpdate = mSettings.getLong("sensor_sea_level_pressure_timestamp", (long) 0);

            // Whether the user configured elevation recently - valid for a day
            configuredRecent = (System.currentTimeMillis() / 1000) - lastUpdate < 86400;

            // For example, a setting saved 3,600 s ago is recent and its pressure is used; one
            // saved 90,000 s ago is ignored.
            if (configuredRecent) {
                currentSeaLevelPressure = mSettings.getFloat("sensor_sea_level_pressure", SensorManager.PRESSURE_STANDARD_ATMOSPHERE);
            }

            Log.i("InBuiltSensorManager", "sea level pressure = " + currentSeaLevelPressure + "Default = " + SensorManager.PRESSURE_STANDARD_ATMOSPHERE);

            mElevation = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            mSensorManager.registerListener(this, mElevation, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (Device.STEP_CADENCE == type) { // Cadence
            mStepDetector = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.KITKAT) {
                // On KitKat and later, steps may be batched for up to 2,000,000 µs (2 s) before
                // delivery; intervals come from event timestamps, so batching does not change
                // them.
                mSensorManager.registerListener(this, mStepDetector, SensorManager.SENSOR_DELAY_NORMAL, 2000000);
            } else {
                mSensorManager.registerListener(this, mStepDetector, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    public void disableSensor(int type) {
        if (type == Device.ELEVATION) { // Elevation
            mSensorManager.unregisterListener(this, mElevation);
        } else if (type == Device.STEP_CADENCE) { // Cadence
            mSensorManager.unregisterListener(this, mStepDetector);
            // Clearing lastEvent makes hasSensor false, and stops the next step after re-adding
            // from measuring an interval across the pause.
            lastEvent = 0;
        }
    }

    public int getElevation() {
        // Truncated to whole meters; a reading equal to the reference gives 0.
        return (int) SensorManager.getAltitude(currentSeaLevelPressure, pressure);
    }

    /**
     This function will be called if the user connected a sensor claiming to provide an elevation in meters.
     Calculate reference pressure based on measured pressure and given altitude, to make future pressure-to-altitude conversions more consistent.

     @param altitude the current altitude
     @param p the current pressure
     @return calculated pressure at sea-level
     */
    static public float getPressureAtSeaLevel(float altitude, float p) {
        // Inverse of the standard barometric formula that getAltitude uses, with its constants
        // 44330 m and exponent 5.255; altitude 0 returns p unchanged.
        return p / (float) Math.pow((1 - altitude / 44330), 5.255);
    }

    public void setElevation(int elevation) {
        // Applies only when no recent saved setting exists and a reading has arrived; the new
        // reference makes the current pressure map to the given elevation.
        if (!configuredRecent && pressure > -1) {
            currentSeaLevelPressure = getPressureAtSeaLevel(elevation, pressure);
            Log.i("InBuiltSensorManager", "set from elevation, sea level pressure = " + currentSeaLevelPressure + "Default = " + SensorManager.PRESSURE_STANDARD_ATMOSPHERE);
        }
    }

    public int getCadence() {
        // For example, a last step 5 s ago gives 0, since that is over 4 s.
        long timeDiff = (System.currentTimeMillis() / 1000) - lastEventSystemTime;
        return  timeDiff > 4 ? 0 : spm;
    }

    public void onDestroy() {
        // Unregisters this listener from every sensor at once.
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged (SensorEvent event) {
        if (event.sensor == mElevation) {
            pressure = event.values[0];
            if (mOnElevationEventListener != null) {
                mOnElevationEventListener.onEvent(getElevation());
            }
        } else if (event.sensor == mStepDetector) {
            final int numSteps = event.values.length;
            if (lastEvent > 0) {
                // Event timestamps are in nanoseconds; dividing by 1,000,000 gives ms, comparable
                // with lastEvent.
                final long timeStep = (event.timestamp / 1000000) - lastEvent;
                long systemTime = System.currentTimeMillis() / 1000;

                long timeDiff = systemTime - lastEventSystemTime;

                // 3,000 ms between events equals 20 spm (60,000 / 3,000); longer gaps clear the
                // buffer and report 0.
                if (timeStep > 3000) { // Less than 20 spm
                    longBuffer.reset();
                    spm = 0;
                } else {
                    // The interval is split over values.length, then spm = 60,000 / buffer
                    // average; a 500 ms average gives 120 spm.
                    final long avgTimeStep = timeStep / numSteps;
                    longBuffer.setNext(avgTimeStep);
                    spm = (int) (60000.0 / longBuffer.getAverage());
                }
            }

            // The listener fires on every step, including the first, which reports the current spm
            // without recomputing it.
            if (mOnCadenceEventListener != null) {
                mOnCadenceEventListener.onEvent(spm);
            }

            // Recorded after the calculation, so the next event measures its interval from this
            // one.
            lastEvent = event.timestamp / 1000000;
            lastEventSystemTime = System.currentTimeMillis() / 1000;
        }
    }

    @Override
    public void onAccuracyChanged (Sensor sensor, int accuracy) {

    }
}
