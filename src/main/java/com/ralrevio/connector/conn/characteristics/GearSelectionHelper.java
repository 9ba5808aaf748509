/*
 * Turns gear-selection packets (type 208) into immutable front and rear gear snapshots. It keeps
 * the latest one in ML and pushes it synchronously to every registered listener. processPacket
 * builds the snapshot from the packet time and the two gear statuses and hands it to onNewData.
 * onNewData registers the capability, stores the data and notifies listeners while holding the ML
 * lock.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.capabilities.GearSelection.Data;
import com.ralrevio.connector.capabilities.GearSelection.GearStatus;
import com.ralrevio.connector.capabilities.GearSelection.GearType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Manages capabilities received on the GEAR_SELECTION endpoint.
 */
public class GearSelectionHelper extends CharacteristicHelper implements Capability {
    public static final Logger L = new Logger("GearSelectionHelper");

    public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();

    /**
     * The data received is immutable
     */
    public static class GearSelectionData extends CapabilityData implements GearSelection.Data {

        public final GearSelection.GearStatus mGearStatusFront;

        public final GearSelection.GearStatus mGearStatusRear;

        public GearSelectionData(long timeMs, GearSelection.GearStatus gearStatusFront,
                                 GearSelection.GearStatus gearStatusRear) {
            super(timeMs);
            mGearStatusFront = gearStatusFront;
            mGearStatusRear = gearStatusRear;
        }

        @Override
        public String toString() {
            return "GearSelectionData [front=" + mGearStatusFront + ", rear=" + mGearStatusRear + "]";
        }
    }

    /**
     * Holds the most recent snapshot; it is null until the first gear packet is handled.
     */
    public static class MustLock {
        public GearSelection.Data data;

        private MustLock() {}
    }

    public final MustLock ML = new MustLock();

    public GearSelectionHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(208)) {
            GearSelectionPacket gearSelectionPacket = (GearSelectionPacket) packet;
            GearSelection.GearStatus front = gearSelectionPacket.getStatus(GearSelection.GearType.FRONT);
            GearSelection.GearStatus rear = gearSelectionPacket.getStatus(GearSelection.GearType.REAR);

            GearSelectionData data = new GearSelectionData(packet.getTimeMs(), front, rear);
            onNewData(data);
        }
    }

    /**
     * Public, so a snapshot can be fed in without a packet. The capability is registered on every
     * sample, outside the lock. Listeners are then called inside the lock, so an update from
     * another thread waits until they return.
     */
    public final void onNewData(GearSelection.Data data) {
        registerCapability(CapabilityType.GearSelection);
        synchronized (ML) {
            ML.data = data;
            notifyGearSelectionData(data);
        }
    }

    /**
     * Calls listeners directly on the current thread, not through a handler. The
     * CopyOnWriteArraySet iterator sees a snapshot, so listeners may unregister during the
     * callback.
     */
    public final void notifyGearSelectionData(GearSelection.Data data) {
        if (L.isv()) L.v("notifyGearSelectionData", data);
        Iterator listeners = mListeners.iterator();
        while (listeners.hasNext()) {
            ((GearSelection.Listener) listeners.next()).onGearSelectionData(data);
        }
    }
}
