/*
 * Presents the phone's pressure sensor as a device. Each reading, in hPa with its event timestamp,
 * is written to a DataLogger and passed to BaromHelper. If the sensor service or a pressure sensor
 * is missing, init logs an assertion and returns, leaving the device DISCONNECTED. disconnect
 * unregisters the listener and the DataLogger, and detected capabilities are forwarded to the
 * observer.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ralrevio.common.log.DataLogger;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.BaromHelper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.BaromConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

public class BaromDevice extends BaseDevice implements CharacteristicHelper.Observer {

    /**
     * The logger is registered with two columns when the device is built and unregistered only in
     * disconnect.
     */
    public final DataLogger D = DataLogger.register("BaromDevice", "time", "hPa");

    public final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The length check guards the read of values[0] below.
            if (event == null || event.values == null || event.values.length == 0)
                return;

            // Android reports TYPE_PRESSURE in hPa as the first value.
            final float hPa = event.values[0];

            D.write(event.timestamp, hPa);

            mHelper.onPressureChanged(hPa, event.timestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    public final BaromHelper mHelper;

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
        return "BaromDevice";
    }

    public BaromDevice(Context context, BaromConnectionParams sensorConnectionParams, BaseDevice.Observer observer) {
        super(context, sensorConnectionParams, observer);

        mHelper = new BaromHelper(this);
    }

    @Override
    public void init() {
        Context context = getContext();

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            Logger.assert_("No SensorManager");
            return;
        }

        // The helper is registered before the sensor lookup, so it stays registered even when no
        // pressure sensor exists.
        registerHelper(mHelper);

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (sensor == null) {
            Logger.assert_("No pressure sensor");
            return;
        }
        BaromConnectionParams params = (BaromConnectionParams) getConnectionParams();
        // The device reports CONNECTED only if this registration returns true.
        mListenerRegistered = sensorManager.registerListener(mSensorEventListener, sensor, params.getSamplePeriod());
    }

    @Override
    public void disconnect() {
        Log.i(TAG(), "disconnect");
        mListenerRegistered = false;

        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensorManager.unregisterListener(mSensorEventListener);
        }
        // The DataLogger is removed here, so a device that has been disconnected writes nothing
        // further through D's registration.
        DataLogger.unregister(D);
    }

    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // This reports CONNECTED only while a listener is registered.
        return mListenerRegistered ? HardwareConnectorEnums.SensorConnectionState.CONNECTED
                : HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
    }

}
