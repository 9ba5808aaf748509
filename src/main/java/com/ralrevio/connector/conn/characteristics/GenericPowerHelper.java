/*
 * Reads instantaneous power, cumulative energy and elapsed workout time from type-173 measurement
 * packets. It accumulates energy and time into totals that tolerate counter resets and delivers a
 * GenericPowerData snapshot to listeners. Totals are updated and the snapshot is built under the
 * ML lock. Registration and notification happen after the lock is released, and listeners are
 * called directly on the processing thread rather than posted to a handler.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.capabilities.GenericPower;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.GenericPower.Data;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement.FEMeasurementDataType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Assembles / accumulates GenericPowerData and sends to attached listener(s).
 */
public class GenericPowerHelper extends CharacteristicHelper implements Capability {

    public static final Logger L = new Logger("GenericPowerHelper");

    public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();

    /**
     * powerWatts is the packet's instantaneous value, while workJoules and periodMs are the
     * helper's accumulated totals, not raw device counters.
     */
    public static class GenericPowerData extends CapabilityData implements GenericPower.Data {
        public final double powerWatts;
        public final double workJoules;
        public final long periodMs;

        public GenericPowerData(long timeMs, double powerWatts, double accumWorkJoules,
                                long accumTimePeriod) {
            super(timeMs);
            this.powerWatts = powerWatts;
            this.workJoules = accumWorkJoules;
            this.periodMs = accumTimePeriod;
        }

        @Override
        public String toString() {
            return "PowerGenericData ["
                    + this.getTimeMs()
                    + " " + this.powerWatts + "W"
                    + " " + this.workJoules + "J"
                    + " " + this.periodMs + "]";
        }
    }

    /**
     * A negative last* value marks "no sample yet". The accumulated totals begin at 0.
     */
    public static class MustLock {
        public GenericPower.Data data;
        public double lastWorkJoules;
        public double accumWorkJoules;
        public long lastTimeMs;
        public long accumTimeMs;

        private MustLock() {
            lastWorkJoules = -1;
            accumWorkJoules = 0;
            lastTimeMs = -1;
            accumTimeMs = 0;
        }
    }

    public final MustLock ML = new MustLock();

    public GenericPowerHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getPacketType()) {
            case 173:
                processGCMeasurementPacket((GCMeasurementPacket) packet);
                break;
        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    /**
     * Has no isEmpty check, since iterating an empty set simply does nothing. Listeners run
     * synchronously on the caller's thread.
     */
    public final void notifyPowerData(GenericPower.Data data) {
        L.v("notifyPowerData", data);
        Iterator listeners = mListeners.iterator();
        while (listeners.hasNext()) {
            ((GenericPower.Listener) listeners.next()).onPowerData(data);
        }
    }

    // Process from a 173 packet
    public final void processGCMeasurementPacket(GCMeasurementPacket packet) {

        final Power power =
                (Power) packet.getValue(FEMeasurement.FEMeasurementDataType.POWER);
        final Energy energy =
                (Energy) packet.getValue(FEMeasurement.FEMeasurementDataType.ENERGY);
        final TimePeriod elapsedTime =
                (TimePeriod) packet.getValue(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME);

        // If any value is missing, the packet is ignored, and neither the totals nor the stored
        // snapshot change.
        if (power == null || energy == null || elapsedTime == null) {
            L.e("processGCMeasurementPacket insufficient data", power, energy, elapsedTime);
            return;
        }

        GenericPowerData data;

        synchronized (ML) {
            double workJoules = energy.asJoules();

            // For example, energy readings of 1000, 1500, 200 and 260 J give totals of 0, 500, 500
            // and 560. The drop to 200 is taken as a device reset and only re-bases
            // lastWorkJoules, so energy before that first post-reset reading is not counted.
            if (ML.lastWorkJoules < 0 || workJoules < ML.lastWorkJoules) {
                // Reset or first time
                ML.lastWorkJoules = workJoules;
            } else {
                ML.accumWorkJoules += workJoules - ML.lastWorkJoules;
                ML.lastWorkJoules = workJoules;
            }

            long tMs = elapsedTime.asMs();

            // Elapsed time uses the same rule: an increase is added to the total, and a decrease
            // only re-bases lastTimeMs.
            if (ML.lastTimeMs < 0 || tMs < ML.lastTimeMs) {
                // Reset or first time
                ML.lastTimeMs = tMs;
            } else {
                ML.accumTimeMs += tMs - ML.lastTimeMs;
                ML.lastTimeMs = tMs;
            }

            // The snapshot is built inside the lock, so its totals match one consistent update
            // even when packets arrive on several threads.
            data = new GenericPowerData(packet.getTimeMs(), power.asWatts(),
                    ML.accumWorkJoules, ML.accumTimeMs);
            ML.data = data;
        }

        // Done outside the ML lock, so a slow listener does not block the next packet's
        // accumulation.
        registerCapability(CapabilityType.GenericPower);
        notifyPowerData(data);
    }
}
