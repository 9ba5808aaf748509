/*
 * Turns heart-rate readings from HRM packets and GC Measurement packets into Heartrate data with
 * current, average and accumulated-beat values. processPacket takes a beats-per-minute value from
 * either packet kind and passes it to processHeartrateBpm. That method drops out-of-range
 * readings, feeds an Integrator kept in ML, stores the resulting HeartrateData as the latest
 * sample and notifies listeners. getHeartrateData returns that latest sample under the same lock,
 * or null before any valid reading.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement.FEMeasurementDataType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;
import com.ralrevio.connector.packets.hrm.HRM_Packet;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Takes heartrate data from HRM_Packet or GCMeasurementPacket
 * and sends it to the registered Heartrate listeners.
 */
public class HRM_Helper extends CharacteristicHelper implements Heartrate {

    public final static Logger L = new Logger("HRM_Helper");

    /**
     * State guarded by the ML monitor; heartrateBpm stays null until the first in-range reading
     * arrives.
     */
    public static class MustLock {
        public Integrator heartrateBpm;
        public Heartrate.Data data;

        private MustLock() {}
    }

    public final MustLock ML = new MustLock();

    public final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    public HRM_Helper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public Heartrate.Data getHeartrateData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        final long timeMs = packet.getTimeMs();
        final int packetType = packet.getPacketType();
        final Integer heartrateBpm;
        switch (packetType) {
            case 39:
                heartrateBpm = ((HRM_Packet) packet).getHeartrate();
                processHeartrateBpm(timeMs, heartrateBpm);
                break;
            case 173:
                heartrateBpm = (Integer) ((GCMeasurementPacket) packet).getValue(FEMeasurementDataType.HEARTRATE_BPM);
                // A GC packet may carry no heart rate; such packets are skipped without touching
                // the state.
                if (heartrateBpm != null) {
                    processHeartrateBpm(timeMs, heartrateBpm);
                }
                break;
        }
    }

    /**
     * Returns early when there are no listeners. Otherwise it posts one task to mCallbackHandler,
     * and the listeners are called from that task rather than inside this method.
     */
    public final void notifyHeartrateData(final Heartrate.Data data) {
        L.v("notifyHeartrateData", data);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Heartrate.Listener listener : mListeners) {
                    listener.onHeartrateData(data);
                }
            }
        });
    }

    public final void processHeartrateBpm(long timeMs, int heartrateBpm) {
        // Only readings from 1 to 229 bpm are kept. Zero, negative and 230-or-more readings are
        // logged and dropped without updating the average.
        if (heartrateBpm <= 0 || heartrateBpm >= 230) {
            L.d("processHeartrateBpm ignoring heartrate", heartrateBpm);
            return;
        }
        synchronized (ML) {
            // The first valid reading creates the Integrator with that reading as its start point
            // and registers the Heartrate capability once. Later readings are integrated against
            // the previous one.
            if (ML.heartrateBpm == null) {
                ML.heartrateBpm = new Integrator(Integrator.RateType.PER_MINUTE,
                        heartrateBpm, timeMs);
                registerCapability(Capability.CapabilityType.Heartrate);
            } else {
                ML.heartrateBpm.registerRate(heartrateBpm, timeMs);
            }
            // The average is truncated to an int, so an Integrator average of 89.8 bpm is reported
            // as 89.
            int avgHeartrateBpm = (int) ML.heartrateBpm.getAvgRate();
            double accumulatedBeats = ML.heartrateBpm.getAccumulatedEvents();
            long accumulationTimeMs = ML.heartrateBpm.getAccumulationTimeMs();

            ML.data = new HeartrateData(timeMs, heartrateBpm, avgHeartrateBpm,
                    accumulatedBeats, accumulationTimeMs);

            notifyHeartrateData(ML.data);
        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    /**
     * Immutable heart-rate sample; the getters turn the stored bpm values into per-minute Rate
     * objects.
     */
    public static class HeartrateData extends CapabilityData implements Heartrate.Data {

        public final int heartrateBpm;
        public final int avgHeartrateBpm;
        public final double accumBeats;
        public final long accumPeriodMs;

        public HeartrateData(long timeMs, int heartrateBpm, int avgHeartrateBpm,
                             double accumBeats, long accumPeriodMs) {
            super(timeMs);
            this.heartrateBpm = heartrateBpm;
            this.avgHeartrateBpm = avgHeartrateBpm;
            this.accumBeats = accumBeats;
            this.accumPeriodMs = accumPeriodMs;
        }

        @Override
        public Rate getAvgHeartrate() {
            return Rate.fromEventsPerMinute(avgHeartrateBpm);
        }

        @Override
        public Rate getHeartrate() {
            return Rate.fromEventsPerMinute(heartrateBpm);
        }

        @Override
        public String toString() {
            return "Heartrate.Data [bpm=" + heartrateBpm + " avg=" + avgHeartrateBpm + " accumBeats=" + accumBeats + " accumPeriodMs=" + accumPeriodMs + " " + getTimeMs() + "]";
        }
    }
}
