/*
 * Turns state-name packets of type 176 from the fitness-equipment state-name characteristic into
 * FEStateNameData values and passes them to listeners. processPacket casts matching packets and
 * hands them to process_GCStateNamePacket. Holding the ML lock, that method replaces the stored
 * name, posts a notification to mCallbackHandler and registers the FEStateName capability. It does
 * all three for every packet, since each packet carries a complete name. Listeners are kept in a
 * copy-on-write set so they can change while a notification iterates.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEStateName;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCStateNamePacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper for the GymConn FEStateName characteristic.
 * registers CapabilityType.FEStateName.
 */
public class FEStateNameHelper extends ControlPointHelper implements Capability {

    public static final BTLECharacteristic.Type CHAR_TYPE = BTLECharacteristic.Type.GYMCONN_FE_STATE_NAME;

    public final static Logger L = new Logger("FEStateNameHelper");

    public static class MustLock {
        /**
         * Latest state name received; null until the first packet, then replaced by each new one.
         */
        public FEStateName.Data dataFEStateName;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    public final CopyOnWriteArraySet<Object> mListeners = new CopyOnWriteArraySet<>();

    public FEStateNameHelper(Observer observer) {
        super(observer, CHAR_TYPE);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Packet Processing
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(176))
            process_GCStateNamePacket((GCStateNamePacket) packet);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    /**
     * Returns without posting when there are no listeners. The Runnable reads mListeners when it
     * runs and casts each member to FEStateName.Listener, so every member must be of that type.
     */
    public final void notifyFEStateNameData(final FEStateName.Data dataFEStateName) {
        L.v("notifyFEStateNameData", dataFEStateName);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    ((FEStateName.Listener) iterator.next()).onFEStateNameData(dataFEStateName);
                }
            }
        });
    }

    public final void process_GCStateNamePacket(GCStateNamePacket packet) {
        synchronized (ML) {
            final long _timeMs = packet.getTimeMs();

            // The timestamp comes from the packet, not the local clock. A null name from the
            // packet is stored as an empty string by the data constructor.
            ML.dataFEStateName = new FEStateNameData(_timeMs, packet.getFEStateName());

            notifyFEStateNameData(ML.dataFEStateName);
            // Called for every state-name packet, not only the first.
            registerCapability(CapabilityType.FEStateName);
        }
    }

    /**
     * Immutable value given to listeners; the name is never null because null input becomes an
     * empty string.
     */
    public static class FEStateNameData extends CapabilityData implements FEStateName.Data {

        public final String feStateName;

        public FEStateNameData(long _timeMs, String m) {
            super(_timeMs);
            this.feStateName = (m == null) ? "" : m;
        }

        @Override
        public String toString() {
            return "FEStateNameData [" + feStateName + "]";
        }

    }

}
