/*
 * Turns equipment-type packets of type 174 from the fitness-equipment type characteristic into
 * FETypeData values holding a model code, and passes them to listeners. processPacket casts
 * matching packets and hands them to process_GCTypePacket. Under the ML lock, that method replaces
 * the stored value, posts a notification to mCallbackHandler and registers the FEType capability
 * on every packet. Listener calls happen on the handler, after the lock has been released.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEType;
import com.ralrevio.connector.capabilities.fitequip.FEType.FETypeModelCode;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCTypePacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper for the GymConn FEType characteristic.
 * registers CapabilityType.FEType
 */
public class FETypeHelper extends ControlPointHelper implements Capability {

    public static final BTLECharacteristic.Type CHAR_TYPE = BTLECharacteristic.Type.GYMCONN_FE_TYPE;

    public final static Logger L = new Logger("FETypeHelper");

    public static class MustLock {
        /**
         * Latest type data; null until the first type packet arrives, then replaced by each new
         * one.
         */
        public FEType.Data dataFEType;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    public final CopyOnWriteArraySet<Object> mListeners = new CopyOnWriteArraySet<>();

    public FETypeHelper(Observer observer) {
        super(observer, CHAR_TYPE);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Packet Processing
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(174))
            process_GCTypePacket((GCTypePacket) packet);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    /**
     * Posts nothing when mListeners is empty. Otherwise the Runnable reads the set at run time and
     * casts each member to FEType.Listener.
     */
    public final void notifyFETypeData(final FEType.Data dataFEType) {
        L.v("notifyFETypeData", dataFEType);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    ((FEType.Listener) iterator.next()).onFETypeData(dataFEType);
                }
            }
        });
    }

    public final void process_GCTypePacket(GCTypePacket packet) {
        synchronized (ML) {
            final long _timeMs = packet.getTimeMs();

            // The model code is stored exactly as the packet returns it, without the null
            // replacement the name data classes apply, so listeners can receive a null
            // feModelCode.
            ML.dataFEType = new FETypeData(_timeMs, packet.getFEType());

            notifyFETypeData(ML.dataFEType);
            registerCapability(CapabilityType.FEType);
        }
    }

    /**
     * Value handed to listeners, pairing the packet timestamp kept by CapabilityData with the
     * reported model code.
     */
    public static class FETypeData extends CapabilityData implements FEType.Data {

        public final FETypeModelCode feModelCode;

        public FETypeData(long _timeMs, FETypeModelCode feModelCode) {
            super(_timeMs);
            this.feModelCode = feModelCode;
        }

        @Override
        public String toString() {
            return "FETypeData [feModelCode=" + feModelCode + "]";
        }

    }

}
