/*
 * Runs a manual zero calibration on the sensor and reports its outcome.
 * sendStartManualZeroCalibration asks the sensor to begin. A later group 3 event reads the torque
 * offset from the sensor, stores a result in ML and posts a success or failure callback to
 * listeners. getManualZeroCalibrationResult returns the last stored result under the same lock; it
 * is null before any event or after a failed one.
 */
package com.ralrevio.connector.conn.characteristics.crux;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

public class CruxManualZeroCalibrationHelper extends CruxHelper implements ManualZeroCalibration {

    private static final String TAG = "CruxManualZeroCalibrationHelper";

    public final CopyOnWriteArraySet<Listener> mManualZeroCalibrationListeners = new CopyOnWriteArraySet<>();

    /**
     * Result built from the sensor's torque offset; it reports -1 for temperature.
     */
    public static class MyManualZeroCalibrationResult implements ManualZeroCalibrationResult {

        public final int mTorqueOffset;

        public MyManualZeroCalibrationResult(int torqueOffset) {
            mTorqueOffset = torqueOffset;
        }

        @Override
        public int getTemperatureDegC() {
            return -1;
        }

        @Override
        public String toString() {
            return "MyManualZeroCalibrationResult [torqueOffset=" + mTorqueOffset + "]";
        }
    }

    /**
     * Holds the last result; read and write it only while synchronized on ML.
     */
    public static class MustLock {
        public ManualZeroCalibrationResult result;

        private MustLock() {}
    }

    public final MustLock ML = new MustLock();

    public CruxManualZeroCalibrationHelper(CruxSensor cruxSensor, CharacteristicHelper.Observer observer) {
        super(cruxSensor, observer);
    }

    @Override
    public ManualZeroCalibrationResult getManualZeroCalibrationResult() {
        synchronized (ML) {
            return ML.result;
        }
    }

    @Override
    public void onCruxEvent(int cruxEventGroup, int evTypeCode, Object data) {
        switch (cruxEventGroup) {
            case 3: { // manual zero event group; only event code 0 carries a result
                // The offset is read for every event code in group 3, but only event code 0 with
                // an offset other than -1 makes a result. Event code 0 with offset 12 gives
                // success with mTorqueOffset 12, while event code 1 or an offset of -1 stores null
                // and reports failure.
                final int torqueOffset = getCruxSensor().manualzero_getManualZeroCalibrationResult();
                final ManualZeroCalibrationResult result = (evTypeCode == 0) && (torqueOffset != -1) ?
                        new MyManualZeroCalibrationResult(torqueOffset) : null;
                // The stored result is replaced before listeners are notified, so a listener that
                // calls getManualZeroCalibrationResult sees the new value.
                synchronized (ML) {
                    ML.result = result;
                }
                if (result != null) {
                    notifyManualZeroCalibrationResult(true, result);
                } else {
                    notifyManualZeroCalibrationResult(false, null);
                }
            }
            break;
        }
    }

    @Override
    public void clearListeners() {
        mManualZeroCalibrationListeners.clear();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.ManualZeroCalibration);
    }

    @Override
    public void processPacket(Packet packet) {
        // no message handling for this capability
    }

    @Override
    public boolean sendStartManualZeroCalibration() {
        Log.v(TAG, "sendStartManualZeroCalibration");
        return getCruxSensor().manualzero_sendStartManualZeroCalibration(null);
    }

    private void notifyManualZeroCalibrationResult(final boolean success, final ManualZeroCalibrationResult result) {
        Log.v(TAG, "notifyManualZeroCalibrationResult", success, result);
        // Nothing is posted when no listener is registered; the caller has already updated the
        // stored result.
        if (mManualZeroCalibrationListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mManualZeroCalibrationListeners) {
                    listener.onManualZeroCalibrationResult(success, result);
                }
            }
        });
    }
}
