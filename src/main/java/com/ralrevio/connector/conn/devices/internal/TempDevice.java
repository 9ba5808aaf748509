/*
 * Exposes an Android hardware sensor as a connector device by registering a SensorManager listener
 * and passing each reading to a TempHelper. The sensor type and sampling period come from the
 * TempConnectionParams the device was built with. Whether the listener registration succeeded is
 * the only thing connection state reports, and disconnect clears that flag and unregisters the
 * listener.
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
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.TempHelper;
import com.ralrevio.connector.conn.connections.params.TempConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

public class TempDevice extends BaseDevice implements CharacteristicHelper.Observer {

    public final TempHelper mHelper = new TempHelper(this);

    /**
     * Runs on the sensor framework's callback thread and pushes each reading into mHelper along
     * with the event's timestamp.
     */
    public final SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event != null && event.values != null) {
                // Only the first value of the event is used; events with no value array are
                // dropped without notice.
                final double degF = event.values[0];
                mHelper.onTempChanged(degF, event.timestamp);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    /**
     * Volatile because the sensor callbacks and the callers of getConnectionState may run on
     * different threads; it holds the boolean result of registerListener.
     */
    private volatile boolean mListenerRegistered = false;

    public TempDevice(Context context, TempConnectionParams tcp, BaseDevice.Observer observer) {
        super(context, tcp, observer);
    }

    @Override
    public void init() {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // With no sensor service the helper is never registered and the device stays DISCONNECTED.
        if (sensorManager == null) {
            return;
        }

        final TempConnectionParams tcp = (TempConnectionParams) getConnectionParams();
        Sensor sensor = sensorManager.getDefaultSensor(tcp.getTempSensorType());

        // The helper is registered before the listener, so it is in place by the time the first
        // sensor event can arrive.
        registerHelper(mHelper);

        mListenerRegistered = sensorManager.registerListener(mSensorEventListener, sensor,
                ((TempConnectionParams) getConnectionParams()).getSamplePeriod());
    }

    @Override
    public void disconnect() {
        Log.i(TAG(), "disconnect");
        // Cleared before the service lookup, so the device reports DISCONNECTED even when no
        // SensorManager can be obtained.
        mListenerRegistered = false;

        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }

        // This removes the listener from every sensor it was registered for. getConnectionState
        // reports DISCONNECTED afterwards.
        sensorManager.unregisterListener(mSensorEventListener);
    }

    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // This reports CONNECTED only while a listener is registered.
        return mListenerRegistered ? HardwareConnectorEnums.SensorConnectionState.CONNECTED
                : HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
    }

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    @Override
    public String TAG() {
        return "TempDevice";
    }

    @Override
    public void onNewCapabilityDetected(Capability.CapabilityType capabilityType) {
        // Relays helper capability reports to the device observer, naming this device as the
        // source.
        getObserver().onNewCapabilityDetected(this, capabilityType);
    }
}
