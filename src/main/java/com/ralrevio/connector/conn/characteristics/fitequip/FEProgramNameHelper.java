/*
 * Turns program-name packets of type 177 from the fitness-equipment program-name characteristic
 * into FEProgramNameData values and delivers them to listeners. processPacket casts matching
 * packets and passes them to process_GCProgramNamePacket. While holding the ML lock, that method
 * replaces the stored value, posts a notification and registers the FEProgramName capability,
 * doing so on every packet. Listeners are called from mCallbackHandler rather than inside
 * processPacket.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEProgramName;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCProgramNamePacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper for the GymConn FEProgramName characteristic.
 * registers CapabilityType.FEProgramName
 */
public class FEProgramNameHelper extends ControlPointHelper implements Capability {

    /**
     * Used both as the characteristic handed to the superclass and as the public identity of this
     * helper's characteristic.
     */
    public static final BTLECharacteristic.Type CHAR_TYPE = BTLECharacteristic.Type.GYMCONN_FE_PROGRAM_NAME;

    public final static Logger L = new Logger("FEProgramNameHelper");

    public static class MustLock {
        /**
         * Latest program name received; null until the first packet, then replaced by each new
         * one.
         */
        public FEProgramName.Data dataFEProgramName;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    public final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();

    public FEProgramNameHelper(Observer observer) {
        super(observer, CHAR_TYPE);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Packet Processing
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(177))
            process_GCProgramNamePacket((GCProgramNamePacket) packet);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Posts nothing when the set is empty. The Runnable reads the set at run time and casts each
     * member to FEProgramName.Listener.
     */
    public final void notifyFEProgramNameData(final FEProgramName.Data dataFEProgramName) {
        L.v("notifyFEProgramNameData", dataFEProgramName);

        if (listeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    ((FEProgramName.Listener) iterator.next()).onFEProgramNameData(dataFEProgramName);
                }
            }
        });
    }

    public final void process_GCProgramNamePacket(GCProgramNamePacket packet) {
        synchronized (ML) {
            // Each name packet is complete on its own, so nothing is merged. A null name from the
            // packet becomes an empty string in the stored data.
            ML.dataFEProgramName = new FEProgramNameData(packet.getTimeMs(), packet.getFEProgramName());

            notifyFEProgramNameData(ML.dataFEProgramName);
            // Called for every program-name packet, not only the first.
            registerCapability(CapabilityType.FEProgramName);
        }
    }

    /**
     * Value handed to listeners; the timestamp is kept by CapabilityData and the name is never
     * null.
     */
    public static class FEProgramNameData extends CapabilityData implements FEProgramName.Data {

        public final String feProgramName;

        public FEProgramNameData(long _timeMs, String m) {
            super(_timeMs);
            feProgramName = (m == null) ? "" : m;
        }

        @Override
        public String toString() {
            return "FEProgramNameData [" + feProgramName + "]";
        }

    }
}
