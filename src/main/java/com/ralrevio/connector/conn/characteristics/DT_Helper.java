/*
 * Turns tap counters from TXMAC and MAM packets into DeviceTap events with a running total.
 * processPacket picks the counter by packet type and passes it, tagged as a DOUBLE tap, to
 * processPacketData. Under the ML lock, processPacketData keeps one accumulator, masked with 0xFF,
 * per tap type. The first counter seen for a type only seeds its accumulator and registers the
 * DeviceTap capability. Later counters that the accumulator accepts produce a DeviceTapData
 * snapshot that is stored and posted to listeners on the callback handler.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.DeviceTap;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Processes TXMAC and MAM packets and extracts DeviceTap data.
 */
public class DT_Helper extends CharacteristicHelper
        implements Capability {

    public final static Logger L = new Logger("DT_Helper");

    public final CopyOnWriteArraySet<DeviceTap.Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Snapshot of one tap event: its type and the running total of taps counted since that type's
     * first counter.
     */
    public static class DeviceTapData extends CapabilityData implements DeviceTap.Data {

        public final DeviceTap.TapType tapType;

        public final long accumulatedTaps;

        public DeviceTapData(long timeMs, DeviceTap.TapType tapType, long accumulatedTaps) {
            super(timeMs);
            this.tapType = tapType;
            this.accumulatedTaps = accumulatedTaps;
        }

        @Override
        public String toString() {
            return "DeviceTapData [tapType=" + tapType + ", accumulatedTaps=" + accumulatedTaps + "]";
        }

    }

    public final MustLock ML = new MustLock();

    /**
     * datas holds the latest snapshot per tap type, and tapCounters the accumulator per type. Both
     * are plain HashMaps and are touched only inside synchronized (ML).
     */
    public static class MustLock {
        public final Map<DeviceTap.TapType, DeviceTap.Data> datas = new HashMap<>();
        public final Map<DeviceTap.TapType, CodedValueAccumulator> tapCounters = new HashMap<>();

        private MustLock() {
        }
    }

    //
    // NOTIFICATIONS
    //

    public final void notifyDeviceTapData(final DeviceTap.Data data) {
        L.v("notifyDeviceTapData", data);
        if (mListeners.isEmpty()) return;
        // Posting runs listener code on the callback handler, off the packet thread and outside
        // ML.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceTap.Listener l : mListeners)
                    l.onDeviceTapData(data);
            }
        });
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getPacketType()) {

            // Both packet types report their counter as a DOUBLE tap, so they share one
            // accumulator.
            case 102:
                TXMAC_Packet txmacPacket = (TXMAC_Packet) packet;
                if (txmacPacket.hasTapCount()) {
                    processPacketData(DeviceTap.TapType.DOUBLE, txmacPacket.getTapCount(), txmacPacket.getTimeMs());
                }
                break;
            case 103:
                MAM_Packet mamPacket = (MAM_Packet) packet;
                if (mamPacket.hasTapDetectEventCounter()) {
                    processPacketData(DeviceTap.TapType.DOUBLE, mamPacket.getTapDetectEventCounter(), mamPacket.getTimeMs());
                }
                break;
        }
    }

    public final void processPacketData(DeviceTap.TapType tapType, long tapCount, long timeMs) {
        synchronized (ML) {
            CodedValueAccumulator accumulator = ML.tapCounters.get(tapType);
            if (accumulator == null) {
                // The first counter is only a baseline, so no event is emitted for taps counted
                // before it.
                accumulator = new CodedValueAccumulator(tapCount, timeMs, 0xFF);
                ML.tapCounters.put(tapType, accumulator);
                registerCapability(CapabilityType.DeviceTap);
            } else if (accumulator.registerValue(tapCount, timeMs)) {
                DeviceTapData data = new DeviceTapData(timeMs, tapType, accumulator.getAccumulatedValue());
                ML.datas.put(tapType, data);
                notifyDeviceTapData(data);
            }
        }
    }

    //
    // CLEAR
    //

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    //
    // CTOR
    //

    public DT_Helper(Observer observer) {
        super(observer);
    }
}
