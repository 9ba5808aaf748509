/*
 * Turns running speed-and-cadence packets into per-metric snapshots and delivers them to
 * listeners. processPacket routes matching packets to process_RSCM_Packet, which holds the ML lock
 * while it feeds each field present into an Integrator or CodedValueAccumulator. Each of these is
 * created on first sight, and for the four accumulated metrics the matching capability is
 * registered at that point. For each field it then builds a snapshot with final fields, stores it
 * in ML and passes it to a notify method. Each notify method posts a Runnable to mCallbackHandler
 * that walks the matching copy-on-write listener set. The two getters read the latest snapshots
 * under the same lock.
 */
package com.ralrevio.connector.conn.characteristics;


import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.RunDistance;
import com.ralrevio.connector.capabilities.RunSpeed;
import com.ralrevio.connector.capabilities.RunStepRate;
import com.ralrevio.connector.capabilities.RunSteps;
import com.ralrevio.connector.capabilities.RunStride;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * RunSpeed and RunStepRate data can be read through getters. Stride, distance and steps reach
 * callers only through their listener sets or the public ML fields.
 */
public class RSCM_Helper extends CharacteristicHelper implements Capability, RunSpeed, RunStepRate {

    public static final Logger L = new Logger("RSCM_Helper");

    /**
     * Lock object and holder of all mutable per-metric state. Every read or write of its fields in
     * this class happens inside synchronized (ML), so outside code touching these public fields
     * must take the same lock.
     */
    public final MustLock ML = new MustLock();

    /**
     * The private constructor means only this helper can create it, so the single ML instance is
     * the only lock guarding this state.
     */
    public class MustLock {

        /**
         * Null until the first packet with a speed. Its accumulated total is read below as metres
         * and its rates as metres per second.
         */
        public Integrator runSpeedIntegrator; // Run speed

        /**
         * Holds total distance in the packet's units of a tenth of a metre; the value is divided
         * by 10 only when published.
         */
        public CodedValueAccumulator runDistance_1_10m; // Run distance
        /**
         * Null until the first packet with a step count. Its accumulated value is published
         * unscaled, as a whole number of steps.
         */
        public CodedValueAccumulator runStepsCount; // Run steps

        /**
         * Per-minute integrator of cadence. Its accumulated events are published as a fractional
         * step total.
         */
        public Integrator runStepRateRpm; // Cadence

        /**
         * Latest snapshot per metric, null until the first packet carrying that field. Each packet
         * replaces the object instead of changing it, so a reference handed out stays consistent.
         */
        public RunSpeed.Data runSpeedData;
        public RunStepRate.Data runStepRateData;
        public RunStride.Data runStrideData;
        public RunDistance.Data runDistanceData;
        public RunSteps.Data runStepsData;

        private MustLock() {
        }
    }

    /**
     * Raw sets: each must hold only the matching Listener type, because dispatch casts every
     * element. Copy-on-write lets listeners be added or removed while a dispatch iterates.
     */
    public final Set mRunDistanceListeners = new CopyOnWriteArraySet<>();
    public final Set mRunSpeedListeners = new CopyOnWriteArraySet<>();
    public final Set mRunStepRateListeners = new CopyOnWriteArraySet<>();
    public final Set mRunStepsListeners = new CopyOnWriteArraySet<>();
    public final Set mRunStrideListeners = new CopyOnWriteArraySet<>();

    public RSCM_Helper(@NonNull CharacteristicHelper.Observer observer) {
        super(observer);
    }

    /** RunSpeed */
    @Override // RunSpeed
    @Nullable
    public RunSpeed.Data getRunSpeedData() {
        // Returns null until a packet with a speed has been processed.
        synchronized (ML) {
            return ML.runSpeedData;
        }
    }

