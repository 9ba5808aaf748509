/*
 * Turns fitness-equipment FE General Data packets and GC Measurement packets into speed,
 * accumulated distance and time-period samples for GenericSpeed listeners. processPacket routes
 * each packet by its type code to one of two handlers. Each handler updates the running totals in
 * ML under its lock, builds an immutable SpeedCapabilityData and keeps it as the latest sample.
 * After the lock is released, it registers the GenericSpeed capability and notifies listeners.
 * Both handlers share lastDistanceM and accumDistM, so packets of both kinds feed one distance
 * total.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericSpeed;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement.FEMeasurementDataType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fec.FECGeneralDataPacket;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;
import com.ralrevio.connector.util.CodedTimeAccumulator;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Derives GenericSpeed data from FE General or GC Measurement Data Packet
 */
public class GenericSpeedHelper extends CharacteristicHelper implements Capability {

    public final static Logger L = new Logger("GenericSpeedHelper");

    /**
     * Running state of both packet handlers, read and written only while the ML instance is held
     * as the monitor. lastDistanceM and lastElapsedMs start at -1, meaning no earlier sample, so
     * the first packet only sets the baseline and adds nothing.
     */
    public static class MustLock {
        public double lastDistanceM = -1;
        public double accumDistM = 0;
        public long lastElapsedMs = -1;
        public long accumTimeMs = 0;
        public GenericSpeed.Data data;
        public CodedTimeAccumulator codedTimeAccumulator;

        private MustLock() {}
    }

    public final MustLock ML = new MustLock();

    /**
     * A copy-on-write set, so notification iterates a snapshot and listeners can be added or
     * removed while it runs.
     */
    public final CopyOnWriteArraySet<GenericSpeed.Listener> mListeners = new CopyOnWriteArraySet<>();

