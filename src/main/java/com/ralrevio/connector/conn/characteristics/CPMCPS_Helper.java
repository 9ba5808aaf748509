/*
 * Handles replies from a cycling power control point and feature characteristic: zero-offset
 * calibration, crank length reads and writes, and the device's support for them. processPacket
 * dispatches on the packet type and updates shared state in ML under its lock. It then reports to
 * listeners asynchronously by posting runnables to mCallbackHandler, outside the lock.
 * onDeviceConnected registers the crank length capability and requests the feature characteristic.
 * The feature reply (type 220) records whether setting crank length is supported and may register
 * the manual zero calibration capability.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmf.CPMCPF_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_GetCrankLengthPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_SetCrankLengthPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_StartSensorOffsetPacket;
import com.ralrevio.connector.util.PendingValue;

import java.util.concurrent.CopyOnWriteArraySet;

public class CPMCPS_Helper extends ControlPointHelper implements ManualZeroCalibration, Capability {

    public static final Logger L = new Logger("CPMCPS_Helper");

    /**
     * State that is read and written only while synchronized on ML; the private constructor leaves
     * creation to the enclosing class.
     */
    public static class MustLock {

        // Have we received the CPMCPF_Packet
        public Boolean isSetCrankLengthSupported;

        // The result from the last zero calibration scheduling request
        public ManualZeroCalibration.ManualZeroCalibrationResult manualZeroCalibrationResult;

        public PendingValue crankLength = new PendingValue();             // Distance

        private MustLock() {}
    }

    public final MustLock ML = new MustLock();

    /**
     * Copy-on-write sets let the posted runnables iterate while listeners are added or removed on
     * other threads; adding the same listener twice keeps one entry.
     */
    public final CopyOnWriteArraySet<ManualZeroCalibration.Listener> mManualZeroCalibrationListeners = new CopyOnWriteArraySet<ManualZeroCalibration.Listener>();
    public final CopyOnWriteArraySet<CrankLengthListener> mCrankLengthListeners = new CopyOnWriteArraySet<CrankLengthListener>();

    public CPMCPS_Helper(Observer observer, BTLECharacteristic.Type controlPointType) {
        super(observer, controlPointType);
    }

    @Override
    public ManualZeroCalibrationResult getManualZeroCalibrationResult() {
        // Returns the last successful start-sensor-offset reply, or null until one arrives; a
        // failed reply does not clear an earlier value.
        synchronized (ML) {
            return ML.manualZeroCalibrationResult;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        // Packet types other than 91, 92, 93 and 220 fall through the switch and are ignored.
        switch (packet.getPacketType()) {
            case 91: // start sensor offset
                // The cast depends on type 91 always being carried by a start-sensor-offset
                // packet; another class here would throw ClassCastException.
                CPMCPSR_StartSensorOffsetPacket startSensorOffsetAckPacket = (CPMCPSR_StartSensorOffsetPacket) packet;
                if (startSensorOffsetAckPacket.success()) {
                    synchronized (ML) {
                        ML.manualZeroCalibrationResult = startSensorOffsetAckPacket;
                    }
                    notifyManualZeroCalibrationResult(true, startSensorOffsetAckPacket);
                } else {
                    // On failure listeners get null and the stored result keeps its previous
                    // value.
                    notifyManualZeroCalibrationResult(false, null);
                }
                break;
            case 93: // get crank length
                CPMCPSR_GetCrankLengthPacket getCrankLengthPacket = (CPMCPSR_GetCrankLengthPacket) packet;
                if (getCrankLengthPacket.success()) {
                    // The device reports millimetres; the value is wrapped as a Distance before it
                    // is stored and reported.
                    Distance crankLength = Distance.fromMillimeters(getCrankLengthPacket.getCrankLengthMm());
                    synchronized (ML) {
                        // A read result is confirmed directly, so it replaces whatever confirmed
                        // value the pending holder had.
                        ML.crankLength.confirm(crankLength);
                    }
                    notifyGetCrankLengthResult(true, crankLength);
                } else {
                    notifyGetCrankLengthResult(false, null);
                }
                break;
            case 92: // set crank length
                CPMCPSR_SetCrankLengthPacket setCrankLengthAckPacket = (CPMCPSR_SetCrankLengthPacket) packet;
                if (setCrankLengthAckPacket.success()) {
                    final Distance confirmedCrankLength;
                    synchronized (ML) {
                        // The no-argument confirm acts on the holder's existing state, and the
                        // confirmed value is read back inside the same lock so the reported value
                        // matches the state just confirmed.
                        ML.crankLength.confirm();
                        confirmedCrankLength = (Distance) ML.crankLength.getConfirmed();
                    }
                    // Listeners are notified after the lock is released, so a slow listener cannot
                    // block packet handling.
                    notifySetCrankLengthResult(true, confirmedCrankLength);
                } else {
                    notifySetCrankLengthResult(false, null);
                }
                break;
            case 220: // cycling power feature
                CPMCPF_Packet cpfPacket = (CPMCPF_Packet) packet;
                final boolean setCrankLengthSupported = cpfPacket.isSetCrankLengthSupported();
                synchronized (ML) {
                    ML.isSetCrankLengthSupported = setCrankLengthSupported;
                }
                // Support is reported on every feature packet, even when it is unchanged from the
                // last one.
                notifySetCrankLengthSupport(setCrankLengthSupported);
                // The capability is only ever added here; a later packet without offset
                // compensation does not remove it.
                if (cpfPacket.isOffsetCompensationSupported()) {
                    registerCapability(CapabilityType.ManualZeroCalibration);
                }
                break;
        }
    }

    @Override
    public boolean sendStartManualZeroCalibration() {
        L.d("sendStartManualZeroConfiguration");
        // ML is held for the whole write, so packet handling on other threads waits at its
        // synchronized blocks until the write call returns.
        synchronized (ML) {
            final byte[] request = CPMCPSR_StartSensorOffsetPacket.encodeRequest();
            // The return value reflects only the write command's result; the calibration outcome
            // arrives later as a type 91 packet in processPacket.
            return executeWriteCommand(request, 91).success();
        }
    }

    @Override
    public void clearListeners() {
        mManualZeroCalibrationListeners.clear();
        mCrankLengthListeners.clear();
    }

    @Override
    public void onDeviceConnected() {
        // The base connection handling runs first, before any capability is registered or read
        // issued.
        super.onDeviceConnected();
        registerCapability(CapabilityType.CrankLength);
        // The reply is handled as the cycling power feature packet, type 220, in processPacket.
        executeReadCommand(BTLECharacteristic.Type.CYC_POWER_METER_FEATURE);
    }

    /**
     * Callback API
     */
    public interface CrankLengthListener {

        /**
         * @param success        true if the command was successful
         * @param crankLength null if the command failed
         */
        public void onGetCrankLengthResult(boolean success, Distance crankLength);

        /**
         * @param success        true if the command was successful
         * @param crankLength null if the command failed
         */
        public void onSetCrankLengthResult(boolean success, Distance crankLength);

        /**
         * @param isSetCrankLengthSupported true if the SET_CRANK_LENGTH command is supported
         */
        public void onSetCrankLengthSupport(boolean isSetCrankLengthSupported);
    }

    public final void notifyGetCrankLengthResult(final boolean success, final Distance crankLength) {
        L.i("notifyGetCrankLengthResult", success, crankLength);
        // Logs always, but skips posting when no listener is registered; a listener added after
        // this check misses this result.
        if (mCrankLengthListeners.isEmpty()) return;
        // The parameters are final, so the runnable delivers the values as they were when the
        // notification was requested.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankLengthListener listener : mCrankLengthListeners) {
                    listener.onGetCrankLengthResult(success, crankLength);
                }
            }
        });
    }

    public final void notifyManualZeroCalibrationResult(final boolean success, final ManualZeroCalibrationResult manualZeroCalibrationResult) {
        L.i("notifyManualZeroCalibrationResult", success, manualZeroCalibrationResult);
        // Same pattern as the crank length notices; on failure the result passed is null.
        if (mManualZeroCalibrationListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ManualZeroCalibration.Listener listener : mManualZeroCalibrationListeners) {
                    listener.onManualZeroCalibrationResult(success, manualZeroCalibrationResult);
                }
            }
        });
    }

    public final void notifySetCrankLengthResult(final boolean success, final Distance crankLength) {
        L.i("notifySetCrankLengthResult", success, crankLength);
        // On success crankLength is the value confirmed in processPacket, on failure null.
        if (mCrankLengthListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankLengthListener listener : mCrankLengthListeners) {
                    listener.onSetCrankLengthResult(success, crankLength);
                }
            }
        });
    }

    /**
     * Private and logged at verbose level; called only from the type 220 branch of processPacket.
     */
    private void notifySetCrankLengthSupport(final boolean supported) {
        L.v("notifySetCrankLengthSupport", supported);
        if (mCrankLengthListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankLengthListener listener : mCrankLengthListeners) {
                    listener.onSetCrankLengthSupport(supported);
                }
            }
        });
    }
}