    /** RunStepRate */
    @Override // RunStepRate
    @Nullable
    public RunStepRate.Data getRunStepRateData() {
        // Returns null until a packet with a cadence has been processed.
        synchronized (ML) {
            return ML.runStepRateData;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Only type 95 is handled and other packets are dropped silently; the cast on the next
        // line depends on this check.
        if (packet.isType(95)) {
            process_RSCM_Packet((RSCM_Packet) packet);
        }
    }

    public final void notifyRunDistanceData(@NonNull final RunDistance.Data data) {
        L.v("notifyRunDistanceData", data);

        // No Runnable is posted when nobody listens, but the log line above still records every
        // value.
        if (mRunDistanceListeners.isEmpty())
            return;

        // The set is read when the Runnable runs, not now, so listeners added or removed before it
        // runs are included or skipped accordingly.
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (final Object listener : mRunDistanceListeners) {
                    ((RunDistance.Listener) listener).onRunDistanceData(data);
                }
            }
        });
    }

    public final void notifyRunSpeedData(@NonNull final RunSpeed.Data data) {
        L.v("notifyRunSpeedData", data);

        if (mRunSpeedListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (final Object listener : mRunSpeedListeners) {
                    ((RunSpeed.Listener) listener).onRunSpeedData(data);
                }
            }
        });
    }

    public final void notifyRunStepRateData(@NonNull final RunStepRate.Data data) {
        L.v("notifyRunStepRateData", data);

        if (mRunStepRateListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (final Object listener : mRunStepRateListeners) {
                    ((RunStepRate.Listener) listener).onRunStepRateData(data);
                }
            }
        });
    }

    public final void notifyRunStepsData(@NonNull final RunSteps.Data data) {
        L.v("notifyRunStepsData", data);

        if (mRunStepsListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (final Object listener : mRunStepsListeners) {
                    ((RunSteps.Listener) listener).onRunStepsData(data);
                }
            }
        });
    }

    public final void notifyRunStrideData(@NonNull final RunStride.Data data) {
        L.v("notifyRunStrideData", data);

        if (mRunStrideListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (final Object listener : mRunStrideListeners) {
                    ((RunStride.Listener) listener).onRunStrideData(data);
                }
            }
        });
    }

    public final void process_RSCM_Packet(@NonNull RSCM_Packet packet) {
        // Holding ML across the whole packet keeps getters from seeing a mix of snapshots from two
        // different packets.
        synchronized (ML) {
            // One packet timestamp stamps every snapshot and drives both integrators and both
            // accumulators.
            final long timeMs = packet.getTimeMs();

            if (packet.hasCadence()) {
                final int instantaneousCadenceRpm = packet.getInstantaneousCadenceRpm();

                // The first cadence value seeds the integrator and registers the capability;
                // because the integrator is never reset here, registration happens once. Later
                // values extend the same integrator.
                if (ML.runStepRateRpm == null) {
                    ML.runStepRateRpm = new Integrator(Integrator.RateType.PER_MINUTE, instantaneousCadenceRpm, timeMs);
                    registerCapability(CapabilityType.RunStepRate);
                } else {
                    ML.runStepRateRpm.registerRate(instantaneousCadenceRpm, timeMs);
                }

                // Snapshot values come from the integrator after this packet's rate was added, so
                // the average and total already include it.
                final Rate instantaneousRate = Rate.fromEventsPerMinute(ML.runStepRateRpm.getLastRate());
                final Rate avgRate = Rate.fromEventsPerMinute(ML.runStepRateRpm.getAvgRate());
                final double accmulatedSteps = ML.runStepRateRpm.getAccumulatedEvents();
                final TimePeriod accumPeriod = TimePeriod.fromMilliseconds(ML.runStepRateRpm.getAccumulationTimeMs());

                // The stored snapshot and the one sent to listeners are the same object.
                ML.runStepRateData = new RunStepRateData(timeMs, instantaneousRate, avgRate, accmulatedSteps, accumPeriod);
                notifyRunStepRateData(ML.runStepRateData);
            }

            if (packet.hasSpeed()) {
                final double speedMps = packet.getSpeedMps();

                // Same seed-or-extend pattern as cadence, but per second, so the accumulated total
                // reads as metres.
                if (ML.runSpeedIntegrator == null) {
                    ML.runSpeedIntegrator = new Integrator(Integrator.RateType.PER_SECOND, speedMps, timeMs);
                    registerCapability(CapabilityType.RunSpeed);
                } else {
                    ML.runSpeedIntegrator.registerRate(speedMps, timeMs);
                }

                final Speed instantaneousSpeed = Speed.fromMetersPerSecond(ML.runSpeedIntegrator.getLastRate());
                final Speed avgSpeed = Speed.fromMetersPerSecond(ML.runSpeedIntegrator.getAvgRate());
                final Distance accmulatedDistance = Distance.fromMeters(ML.runSpeedIntegrator.getAccumulatedEvents());
                final TimePeriod accumPeriod = TimePeriod.fromMilliseconds(ML.runSpeedIntegrator.getAccumulationTimeMs());

                ML.runSpeedData = new RunSpeedData(timeMs, instantaneousSpeed, avgSpeed, accmulatedDistance, accumPeriod);
                notifyRunSpeedData(ML.runSpeedData);
            }

            // Stride has no accumulator: the packet value is published as-is, and
            // registerCapability is called for every stride packet, after the notify rather than
            // before.
            if (packet.hasStrideLength()) {
                final Distance strideLength = Distance.fromMeters(packet.getInstantaneousStrideLengthMeters());

                ML.runStrideData = new RunStrideData(timeMs, strideLength);
                notifyRunStrideData(ML.runStrideData);
                registerCapability(CapabilityType.RunStride);
            }

            if (packet.hasTotalDistance()) {
                final long totalDistance_1_10m = packet.getTotalDistance_1_10m();

                if (ML.runDistance_1_10m == null) {
                    // The first distance seeds the accumulator. The third argument, 0xFFFFFFFFL,
                    // is also used for the step accumulator.
                    ML.runDistance_1_10m = new CodedValueAccumulator(totalDistance_1_10m, timeMs, 0xFFFFFFFFL);
                    registerCapability(CapabilityType.RunDistance);
                } else {
                    ML.runDistance_1_10m.registerValue(totalDistance_1_10m, timeMs);
                }

                // The 10d divisor forces floating-point division so tenths survive, so an
                // accumulated value of 12345 becomes 1234.5 m; integer division would give 1234.
                Distance accDistance = Distance.fromMeters(ML.runDistance_1_10m.getAccumulatedValue() / 10d);
                TimePeriod accPeriod = TimePeriod.fromMilliseconds(ML.runDistance_1_10m.getAccumulationPeriodMs());

                ML.runDistanceData = new RunDistanceData(timeMs, accDistance, accPeriod);
                notifyRunDistanceData(ML.runDistanceData);
            }

            if (packet.hasAccumulatedSteps()) {
                final long accumulatedSteps = packet.getAccumulatedSteps();

                if (ML.runStepsCount == null) {
                    // Seeded like the distance accumulator, with the same third argument, and it
                    // registers RunSteps once.
                    ML.runStepsCount = new CodedValueAccumulator(accumulatedSteps, timeMs, 0xFFFFFFFFL);
                    registerCapability(CapabilityType.RunSteps);
                } else {
                    ML.runStepsCount.registerValue(accumulatedSteps, timeMs);
                }

                // Published unscaled: the accumulator value is already a step count.
                long accSteps = ML.runStepsCount.getAccumulatedValue();
                TimePeriod accPeriod = TimePeriod.fromMilliseconds(ML.runStepsCount.getAccumulationPeriodMs());

                ML.runStepsData = new RunStepsData(timeMs, accSteps, accPeriod);
                notifyRunStepsData(ML.runStepsData);
            }
        }
    }

    @Override
    public void clearListeners() {
        // Runnables already posted read the live sets, so one that has not started when the sets
        // are cleared finds them empty, while one already iterating finishes over its own
        // snapshot.
        mRunDistanceListeners.clear();
        mRunSpeedListeners.clear();
        mRunStepRateListeners.clear();
        mRunStepsListeners.clear();
        mRunStrideListeners.clear();
    }

    /**
     * Only getSpeed is exposed through RunSpeed.Data; the average, accumulated distance and period
     * are reachable only as public fields.
     */
    public static class RunSpeedData extends CapabilityData implements RunSpeed.Data {

        public final Speed speed;
        public final Speed avgSpeed;
        public final Distance accumulatedDistance;
        public final TimePeriod accumulationPeriod;

        public RunSpeedData(long timeMs, @NonNull Speed speed, @NonNull Speed avgSpeed, @NonNull Distance accumulatedDistance,
                @NonNull TimePeriod accumulationPeriod) {
            super(timeMs);

            this.speed = speed;
            this.avgSpeed = avgSpeed;
            this.accumulatedDistance = accumulatedDistance;
            this.accumulationPeriod = accumulationPeriod;
        }

        @Override // RunSpeed.Data
        @NonNull
        public Speed getSpeed() {
            return speed;
        }

        @Override
        public String toString() {
            // The period is printed in milliseconds, and the trailing number is the snapshot's
            // timestamp.
            return "Data [speed=" + speed + " avg=" + avgSpeed + ", accumDist=" + accumulatedDistance + ", accumPeriodMs=" + accumulationPeriod.asMs() + " "
                    + super.getTimeMs() + "]";
        }
    }

    public static class RunStepRateData extends CapabilityData implements RunStepRate.Data {

        public final Rate stepRate;
        public final Rate avgStepRate;
        /**
         * A double because it comes from integrating cadence over time, so it can hold part of a
         * step.
         */
        public final double accumulatedSteps;
        public final TimePeriod accumulationPeriod;

        public RunStepRateData(long timeMs, @NonNull Rate stepRate, @NonNull Rate avgStepRate, double accumulatedSteps, @NonNull TimePeriod accumulationPeriod) {
            super(timeMs);

            this.stepRate = stepRate;
            this.avgStepRate = avgStepRate;
            this.accumulatedSteps = accumulatedSteps;
            this.accumulationPeriod = accumulationPeriod;
        }

        @Override // RunStepRate.Data
        @NonNull
        public Rate getStepRate() {
            return stepRate;
        }

        @Override
        public String toString() {
            // The fractional step total is printed through sDecimalFormat rather than by plain
            // concatenation.
            return "RunStepRate.Data [stepRate=" + stepRate + " accumSteps=" + sDecimalFormat.format(accumulatedSteps) + " accumPeriodMs=" + accumulationPeriod.asMs()
                    + " " + super.getTimeMs() + "]";
        }
    }

    public static class RunStepsData extends CapabilityData implements RunSteps.Data {

        /**
         * A whole number, taken from the step accumulator without scaling.
         */
        public final long accumulatedSteps;
        public final TimePeriod accumulationPeriod;

        public RunStepsData(long timeMs, long accumulatedSteps, @NonNull TimePeriod accumulationPeriod) {
            super(timeMs);

            this.accumulatedSteps = accumulatedSteps;
            this.accumulationPeriod = accumulationPeriod;
        }

        @Override
        public String toString() {
            return "RunStepsData [accumSteps=" + accumulatedSteps + " accumPeriodMs=" + accumulationPeriod.asMs() + " " + super.getTimeMs() + "]";
        }
    }

    public static class RunStrideData extends CapabilityData implements RunStride.Data {

        /**
         * The packet's latest stride, with no averaging or accumulation.
         */
        public final Distance strideLength;

        public RunStrideData(long timeMs, @NonNull Distance strideLength) {
            super(timeMs);

            this.strideLength = strideLength;
        }

        @Override
        public String toString() {
            return "RunStrideData [" + strideLength + " " + super.getTimeMs() + "]";
        }
    }

    public static class RunDistanceData extends CapabilityData implements RunDistance.Data {

        /**
         * Already converted from tenths of a metre to metres before it is stored.
         */
        public final Distance accumulatedDistance;
        public final TimePeriod accumulationPeriod;

        public RunDistanceData(long timeMs, @NonNull Distance accumulatedDistance, @NonNull TimePeriod accumulationPeriod) {
            super(timeMs);

            this.accumulatedDistance = accumulatedDistance;
            this.accumulationPeriod = accumulationPeriod;
        }

        @Override
        public String toString() {
            return "RunDistanceData [accumDist=" + accumulatedDistance + " accumPeriodMs=" + accumulationPeriod.asMs() + " " + super.getTimeMs() + "]";
        }
    }
}
