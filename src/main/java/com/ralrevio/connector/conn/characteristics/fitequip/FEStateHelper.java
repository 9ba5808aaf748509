/*
 * Tracks the fitness-equipment state reported by packets of type 175. It tells listeners the exact
 * state code and, when the coarse state changes, a start, pause or stop event. On connection it
 * reads the state characteristic, and the reply comes back through processPacket into
 * process_GCStatePacket. Under the ML lock, that method maps the code to a simple state and
 * compares it with the last one kept in ML to derive any event. It then stores a new FEStateData,
 * posts a notification to mCallbackHandler and registers the FEState capability.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEState;
import com.ralrevio.connector.capabilities.fitequip.FEState.FEStateCode;
import com.ralrevio.connector.capabilities.fitequip.FEState.FEStateCodeSimple;
import com.ralrevio.connector.capabilities.fitequip.FEState.FEStateEvent;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCStatePacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper for the GymConn FEState characteristic.
 * registers the FEState capability.
 */
public class FEStateHelper extends ControlPointHelper implements Capability {

    public static final BTLECharacteristic.Type CHAR_TYPE = BTLECharacteristic.Type.GYMCONN_FE_STATE;

    public final static Logger L = new Logger("FEStateHelper");

    public static class MustLock {
        /**
         * Last state data built; null until the first state packet.
         */
        public FEStateData data;
        /**
         * Starts as UNKNOWN, so the first packet whose simple state is ACTIVE, PAUSED or STOPPED
         * yields an event, while a first packet that maps to UNKNOWN yields none.
         */
        public FEStateCodeSimple feStateCodeSimple = FEStateCodeSimple.UNKNOWN;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    public final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();

    public FEStateHelper(Observer observer) {
        super(observer, CHAR_TYPE);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Packet Processing
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(175))
            process_GCStatePacket((GCStatePacket) packet);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void clearListeners() {
        listeners.clear();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // APIs
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * @return true if request was successful.
     */
    public boolean sendReadFEState() {
        L.i("sendReadFEState");
        // Returns only whether the read request succeeded; the state value itself arrives later as
        // a packet through processPacket.
        return executeReadCommand(CHAR_TYPE).success();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Packet Processing
    //////////////////////////////////////////////////////////////////////////////////////

    public final void notifyFEStateData(final FEState.Data data) {
        L.v("notifyFEStateData", data);

        if (listeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    ((FEState.Listener) iterator.next()).onFEStateData(data);
                }
            }
        });
    }

    public final void process_GCStatePacket(GCStatePacket packet) {
        synchronized (ML) {
            final long _timeMs = packet.getTimeMs();
            final FEStateCode feStateCode = packet.getFEState();

            FEStateEvent event = null;

            // Example: the stored simple state is ACTIVE and the new code maps to PAUSED, so the
            // event is PAUSE and ML is updated. The next PAUSED packet finds no change and its
            // data carries a null event.
            final FEStateCodeSimple newFEStateCodeSimple = feStateCode.getFEStateCodeSimple();
            if (ML.feStateCodeSimple != newFEStateCodeSimple) {
                // state simple has changed
                switch(newFEStateCodeSimple) {
                    case ACTIVE: event = FEStateEvent.START; break;
                    case PAUSED: event = FEStateEvent.PAUSE; break;
                    case STOPPED: event = FEStateEvent.STOP; break;
                }
                ML.feStateCodeSimple = newFEStateCodeSimple;
            }

            // Data is built for every packet, changed or not, so listeners receive every state
            // report; only a non-null event marks a transition.
            ML.data = new FEStateData(_timeMs, feStateCode, event);

            notifyFEStateData(ML.data);
            registerCapability(CapabilityType.FEState);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Capability
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDeviceConnected() {
        // Connecting only issues the read; FEState is registered once a state packet has been
        // processed.
        sendReadFEState();
    }

    /**
     * Value delivered to listeners. The code is never null and falls back to UNKNOWN; the event is
     * null whenever the simple state did not change.
     */
    public static class FEStateData extends CapabilityData implements FEState.Data {

        public final FEStateCode feStateCode;
        public final FEStateEvent feStateEvent;

        public FEStateData(long _timeMs, FEStateCode feStateCode, FEStateEvent feStateEvent) {
            super(_timeMs);
            this.feStateEvent = feStateEvent;
            this.feStateCode = (feStateCode == null) ? FEStateCode.UNKNOWN : feStateCode;
        }

        @Override
        public String toString() {
            return "FEStateCodeData [" + feStateCode + " " + feStateEvent + "]";
        }

    }

}
