/*
 * Assembles fitness-equipment measurements that can arrive split across several packets of type
 * 173, and hands each completed measurement to listeners. processPacket routes matching packets to
 * process_GCMeasurementPacket. Under the ML lock, that method either starts a new accumulation or
 * merges the fragment into the one held in ML. On the end fragment it notifies listeners and
 * registers the FEMeasurement capability. Notification is posted to mCallbackHandler, so listeners
 * run from that handler rather than inside the lock.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper for the GymConn FEMeasurement characteristic.
 *
 * registers CapabilityType.FEMeasurement.
 */
public class FEMeasurementHelper extends CharacteristicHelper implements Capability {

    public final static Logger L = new Logger("FEMeasurementHelper");

    public static class MustLock {
        /**
         * The measurement being accumulated, or the last completed one; null until the first start
         * fragment arrives.
         */
        public GCMeasurementPacket dataFitnessEquip;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    public final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();


    public FEMeasurementHelper(Observer observer) {
        super(observer);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Packet Processing
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(173)) {
            process_GCMeasurementPacket((GCMeasurementPacket) packet);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Returns without posting when no listener is registered. Otherwise the Runnable reads the set
     * when it runs, not when it is posted, and casts every member to FEMeasurement.Listener.
     */
    public final void notifyFEMeasurementData(final FEMeasurement.Data gcDataFitnessEquipFull) {
        L.v("notifyFEMeasurementData", gcDataFitnessEquipFull);

        if (listeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    ((FEMeasurement.Listener) iterator.next()).onFEMeasurementData(gcDataFitnessEquipFull);
                }
            }
        });
    }

    // 0xAD
    private void process_GCMeasurementPacket(final GCMeasurementPacket dataFitnessEquip) {
        synchronized (ML) {
            // A start fragment replaces whatever was accumulated; any other fragment is merged
            // with the held packet by the two-argument constructor. Example: for fragments start,
            // middle and end, the held value becomes start, then merge(start, middle), then merge
            // of that with end. Only after the end fragment do listeners see the result.
            if (dataFitnessEquip.isPacketStart())
                ML.dataFitnessEquip = dataFitnessEquip;
            else
                // Merge
                ML.dataFitnessEquip = new GCMeasurementPacket(ML.dataFitnessEquip, dataFitnessEquip);

            // A single packet marked both start and end is stored and delivered at once.
            if (dataFitnessEquip.isPacketEnd()) {
                notifyFEMeasurementData(ML.dataFitnessEquip);
                registerCapability(CapabilityType.FEMeasurement);
            }
        }
    }

}
