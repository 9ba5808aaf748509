/*
 * Lets the user enter the current elevation so that the sea-level pressure can be calibrated from
 * the phone's pressure sensor. When the dialog is shown, the picker is filled from the last GPS
 * fix if fine-location permission is granted, and the pressure listener is registered until
 * onStop. Each pressure reading updates the label and enables the picker. On OK, the entered
 * height and the latest reading give a sea-level pressure, which is saved with a timestamp in
 * seconds. The height is converted from feet first when imperial units are set.
 */
package com.altaza.ghostracer.dialog_fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.util.SettingsUtil;

public class ElevationConfigureDialog extends DialogFragment implements SensorEventListener {
    private SensorManager mSensorManager;
    private Sensor mElevation;
    private boolean metric = true;
    /**
     * Starts at -1, is reset in onCreateDialog and is set from the GPS fix in onStart.
     */
    private int elevation = -1;
    /**
     * Stays -1 until the first sensor event, which lets the OK handler tell that no reading has
     * arrived.
     */
    private float pressure = -1;
    SharedPreferences settings;
    private NumberPicker numberPicker;
    private TextView tvPressure;

    public static ElevationConfigureDialog newInstance(String title) {
        ElevationConfigureDialog fragment = new ElevationConfigureDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Standard barometric formula, with both pressures in the same unit: when pressure equals
     * sea_level the result is 0 m, and a lower pressure gives a greater height.
     */
    public static float getAltitude(float sea_level, float pressure) {
        float p0 = sea_level;
        float p = pressure;
        return 44330 * (1 - (float) Math.pow(p / p0, 0.19029495120048523));
    }

    /**
     * Inverse of getAltitude. For example, a reading of 900 hPa at 1000 m gives 900 / (1 -
     * 1000/44330)^5.255 ≈ 900 / 0.887 ≈ 1015 hPa, while an altitude of 0 returns the reading
     * itself.
     */
    public static float getPressureAtSeaLevel(float altitude, float pressure) {
        return pressure / (float) Math.pow(1 - altitude / 44330, 5.255);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mElevation = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        elevation = -1;
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        metric = SettingsUtil.isMetersUnits(settings);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_elevation_configure, null);
        numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
        // The range is 0 to 10000 in meters or 0 to 30000 in feet.
        if (metric) {
            numberPicker.setMaxValue(10000);
        } else {
            numberPicker.setMaxValue(30000);
            TextView units = (TextView) view.findViewById(R.id.textViewUnits);
            units.setText(R.string.feet);
        }
        numberPicker.setMinValue(0);
        // Kept disabled until a pressure reading arrives, since a height cannot be saved without
        // one.
        numberPicker.setEnabled(false);

        tvPressure = (TextView) view.findViewById(R.id.tv_pressure);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.elevation)
                .setView(view)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Nothing is saved when no sensor reading has come in, and the dialog just
                        // closes.
                        if (pressure > 0) {
                            int alti = numberPicker.getValue();
                            if (!metric) {
                                // Feet to meters, truncated; for example, 1000 ft gives 304 m.
                                alti = (int) (alti * 0.3048);
                            }
                            SharedPreferences.Editor edit = settings.edit();
                            edit.putFloat("sensor_sea_level_pressure", getPressureAtSeaLevel(alti, pressure));
                            edit.putLong("sensor_sea_level_pressure_timestamp", System.currentTimeMillis() / 1000);
                            // commit writes synchronously, so the value is stored by the time
                            // onClick returns.
                            edit.commit();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get LocationManager object from System Service LOCATION_SERVICE
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        Location location = null;

        // Getting last known location
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        if (location != null) {
            // GPS altitude in meters, truncated; in imperial mode it is shown in feet, so 100 m
            // shows as 328.
            elevation = (int) location.getAltitude();
            if (metric) {
                numberPicker.setValue(elevation);
            } else {
                numberPicker.setValue((int) (elevation * 3.28084));
            }
            location.getLatitude();
        }
        // Registered here and unregistered in onStop, so readings arrive only while the dialog is
        // started.
        mSensorManager.registerListener(this, mElevation, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onStop() {
        super.onStop();
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    private void updateValue() {
        if (elevation >= 0) {
            numberPicker.setEnabled(true);
        }
    }
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Only events from the pressure sensor are used; values[0] is the pressure in hPa.
        if (sensorEvent.sensor == mElevation) {
            pressure = sensorEvent.values[0];
            tvPressure.setText(pressure + "hPa");
            numberPicker.setEnabled(true);
        }
    }
}
