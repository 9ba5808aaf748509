/*
 * Tracks approaching vehicles reported by a radar sensor and tells registered listeners when
 * targets, the error state or the device state change. Sensor events in group 8 drive
 * handleTargetStateChanged, handleErrorStateChange or notifyDeviceStateChanged. The first two
 * rebuild the shared target list in ML, then post callbacks through mCallbackHandler. Anyone
 * reading ML.radarTargets must hold the ML lock, because the list is cleared and refilled in
 * place. The capability is registered as BikeRadar once the device connects.
 */
package com.ralrevio.connector.conn.characteristics.crux;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.BikeRadar;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.data_types.CruxBikeRadarTarget;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

public class CruxBikeRadarHelper extends CruxHelper implements Capability {

    private final static String TAG = "CruxBikeRadarHelper";

    public CruxBikeRadarHelper(CruxSensor cruxSensor, CharacteristicHelper.Observer observer) {
        super(cruxSensor, observer);
    }

    /**
     * Raw set, so each element is cast to BikeRadar.Listener at dispatch. Iteration works on a
     * snapshot, so adding or removing a listener during a callback loop does not disturb that
     * loop.
     */
    public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();

    /**
     * Its fields may only be touched while synchronized on the instance; the private constructor
     * means only this class creates one.
     */
    public static class MustLock {
        public final Array<CruxBikeRadarTarget> radarTargets = new Array<>();

        private MustLock() {}
    }

    public final MustLock ML = new MustLock();

    public int getErrorCode() {
        return getCruxSensor().getValueInt(CruxSensor.CruxSensorGetValueId.RADAR_ERROR_CODE);
    }

    @Override
    public void onCruxEvent(int cruxEventGroup, int evTypeCode, Object data) {
        // Only group 8 is handled; other groups and unknown event codes are ignored.
        switch (cruxEventGroup) {
            case 8:
                switch (evTypeCode) {
                    case 0: // radar target state changed
                        handleTargetStateChanged();
                        break;
                    case 2: // radar error state changed
                        handleErrorStateChange();
                        break;
                    case 1: // radar device state changed
                        notifyDeviceStateChanged();
                        break;
                }
        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(CapabilityType.BikeRadar);
    }

    @Override
    public void processPacket(Packet packet) {
        // no message handling for this capability
    }

    // Event handlers

    public final void handleErrorStateChange() {

        // Listeners hear of the error before any target change it causes: error code 1 with three
        // stored targets yields onErrorStateChanged, then onTargetStateChanged, leaving an empty
        // list.
        notifyErrorStateChanged();

        final int errorStateCode = getErrorCode();
        switch (errorStateCode) {
            case 1:
            case 2:
                synchronized (ML) {
                    // Codes 1 and 2 drop every target, and the target notification is skipped when
                    // the list was already empty. Any code other than 0, 1 or 2 leaves the targets
                    // as they are.
                    if (ML.radarTargets.isNotEmpty()) {
                        ML.radarTargets.clear();
                        notifyTargetStateChanged();
                    }
                }
                break;
            case 0:
                // no error: re-read the targets
                handleTargetStateChanged();
                break;
        }
    }

    public final void handleTargetStateChanged() {

        // The new list is built outside the lock, so sensor reads never happen while ML is held.
        final Array<CruxBikeRadarTarget> cruxBikeRadarTargets = new Array<>();
        final CruxSensor cs = getCruxSensor();

        // Polls slots 0 to 7; null slots and targets at other threat levels are left out.
        for (int i = 0; i < 8; i++) {
            CruxBikeRadarTarget cruxBikeRadarTarget = cs.radar_getBikeRadarTarget(i);

            if (cruxBikeRadarTarget != null) {
                final int threatLevel = cruxBikeRadarTarget.getThreatLevel();
                switch (threatLevel) {
                    case CruxBikeRadarTarget.CruxBikeRadarTargetThreatLevel.VEHICLE_APPROACH:
                    case CruxBikeRadarTarget.CruxBikeRadarTargetThreatLevel.VEHICLE_FAST_APPROACH:
                        cruxBikeRadarTargets.add(cruxBikeRadarTarget);
                        Log.v(TAG, "handleTargetStartChanged", i, cruxBikeRadarTarget);
                        break;
                }
            }
        }

        // Clear and refill happen under one lock, so a reader never sees a half-built list.
        synchronized (ML) {
            ML.radarTargets.clear();
            ML.radarTargets.addAll(cruxBikeRadarTargets);
        }

        // Sent even when the new list equals the old one.
        notifyTargetStateChanged();
    }

    // listener handling

    public final void notifyErrorStateChanged() {
        Log.v(TAG, "notifyErrorStateChanged");
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : mListeners) {
                    ((BikeRadar.Listener) listener).onErrorStateChanged();
                }
            }
        });
    }

    public final void notifyDeviceStateChanged() {
        Log.v(TAG, "notifyDeviceStateChanged");
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : mListeners) {
                    ((BikeRadar.Listener) listener).onDeviceStateChanged();
                }
            }
        });
    }

    public final void notifyTargetStateChanged() {
        Log.v(TAG, "notifyTargetStateChanged");
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : mListeners) {
                    ((BikeRadar.Listener) listener).onTargetStateChanged();
                }
            }
        });
    }

}
