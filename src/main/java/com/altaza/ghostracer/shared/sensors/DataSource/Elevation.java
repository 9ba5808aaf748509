/*
 * Turns barometric pressure readings into altitude relative to a reference sea-level pressure. The
 * reference starts at the standard atmosphere and is loaded from default shared preferences if it
 * was saved within the last 24 hours. setElevation can recalibrate it from a known elevation plus
 * the latest pressure, and can optionally save it back. getValue passes the reference and the last
 * pressure to SensorManager.getAltitude.
 */
package com.altaza.ghostracer.shared.sensors.DataSource;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.altaza.ghostracer.shared.sensors.Sensor;

import timber.log.Timber;

public class Elevation extends DataSource {
    /**
     * -1 marks that no pressure has been received; hasValues and setElevation test against it.
     */
    private float pressure = -1;
    private float currentSeaLevelPressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
    private boolean elevationSet = false;
    private boolean configuredRecent;
    int minElevation;
    int maxElevation;
    SharedPreferences settings;

    public Elevation(Context context, long deviceId) {
        this.deviceId = deviceId;
        this.type = Sensor.ELEVATION;

        settings = PreferenceManager.getDefaultSharedPreferences(context);

        // The saved timestamp is in seconds, so the current time is divided down from milliseconds
        // to match; with nothing saved the default of 0 makes the age huge and the reference stays
        // standard.
        long timeSavedAgo = System.currentTimeMillis() / 1000 - settings.getLong("sensor_sea_level_pressure_timestamp", 0);
        configuredRecent = (timeSavedAgo < 24 * 60 * 60);

        if(configuredRecent) {
            currentSeaLevelPressure = settings.getFloat("sensor_sea_level_pressure", SensorManager.PRESSURE_STANDARD_ATMOSPHERE);
            elevationSet = true;

            Timber.d("recent configured, sea level pressure = %f", currentSeaLevelPressure);
        }
    }

    public boolean configuredRecent() {
        return configuredRecent;
    }

    public boolean isElevationSet() {
        return elevationSet;
    }

    public void addValue(float value) {
        pressure = value;
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public boolean hasValues() {
        return (pressure != -1);
    }

    public float getValue() {
        return SensorManager.getAltitude(currentSeaLevelPressure, pressure);
    }

    public float getPressure() {
        return pressure;
    }

    public static float getPressureAtSeaLevel(float altitude, float pressure) {
        // Inverse of the barometric formula used by SensorManager.getAltitude; at altitude 0 it
        // returns the pressure unchanged, and 960 hPa at 443.3 m gives 960 / 0.99^5.255, about
        // 1012 hPa.
        return pressure / (float) Math.pow(1 - (double)altitude / 44330, 5.255);
    }

    public void reset() {
        pressure = -1;
    }

    public static void saveConfiguration(SharedPreferences sharedPref, int altitude, float pressure) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("sensor_sea_level_pressure", pressure);
        editor.putLong("sensor_sea_level_pressure_timestamp", System.currentTimeMillis() / 1000);
        editor.commit();
    }

    public void setElevation(int elevation, boolean permanent) {

         // A reference loaded from preferences is kept unless the caller asks for a permanent
         // change.
         if (!configuredRecent || permanent) {

            if(pressure > -1) {
                currentSeaLevelPressure = getPressureAtSeaLevel(elevation, pressure);
                elevationSet = true;

                // Only permanent calibrations are written, using the same keys and seconds unit
                // that the constructor reads.
                if(permanent) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putFloat("sensor_sea_level_pressure", currentSeaLevelPressure);
                    editor.putLong("sensor_sea_level_pressure_timestamp", System.currentTimeMillis() / 1000);
                    editor.commit();
                }
            } else {
                Timber.i("cannot set elevation no pressure value");
            }
        }
    }
}
