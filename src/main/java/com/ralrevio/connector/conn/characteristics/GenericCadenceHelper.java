/*
 * Reads instantaneous cadence, a movement count and elapsed workout time from gym-equipment
 * measurement packets (type 173). It turns the two counters into running totals that survive
 * counter resets and posts a snapshot to listeners through mCallbackHandler. All accumulation
 * state lives in ML and is changed only under its lock, so packets handled on different threads do
 * not interleave. The movements and period in each snapshot are totals since this helper was
 * created, not the device's raw counter values.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.capabilities.GenericCadence;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericCadence.Data;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement.FEMeasurementDataType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Assembles / accumulates GenericCadenceData and sends to attached listener(s).
 */
public class GenericCadenceHelper extends CharacteristicHelper implements Capability {
    public static final Logger L = new Logger("GenericCadenceHelper");

    public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();

    /**
     * Immutable snapshot that only this helper can build, since the constructor is private. period
     * must be non-null, because toString calls asMs on it.
     */
    public static class CadenceCapabilityData implements GenericCadence.Data {
        public final long timeMs;
        public final Rate cadence;
        public final int movements;
        public final TimePeriod period;

        private CadenceCapabilityData(long timeMs, Rate cadence,
                                      int movements, TimePeriod period) {
            this.timeMs = timeMs;
            this.cadence = cadence;
            this.movements = movements;
            this.period = period;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public String toString() {
            return "CadenceGenericData [" + timeMs + " " + cadence + " " + movements + " " + period.asMs() + "]";
        }
    }

    /**
     * A negative last* value means no sample has been seen yet. The accum* totals start at 0 and
     * only ever grow.
     */
    public static class MustLock {
        public GenericCadence.Data data;

        private MustLock() {
            lastMovements = -1;
            accumMovements = 0;
            lastTimeMs = -1;
            accumTimeMs = 0;
        }

        public double lastMovements;
        public double accumMovements;
        public long lastTimeMs;
        public long accumTimeMs;
    }

    public final MustLock ML = new MustLock();

    public GenericCadenceHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getPacketType()) {
            case 173:
                process_GCMeasurementPacket((GCMeasurementPacket) packet);
                break;
        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    /**
     * Posting means listeners run later on the handler's thread, after the ML lock has been
     * released. If no listener is registered at call time, nothing is posted. If listeners exist,
     * the set is read only inside run, so a listener added before the runnable executes also
     * receives this sample.
     */
    public final void notifyCadenceData(final GenericCadence.Data data) {
        L.v("notifyCadenceData", data);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                Iterator listeners = mListeners.iterator();
                while (listeners.hasNext()) {
                    ((GenericCadence.Listener) listeners.next()).onCadenceData(data);
                }
            }
        });
    }

    // Process from a 173 packet
    public final void process_GCMeasurementPacket(GCMeasurementPacket packet) {
        final Rate cadence =
                (Rate) packet.getValue(FEMeasurement.FEMeasurementDataType.CADENCE);
        final Integer movements =
                (Integer) packet.getValue(FEMeasurement.FEMeasurementDataType.MOVEMENTS);
        final TimePeriod elapsedTime =
                (TimePeriod) packet.getValue(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME);

        // A packet missing any of the three values is dropped whole, and the accumulators are left
        // untouched.
        if (cadence == null || movements == null || elapsedTime == null) {
            L.e("process_GCMeasurementPacket insufficient data", cadence, movements, elapsedTime);
            return;
        }


        synchronized (ML) {

            // The count is treated as a counter that may restart. For example, counts of 10, 15, 2
            // and 4 give accum 0, 5, 5 and 7. The first sample and the drop to 2 only re-base
            // lastMovements, so movements made before the first post-reset reading are not
            // counted.
            if (ML.lastMovements < 0 || movements < ML.lastMovements) {
                // Reset or first time
                ML.lastMovements = movements;
            } else {
                ML.accumMovements += movements - ML.lastMovements;
                ML.lastMovements = movements;
            }

            long tMs = elapsedTime.asMs();


            // Elapsed time follows the same reset rule. For example, 30000 ms then 31000 ms adds
            // 1000 ms, while a fall to 500 ms only re-bases lastTimeMs.
            if (ML.lastTimeMs < 0 || tMs < ML.lastTimeMs) {
                // Reset or first time
                ML.lastTimeMs = tMs;
            } else {
                ML.accumTimeMs += tMs - ML.lastTimeMs;
                ML.lastTimeMs = tMs;
            }

            registerCapability(CapabilityType.GenericCadence);

            // accumMovements only ever gains differences of whole counts, so the int cast loses
            // nothing until the total passes the int range.
            ML.data = new CadenceCapabilityData(packet.getTimeMs(), cadence, (int) ML.accumMovements,
                    TimePeriod.fromMs(ML.accumTimeMs));

            notifyCadenceData(ML.data);
        }
    }
}
