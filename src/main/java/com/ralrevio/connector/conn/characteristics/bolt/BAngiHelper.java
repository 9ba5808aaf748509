/*
 * Relays ANGI events to registered listeners. This helper receives no packets of its own, so
 * processPacket is empty and events enter only through the public notify methods; BNotifHelper
 * calls one of them for a cancel-emergency-call event. Each notify method logs, returns at once
 * when no listener is registered, and otherwise posts a Runnable to mCallbackHandler that calls
 * every listener. The BoltAngi capability is registered through the no-argument
 * registerCapability, not by onDeviceConnected.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout.BWorkoutStatus;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Connection to a devices ANGI Characteristic.
 */
public class BAngiHelper extends CharacteristicHelper implements Capability {

    /**
     * This is the observer type that getObserver casts to. It adds no methods, so any
     * implementation of it is just a CharacteristicHelper.Observer carrying this marker.
     */
    public interface Observer extends CharacteristicHelper.Observer {
        // Marker
    }

    @NonNull
    public final CopyOnWriteArraySet<BAngiListener> mListeners = new CopyOnWriteArraySet<>();

    public BAngiHelper(@NonNull Observer observer) {
        super(observer);
    }

    public void registerCapability() {
        Log.v("BAngiHelper", "registerCapability");
        registerCapability(CapabilityType.BoltAngi);
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public Observer getObserver() {
        return (Observer) super.getObserver();
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Only sends events > no packets received
    }

    public void notifyNotifEventCancelEmergencyCall() {
        Log.v("BAngiHelper", "notifyNotifEventCancelEmergencyCall");

        // Skips posting a Runnable that would have no one to call.
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BAngiListener listener : mListeners) {
                    listener.onNotifEventCancelEmergencyCall();
                }
            }
        });
    }

    public void notifyWorkoutStatus(final BWorkoutStatus workoutStatus) {
        Log.v("BAngiHelper", "notifyWorkoutStatus");

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BAngiListener listener : mListeners) {
                    listener.onWorkoutStatus(workoutStatus);
                }
            }
        });
    }

    /**
     * The arguments are captured as final values, so lapNumber and value, which are boxed and may
     * be null, reach listeners unchanged.
     */
    public void notifyWorkoutDataV1(final int useCode, final CruxDataType dataType, final CruxAvgType avgType,
                           final Integer lapNumber, final Double value) {
        Log.v("BAngiHelper", "notifyWorkoutDataV1");

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BAngiListener listener : mListeners) {
                    listener.onWorkoutDataV1(useCode, dataType, avgType, lapNumber, value);
                }
            }
        });

    }

    @Override
    public void onDeviceConnected() {
        Log.v("BAngiHelper", "onDeviceConnected");
        super.onDeviceConnected();
    }

}
