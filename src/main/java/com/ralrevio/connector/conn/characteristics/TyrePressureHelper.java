/*
 * Takes tyre-pressure packets of type 272 and keeps the last valid one as the current TyrePressure
 * data under the ML lock. It then registers the capability and passes the packet to every
 * listener. There is no throttling, so each valid packet is stored and forwarded.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.TyrePressure;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.tyrepressure.ANTTyrePressureMainPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class TyrePressureHelper extends CharacteristicHelper {
    
    public static class MustLock {
        public TyrePressure.Data data;

        private MustLock() {}
    }

    public final MustLock ML;

    public final CopyOnWriteArraySet mListeners;
    
    public TyrePressureHelper(Observer observer) {
        super(observer);
        ML = new MustLock();
        mListeners = new CopyOnWriteArraySet();
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet.getPacketType() != 272) {
            return;
        }

        ANTTyrePressureMainPacket tpPacket = (ANTTyrePressureMainPacket)packet;
        // Negative pressures are logged and dropped, and the stored data stays as it was.
        if (!(tpPacket.getPressure() >= 0)) {
            Log.w("TyrePressureHelper", "processPacket invalid pressure");
            return;
        }

        synchronized(this.ML) {
            // The packet object itself is stored, since it serves as the TyrePressure.Data.
            this.ML.data = tpPacket;
        }

        // Registration and notification happen outside the lock, on the caller's thread.
        this.registerCapability(Capability.CapabilityType.TyrePressure);
        this.notifyTyrePressureData(tpPacket);
    }

    @Override
    public void clearListeners() {
        this.mListeners.clear();
    }

    public final void notifyTyrePressureData(TyrePressure.Data d) {
        Log.v("TyrePressureHelper", "notifyTyrePressureData", d);
        Iterator iterator = this.mListeners.iterator();

        while(iterator.hasNext()) {
            TyrePressure.Listener listener = (TyrePressure.Listener)iterator.next();
            listener.tyrePressureData(d);
        }

    }
}
