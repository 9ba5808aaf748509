/*
 * Takes the grade angle from type-173 measurement packets, stores it as the latest GenericGrade
 * snapshot and posts it to listeners through mCallbackHandler. Unlike the cadence and power
 * helpers, it keeps no accumulated state. Each packet that carries a grade replaces the previous
 * snapshot, and packets without one are skipped silently.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.capabilities.GenericGrade;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericGrade.Data;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement.FEMeasurementDataType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Assembles GenericGrade data and sends to attached listener(s).
 */
public class GenericGradeHelper extends CharacteristicHelper implements Capability {

    public static final Logger L = new Logger("GenericGradeHelper");

    public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();

    public static class MustLock {
        public GenericGrade.Data data;

        private MustLock() {}
    }

    public final MustLock ML = new MustLock();

    public GenericGradeHelper(Observer observer) {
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
     * Listeners run later on the handler's thread, not under ML. When the set is empty at call
     * time, nothing is posted.
     */
    public final void notifyGradeData(final GenericGrade.Data data) {
        L.v("notifyGradeData", data);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                Iterator listeners = mListeners.iterator();
                while (listeners.hasNext()) {
                    ((GenericGrade.Listener) listeners.next()).onGradeData(data);
                }
            }
        });
    }

    // Process from a 173 packet
    private void process_GCMeasurementPacket(GCMeasurementPacket packet) {
        final Angle grade =
                (Angle) packet.getValue(FEMeasurement.FEMeasurementDataType.GRADE);
        // Without a grade the method returns before registerCapability, so the capability is
        // registered only once a grade has actually been seen.
        if (grade == null) return;

        synchronized (ML) {
            // Registration is repeated for every packet that carries a grade.
            registerCapability(CapabilityType.GenericGrade);
            ML.data =
                    new GradeCapabilityData(packet.getTimeMs(), grade);
            notifyGradeData(ML.data);
        }
    }

    /**
     * Immutable snapshot with a private constructor, so only this helper creates instances.
     */
    public static class GradeCapabilityData implements GenericGrade.Data {

        public final long timeMs;
        public final Angle grade;

        private GradeCapabilityData(long timeMs, Angle grade) {
            this.timeMs = timeMs;
            this.grade = grade;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public String toString() {
            return "GradeGenericData [" + this.getTimeMs() + " " + grade + "]";
        }
    }
}
