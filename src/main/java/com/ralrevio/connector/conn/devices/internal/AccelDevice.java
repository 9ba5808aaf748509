/*
 * Presents the phone's accelerometer as a device. init registers a listener at the connection
 * parameters' sample period. Each event is split into a low-pass gravity estimate and the
 * remaining linear acceleration, and both are handed with the raw values and the event timestamp
 * to AccelHelper. The connection state comes only from whether registerListener succeeded.
 * disconnect clears that state and unregisters the listener, and detected capabilities are
 * forwarded to the observer.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.AccelHelper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.AccelConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

public class AccelDevice extends BaseDevice implements CharacteristicHelper.Observer {

    public final SensorEventListener mSensorEventListener = new SensorEventListener() {

        // The gravity estimate starts at zero and is kept across events, so early samples are
        // mostly counted as acceleration until it converges.
        public final float[] gravity = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event == null || event.values == null)
                return;

            // Alpha represents filter time constant
            final float alpha = 0.8f;

            // Isolate the force of gravity with the low-pass filter.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            // Each axis keeps 80% of its previous estimate and takes 20% of the new sample.
            // Example: with a steady 9.81 on z, gravity goes 1.962 after the first event, then
            // 3.532, then 4.788, approaching 9.81.
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

            // Only the first three values are copied, so the helper gets its own array of
            // unfiltered readings.
            float[] rawData = new float[3];
            System.arraycopy(event.values, 0, rawData, 0, rawData.length);

            float[] acceleration = new float[3];

            // Remove the gravity contribution with the high-pass filter.
            acceleration[0] = event.values[0] - gravity[0];
            // Continuing the example, z acceleration is 9.81 - 1.962 = 7.848 on the first event
            // and shrinks toward 0 as gravity converges.
            acceleration[1] = event.values[1] - gravity[1];
            acceleration[2] = event.values[2] - gravity[2];

            // event.timestamp is the sensor event time in nanoseconds and is passed through
            // unchanged.
            mHelper.onAccelerometerChanged(rawData, acceleration, event.timestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public final AccelHelper mHelper;

    /**
     * This is volatile because init and disconnect write it and getConnectionState may read it
     * from another thread.
     */
    private volatile boolean mListenerRegistered = false;

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    @Override
    public void onNewCapabilityDetected(Capability.CapabilityType addedCapability) {
        getObserver().onNewCapabilityDetected(this, addedCapability);
    }

    @Override
    public String TAG() {
        return "AccelDevice";
    }

    public AccelDevice(Context context, AccelConnectionParams sensorConnectionParams, BaseDevice.Observer observer) {
        super(context, sensorConnectionParams, observer);

        mHelper = new AccelHelper(this);
    }

    @Override
    public void init() {
        Context context = getContext();

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service or accelerometer throws AssertionError, so init fails instead
        // of leaving a silent device.
        if (sensorManager == null)
            throw new AssertionError();

        Sensor accSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accSensor == null)
            throw new AssertionError();

        // The helper is registered only after both checks pass.
        registerHelper(mHelper);

        AccelConnectionParams params = (AccelConnectionParams) getConnectionParams();
        // If registerListener returns false, the device stays DISCONNECTED even though the helper
        // is registered.
        mListenerRegistered = sensorManager.registerListener(mSensorEventListener, accSensor, params.getSamplePeriod());
    }

    @Override
    public void disconnect() {
        Log.i(TAG(), "disconnect");
        // The flag is cleared first, so the device reports DISCONNECTED even when no SensorManager
        // is available to unregister from.
        mListenerRegistered = false;

        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensorManager.unregisterListener(mSensorEventListener);
        }
    }

    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // This reports CONNECTED only while a listener is registered.
        return mListenerRegistered ? HardwareConnectorEnums.SensorConnectionState.CONNECTED
                : HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
    }

}