    public GenericSpeedHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void processPacket(Packet packet) {
        final int packetType = packet.getPacketType();
        switch (packetType) {
            case 235:
                processFECGeneralDataPacket((FECGeneralDataPacket) packet);
                break;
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
     * Calls each listener directly on the thread that handled the packet.
     */
    public final void notifySpeedData(final GenericSpeed.Data data) {
        L.v("notifySpeedData", data);

        for (GenericSpeed.Listener listener : mListeners) {
            listener.onSpeedData(data);
        }
    }

    public final void processFECGeneralDataPacket(FECGeneralDataPacket packet) {
        final long timeMs = packet.getTimeMs();
        final int cumulativeDistanceM = packet.getDistanceM();
        final Double instantaneousSpeedMps = packet.getSpeedMps();
        final Speed speed;
        final Distance distance;
        final TimePeriod period;

        final GenericSpeed.Data data;
        synchronized (ML) {
            // The accumulator is created on the first FE packet and then kept for the helper's
            // lifetime.
            if (ML.codedTimeAccumulator == null) {
                ML.codedTimeAccumulator = new CodedTimeAccumulator(64000, 4, "GenericSpeedHelper");
            }
            // Feeds the packet's coded elapsed time together with the packet timestamp. The
            // accumulated device time becomes the sample's period, and the per-packet delta is
            // used for the fallback speed below.
            ML.codedTimeAccumulator.add(packet.getElapsedTime1_4Sec(), timeMs);
            final long deltaTimeMs = ML.codedTimeAccumulator.getAccumDeviceTimeMs();

            double deltaDistM = 0;

            if (ML.lastDistanceM >= 0) {
                deltaDistM = cumulativeDistanceM - ML.lastDistanceM;
                // The packet distance is treated as a counter that wraps at 256: last 250 and now
                // 4 gives -246, and adding 256 gives 10 metres. A delta still negative after that
                // is logged and counted as zero.
                if (deltaDistM < 0) {
                    deltaDistM += 256;
                    if (deltaDistM < 0){
                        L.e("processFECGeneralDataPacket expected deltaDistM after rollover", deltaDistM);
                        deltaDistM = 0;
                    }
                }
                ML.accumDistM += deltaDistM;
            }
            ML.lastDistanceM = cumulativeDistanceM;

            double averageSpeedMps = 0;
            // Without an instantaneous speed, speed is distance over device time since the
            // previous packet: 10 m over 2000 ms gives 10 * 1000 / 2000 = 5 m/s. With no positive
            // time delta it stays 0.
            if (instantaneousSpeedMps == null) {
                long deltaDeviceTimeMs = ML.codedTimeAccumulator.getDeltaDeviceTimeMs();
                if (deltaDeviceTimeMs > 0) {
                    averageSpeedMps = deltaDistM * 1000 / deltaDeviceTimeMs;
                }
            }
            speed = Speed.fromMps(instantaneousSpeedMps != null ? instantaneousSpeedMps : averageSpeedMps);
            distance = Distance.fromM(ML.accumDistM);
            period = TimePeriod.fromMs(deltaTimeMs);

            data = new SpeedCapabilityData(timeMs, speed, distance, period);
            ML.data = data;
        }

        // Registration and notification run outside the lock, so listener code never runs while ML
        // is held.
        registerCapability(Capability.CapabilityType.GenericSpeed);

        notifySpeedData(data);
    }

    private void processGCMeasurementPacket(GCMeasurementPacket packet) {
        final Speed speed = (Speed) packet.getValue(FEMeasurementDataType.SPEED);
        final Distance cumulativeDistance = (Distance) packet.getValue(FEMeasurementDataType.HORIZONTAL_DISTANCE);
        final TimePeriod cumulativeTime = (TimePeriod) packet.getValue(FEMeasurementDataType.ELAPSED_WORKOUT_TIME);
        // All three values are required; a packet missing any of them is logged and dropped
        // without touching the totals.
        if ((speed == null) || (cumulativeDistance == null) || (cumulativeTime == null)) {
            L.e("processGCMeasurementPacket insufficient data", speed, cumulativeDistance, cumulativeTime);
            return;
        }

        final long timeMs = packet.getTimeMs();
        final double cumulativeMetres = cumulativeDistance.asM();
        final long cumulativeElapsedMs = cumulativeTime.asMs();

        final GenericSpeed.Data data;
        synchronized (ML) {
            // Only non-decreasing cumulative values are added. A drop from 100 m to 40 m adds
            // nothing but makes 40 the new baseline, so later growth counts from there. Elapsed
            // time follows the same rule.
            if (ML.lastDistanceM >= 0 && cumulativeMetres >= ML.lastDistanceM) {
                ML.accumDistM += (cumulativeMetres - ML.lastDistanceM);
            }
            ML.lastDistanceM = cumulativeMetres;

            if (ML.lastElapsedMs >= 0 && cumulativeElapsedMs >= ML.lastElapsedMs) {
                ML.accumTimeMs += (cumulativeElapsedMs - ML.lastElapsedMs);
            }
            ML.lastElapsedMs = cumulativeElapsedMs;

            data = new SpeedCapabilityData(timeMs, speed, Distance.fromM(ML.accumDistM), TimePeriod.fromMs(ML.accumTimeMs));
            ML.data = data;
        }

        registerCapability(Capability.CapabilityType.GenericSpeed);

        notifySpeedData(data);
    }

    /**
     * Immutable snapshot of one speed sample; its constructor is private, so only this helper
     * creates it.
     */
    public static class SpeedCapabilityData implements GenericSpeed.Data {

        public final Speed speed;

        public final Distance distance;

        public final TimePeriod period;

        public final long timeMs;

        private SpeedCapabilityData(long timeMs, Speed speed, Distance distance, TimePeriod period) {
            this.timeMs = timeMs;
            this.speed = speed;
            this.distance = distance;
            this.period = period;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public String toString() {
            return "SpeedCapabilityData [" + timeMs + " " + speed + " " + distance + " " + period.asMs() + "]";
        }
    }
}
