/*
 * Checks the in-built barometer from first start through calibration. A pressure sensor and the
 * barometer feature are put in place before the sensors screen starts, and the first row of its
 * list must then carry the values 2 and 8 in columns 2 and 4. Tapping that row, then the calibrate
 * button, opens the "calibrate" dialog fragment. A reading of 1000 and an elevation of 100 are fed
 * in, and confirming must store a sea-level pressure near 1011.9 in the default preferences.
 */
package com.altaza.ghostracer.sensors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.SensorsActivity;
import com.altaza.ghostracer.shared.database.SensorsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's own sensors: on a phone with a barometer the sensors screen lists it on first
 * start, and its calibration sets the sea-level pressure from the known elevation and the
 * barometer's reading.
 */
@RunWith(RobolectricTestRunner.class)
public class BarometerElevationTest {

    @Test
    public void inBuiltBarometerIsListedAndCalibratedFromTheKnownElevation() throws Exception {
        // The helper is a process-wide singleton that lists the in-built sensors when it is made.
        ReflectionHelpers.setStaticField(SensorsDatabase.class, "sInstance", null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER, true);
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // The shadow sensor is visible to the app only once it is added to the SensorManager's
        // shadow; the feature flag and the sensor are both in place before the activity is built.
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(barometer);

        SensorsActivity activity = Robolectric.buildActivity(SensorsActivity.class).setup().get();
        // Runs the work the screen posted during setup, so the list holds its rows before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, ((Cursor) list.getItemAtPosition(0)).getInt(2));
        assertEquals(8, ((Cursor) list.getItemAtPosition(0)).getInt(4));

        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_calibrate).performClick();
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog lives in a framework DialogFragment under the activity's framework fragment
        // manager, which is why the pending transactions were run first; without that, the lookup
        // by tag finds nothing.
        AlertDialog calibrate = (AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("calibrate")).getDialog();
        // This is sent only once the calibrate dialog exists, so any listener it registered is
        // there to receive the 1000 reading.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(barometer).setValues(new float[]{1000f}).build());
        ((NumberPicker) calibrate.findViewById(R.id.numberPicker)).setValue(100);
        calibrate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // 1000 hPa read at 100 m is about 1011.9 hPa at sea level.
        assertEquals(1011.9f, PreferenceManager.getDefaultSharedPreferences(activity)
                .getFloat("sensor_sea_level_pressure", 0), 0.2f);
    }
}
