/*
 * Turns each cycling power measurement packet into typed readings and pushes them to registered
 * listeners: power, torque, energy, pedal balance and contribution, smoothness, torque
 * effectiveness, dead spot angles and extreme magnitudes. processPacket first lets the crank and
 * wheel revolution helper it extends handle the packet. It then takes the ML lock, gets a device
 * time from the time processor and passes it with the packet through the other processors in a
 * fixed order. Torque is worked out before power, so that a torque-derived power can fill a packet
 * that carries none, and the accumulated power then feeds the pedal processor. Each processor
 * keeps its latest data object and any accumulator between packets, posts listener callbacks
 * through mCallbackHandler, and registers its capability type once it has produced data.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.Force;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeDeadSpotAngles;
import com.ralrevio.connector.capabilities.BikeEnergy;
import com.ralrevio.connector.capabilities.BikeExtremeMagnitudes;
import com.ralrevio.connector.capabilities.BikePedalPowerBalance;
import com.ralrevio.connector.capabilities.BikePedalPowerContribution;
import com.ralrevio.connector.capabilities.BikePedalSmoothness;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.capabilities.BikeTorqueEffectiveness;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.util.CodedTimeAccumulator;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Exposes BikePower directly through addListener and getBikePowerData; the other capabilities are
 * reached through the processors held in ML.
 */
public class CPMM_Helper extends CrankWheelRevsHelper implements Capability, BikePower {
    /**
     * Used by the processors that declare no logger of their own; TimeProcessor and
     * TorqueProcessor shadow it with their own L.
     */
    public static final Logger L = new Logger("CPMM_Helper");

    /**
     * Groups all per-capability processors behind one object that also serves as their lock. Code
     * outside the processors should hold synchronized(ML) when it touches their fields, as the
     * methods of CPMM_Helper do. The private constructor means only CPMM_Helper creates the single
     * instance.
     */
    public class MustLock {
        public final PowerProcessor powerProcessor = new PowerProcessor();
        public final EnergyProcessor energyProcessor = new EnergyProcessor();
        public final DeadSpotProcessor deadSpotProcessor = new DeadSpotProcessor();
        public final MagnitudeProcessor magnitudeProcessor = new MagnitudeProcessor();
        public final TimeProcessor timeProcessor = new TimeProcessor();
        public final TorqueProcessor torqueProcessor = new TorqueProcessor();
        public final PedalProcessor pedalProcessor = new PedalProcessor();
        public final PedalSmoothnessProcessor pedalSmoothnessProcessor = new PedalSmoothnessProcessor();
        public final TorqueEffectivenessProcessor torqueEffectivenessProcessor = new TorqueEffectivenessProcessor();

        private MustLock() {}
    }

    /**
     * Single holder and lock for all processor state; being final, the monitor object is the same
     * in every synchronized block.
     */
    public final MustLock ML = new MustLock();

    /**
     * The observer is passed unchanged to CrankWheelRevsHelper.
     */
    public CPMM_Helper(Observer observer) {
        super(observer);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Capability
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void addListener(BikePower.Listener listener) {
        // Registering under ML orders it with packet processing; the set ignores a listener that
        // is already present, so adding it twice does not double its callbacks.
        synchronized (ML) {
            ML.powerProcessor.listeners.add(listener);
        }
    }

    @Override
    public BikePower.Data getBikePowerData() {
        // Returns the last BikePower data built by the power processor, or null before any CPMM
        // packet has been processed, since the field starts unset.
        synchronized (ML) {
            return ML.powerProcessor.data;
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // CharacteristicHelper
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void processPacket(Packet packet) {
        // The superclass handles the packet first, so any revolution data it records from this
        // packet is already in place when the torque processor reads getCrankRevsData or
        // getWheelRevsData below.
        super.processPacket(packet);

        // Packets of other types get only the superclass handling.
        if (packet instanceof CPMM_Packet) {
            final CPMM_Packet cpmm = (CPMM_Packet) packet;

            // One lock for the whole pass keeps the processors' views of a packet consistent with
            // each other and keeps a concurrent clearListeners or addListener from landing midway.
            synchronized (ML) {
                // Device time must come first: torque, power, pedal and energy accumulation all
                // use it as their time axis.
                final long deviceTimeMs = ML.timeProcessor.process(cpmm);

                // Holds the power in watts that the torque processor derives from torque, or 0
                // when the packet has no accumulated torque, the needed revolution data is missing
                // or the torque source is unexpected.
                final double accumulatedTorque = ML.torqueProcessor.process(cpmm, deviceTimeMs);

                if (!cpmm.hasPower()) {
                    // Fall back to the power derived from torque when the packet carries none
                    cpmm.setPower(accumulatedTorque);
                }

                // Accumulated power comes from the power processor, not the torque processor
                final double accumulatedPower = ML.powerProcessor.process(cpmm, deviceTimeMs);

                // The pedal processor receives deviceTimeMs as its accumulation period and reuses
                // the accumulated power, so it must run after the power processor.
                ML.pedalProcessor.process(cpmm, accumulatedPower, deviceTimeMs);
                ML.pedalSmoothnessProcessor.process(cpmm);
                ML.torqueEffectivenessProcessor.process(cpmm);

                // These last three read only the packet and, for energy, the device time, so their
                // order among themselves does not change their results.
                ML.deadSpotProcessor.process(cpmm);
                ML.energyProcessor.process(cpmm, deviceTimeMs);
                ML.magnitudeProcessor.process(cpmm);
            }
        }
    }

    /**
     * Clears the superclass listeners and then every listener set the processors hold; the time
     * processor has none. Data fields and accumulators are kept, so later packets continue from
     * the existing totals.
     */
    @Override
    public void clearListeners() {
        super.clearListeners();
        synchronized (ML) {
            ML.magnitudeProcessor.listeners.clear();
            ML.energyProcessor.listeners.clear();
            ML.deadSpotProcessor.listeners.clear();
            ML.powerProcessor.listeners.clear();
            ML.torqueProcessor.listeners.clear();
            ML.pedalProcessor.listenersBalance.clear();
            ML.pedalProcessor.listenersContribution.clear();
            ML.pedalSmoothnessProcessor.listeners.clear();
            ML.torqueEffectivenessProcessor.listeners.clear();
        }
    }

    /**
     * Only logs the event; no accumulator or processor state is reset here.
     */
    @Override
    public void onAutoZeroDetected() {
        L.i("onAutoZeroDetected");
    }

    /**
     * Builds extreme angle, force and torque readings; each pair is kept only when the packet
     * flags that group as present, and the others become null.
     */
    public class MagnitudeProcessor {
        /**
         * Copy-on-write set: duplicate listeners are ignored and iteration works over a snapshot.
         */
        public final Set<BikeExtremeMagnitudes.Listener> listeners = new CopyOnWriteArraySet<BikeExtremeMagnitudes.Listener>();
        public BikeExtremeMagnitudes.Data data;

        private MagnitudeProcessor() {}

        /**
         * Logs every reading but posts nothing when no listener is registered. Otherwise one
         * Runnable goes to mCallbackHandler and later calls the listeners with the final data
         * captured here, so a newer reading that replaces the field does not change what this
         * callback delivers.
         */
        public void notifyBikeExtremeMagnitudesData(final BikeExtremeMagnitudes.Data data) {
            L.v("notifyBikeExtremeMagnitudesData", data);
            if (listeners.isEmpty())
                return;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Iterating the copy-on-write set walks a snapshot, so listeners added or
                    // cleared while callbacks run do not disturb the loop.
                    for (BikeExtremeMagnitudes.Listener listener : listeners) {
                        listener.onBikeExtremeMagnitudesData(data);
                    }
                }
            });
        }

        /**
         * Synchronized on the processor as well as on ML, so a direct caller that skips the outer
         * lock is still serialized per processor.
         */
        public synchronized void process(CPMM_Packet cpmm) {
            final boolean hasAngles = cpmm.hasExtremeAngles();
            final boolean hasForceMagnitudes = cpmm.hasExtremeForceMagnitudes();
            final boolean hasTorqueMagnitudes = cpmm.hasExtremeTorqueMagnitudes();

            // A packet with none of the three groups leaves data and the capability registration
            // untouched.
            if (hasAngles || hasForceMagnitudes || hasTorqueMagnitudes) {
                // All six raw values are read whichever groups are flagged; the conditionals below
                // drop the values of absent groups.
                final int extremeAngleMaxDeg = cpmm.getExtremeAngleMaxDeg();
                final int extremeAngleMinDeg = cpmm.getExtremeAngleMinDeg();

                final int extremeForceMagnitudeMaxNewtons = cpmm.getExtremeForceMagnitudeMaxNewtons();
                final int extremeForceMagnitudeMinNewtons = cpmm.getExtremeForceMagnitudeMinNewtons();

                final double extremeTorqueMagnitudeMaxNm = cpmm.getExtremeTorqueMagnitudeMaxNm();
                final double extremeTorqueMagnitudeMinNm = cpmm.getExtremeTorqueMagnitudeMinNm();

                final Angle extremeAngleMaxDegrees = hasAngles ? Angle.fromDegrees(extremeAngleMaxDeg) : null;
                final Angle extremeAngleMinDegrees = hasAngles ? Angle.fromDegrees(extremeAngleMinDeg) : null;
                final Force extremeForceMagnitudeMaxSI = hasForceMagnitudes ? Force.fromNewtons(extremeForceMagnitudeMaxNewtons)
                        : null;
                final Force extremeForceMagnitudeMinSI = hasForceMagnitudes ? Force.fromNewtons(extremeForceMagnitudeMinNewtons)
                        : null;
                final Torque extremeTorqueMagnitudeMaxSI = hasTorqueMagnitudes ? Torque.fromNewtonMeters(extremeTorqueMagnitudeMaxNm)
                        : null;
                final Torque extremeTorqueMagnitudeMinSI = hasTorqueMagnitudes ? Torque.fromNewtonMeters(extremeTorqueMagnitudeMinNm)
                        : null;

                // The packet's own time stamp, not device time, becomes the data time.
                data = new BikeExtremeMagnitudesData(cpmm.getTimeMs(), extremeAngleMaxDegrees, extremeAngleMinDegrees,
                        extremeForceMagnitudeMaxSI, extremeForceMagnitudeMinSI, extremeTorqueMagnitudeMaxSI,
                        extremeTorqueMagnitudeMinSI);

                notifyBikeExtremeMagnitudesData(data);
                // Registration follows each successful build, so the capability is known once data
                // of this kind has been seen.
                registerCapability(CapabilityType.BikeExtremeMagnitudes);
            }
        }
    }

    /**
     * Tracks accumulated energy in kilojoules across packets, using a CodedValueAccumulator
     * created by the first packet that carries energy.
     */
    public class EnergyProcessor {
        public final Set<BikeEnergy.Listener> listeners = new CopyOnWriteArraySet<BikeEnergy.Listener>();
        public CodedValueAccumulator energyAccumulator;
        public BikeEnergy.Data data;

        private EnergyProcessor() {}

        /**
         * Same posting pattern as the magnitude processor: no work without listeners, otherwise
         * one posted Runnable delivers this snapshot.
         */
        public void notifyBikeEnergyData(final BikeEnergy.Data data) {
            L.v("notifyBikeEnergyData", data);
            if (listeners.isEmpty())
                return;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikeEnergy.Listener listener : listeners) {
                        listener.onBikeEnergyData(data);
                    }
                }
            });
        }

        /**
         * Packets without accumulated energy are ignored entirely, leaving the accumulator and the
         * last data as they were.
         */
        public synchronized void process(CPMM_Packet cpmm, long deviceTimeMs) {
            if (!cpmm.hasAccumEnergy())
                return;

            final int energyKj = cpmm.getAccumEnergyKj();

            // The first energy value seeds the accumulator together with its device time and the
            // rollover value; each later value is registered against it.
            if (energyAccumulator == null) {
                final long rolloverValue = 65535;
                energyAccumulator = new CodedValueAccumulator(energyKj, deviceTimeMs, rolloverValue);
            } else {
                energyAccumulator.registerValue(energyKj, deviceTimeMs);
            }

            // Both the total and its period come from the accumulator, so they cover the span
            // since the first energy packet rather than this packet alone.
            final Energy accumulatedEnergySI = Energy.fromKilojoules(energyAccumulator.getAccumulatedValue());
            final TimePeriod accumulatedEnergyPeriodSI = TimePeriod.fromMs(energyAccumulator.getAccumulationPeriodMs());

            data = new BikeEnergyData(cpmm.getTimeMs(), accumulatedEnergySI, accumulatedEnergyPeriodSI);

            notifyBikeEnergyData(data);
            registerCapability(CapabilityType.BikeEnergy);
        }
    }

    /**
     * Reports top and bottom dead spot angles; an angle the packet does not flag stays null in the
     * data.
     */
    public class DeadSpotProcessor {
        public final Set<BikeDeadSpotAngles.Listener> listeners = new CopyOnWriteArraySet<BikeDeadSpotAngles.Listener>();
        public BikeDeadSpotAngles.Data data;

        private DeadSpotProcessor() {}

        /**
         * Posts the snapshot to the callback handler only when at least one listener is
         * registered.
         */
        public void notifyBikeDeadSpotAnglesData(final BikeDeadSpotAngles.Data data) {
            L.v("notifyBikeDeadSpotAnglesData", data);
            if (listeners.isEmpty())
                return;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikeDeadSpotAngles.Listener listener : listeners) {
                        listener.onBikeDeadSpotAnglesData(data);
                    }
                }
            });
        }

        public synchronized void process(CPMM_Packet cpmm) {
            final boolean isTopDrsPresent = cpmm.hasDeadSpotAngleTop();
            final boolean isBottomDrsPresent = cpmm.hasDeadSpotAngleBottom();

            // Either angle alone is enough to publish; with neither, nothing changes.
            if (isTopDrsPresent || isBottomDrsPresent) {
                final int deadSpotTopDrs = cpmm.getDeadSpotAngleTopDegrees();
                final int deadSpotBottomDrs = cpmm.getDeadSpotAngleBottomDegrees();

                final Angle topDeadSpotAngleSI = isTopDrsPresent ? Angle.fromDegrees(deadSpotTopDrs) : null;
                final Angle bottomDeadSpotAngleSI = isBottomDrsPresent ? Angle.fromDegrees(deadSpotBottomDrs) : null;

                data = new BikeDeadSpotAnglesData(cpmm.getTimeMs(), topDeadSpotAngleSI, bottomDeadSpotAngleSI);

                notifyBikeDeadSpotAnglesData(data);
                registerCapability(CapabilityType.BikeDeadSpotAngles);
            }
        }
    }

    /**
     * Integrates instantaneous power over device time with a per-second Integrator, and publishes
     * both the instant and the integrated value.
     */
    public class PowerProcessor {
        public final Set<BikePower.Listener> listeners = new CopyOnWriteArraySet<BikePower.Listener>();
        public Integrator integratorWatts;
        public BikePower.Data data;

        private PowerProcessor() {}

        /**
         * Posts one Runnable per reading to the callback handler, or nothing when no listener is
         * registered.
         */
        public void notifyBikePowerData(final BikePower.Data data) {
            L.v("notifyBikePowerData", data);
            if (listeners.isEmpty())
                return;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikePower.Listener listener : listeners) {
                        listener.onBikePowerData(data);
                    }
                }
            });
        }

        /**
         * Runs for every CPMM packet with no presence check; by this point processPacket has
         * already set a torque-derived power on a packet that carried none.
         */
        public synchronized double process(CPMM_Packet cpmm, long deviceTimeMs) {
            final double powerWatts = cpmm.getPowerWatts();

            // The first packet creates the integrator, seeded with its rate and time; later
            // packets register a new rate at their device time, and the accumulated total is read
            // back after either path.
            if (integratorWatts == null) {
                integratorWatts = new Integrator(Integrator.RateType.PER_SECOND, powerWatts, deviceTimeMs);
            } else {
                integratorWatts.registerRate(powerWatts, deviceTimeMs);
            }

            final double accumulatedPowerWatts = integratorWatts.getAccumulatedEvents();

            // The fourth argument, device time, is stored as the data's accumulation period.
            data = new BikePowerData(cpmm.getTimeMs(), powerWatts, accumulatedPowerWatts, deviceTimeMs);

            notifyBikePowerData(data);
            registerCapability(CapabilityType.BikePower);

            // Returned so that processPacket can hand it to the pedal processor.
            return accumulatedPowerWatts;
        }
    }

    /**
     * Immutable snapshot of accumulated energy and the period over which it was gathered.
     */
    public static class BikeEnergyData extends CapabilityData implements BikeEnergy.Data {

        public final Energy accumulatedEnergy;

        public final TimePeriod accumulatedEnergyPeriod;

        public BikeEnergyData(long timeMs, Energy accumulatedEnergy, TimePeriod accumulatedEnergyPeriod) {
            super(timeMs);
            this.accumulatedEnergy = accumulatedEnergy;
            this.accumulatedEnergyPeriod = accumulatedEnergyPeriod;
        }

        @Override
        public String toString() {
            return "BikeEnergy.Data [accumulatedEnergy=" + accumulatedEnergy + "]";
        }
    }

    /**
     * Either angle may be null when the packet did not carry it.
     */
    public static class BikeDeadSpotAnglesData extends CapabilityData implements BikeDeadSpotAngles.Data {

        public final Angle topDeadSpotAngle;
        public final Angle bottomDeadSpotAngle;

        public BikeDeadSpotAnglesData(long timeMs, Angle topDeadSpotAngle, Angle bottomDeadSpotAngle) {
            super(timeMs);
            this.topDeadSpotAngle = topDeadSpotAngle;
            this.bottomDeadSpotAngle = bottomDeadSpotAngle;
        }

        @Override
        public String toString() {
            return "BikeDeadSpotAnglesData [topDeadSpotAngle=" + topDeadSpotAngle + ", bottomDeadSpotAngle="
                    + bottomDeadSpotAngle + "]";
        }
    }

    /**
     * Any pair may be null when the packet did not carry that group; angles, forces and torques
     * are nulled independently of each other.
     */
    public static class BikeExtremeMagnitudesData extends CapabilityData implements BikeExtremeMagnitudes.Data {

        public final Angle extremeAngleMagnitudeMax;
        public final Angle extremeAngleMagnitudeMin;
        public final Force extremeForceMagnitudeMax;
        public final Force extremeForceMagnitudeMin;
        public final Torque extremeTorqueMagnitudeMax;
        public final Torque extremeTorqueMagnitudeMin;

        public BikeExtremeMagnitudesData(long timeMs, Angle extremeAngleMagnitudeMax, Angle extremeAngleMagnitudeMin,
                Force extremeForceMagnitudeMax, Force extremeForceMagnitudeMin, Torque extremeTorqueMagnitudeMax,
                Torque extremeTorqueMagnitudeMin) {
            super(timeMs);
            this.extremeAngleMagnitudeMax = extremeAngleMagnitudeMax;
            this.extremeAngleMagnitudeMin = extremeAngleMagnitudeMin;
            this.extremeForceMagnitudeMax = extremeForceMagnitudeMax;
            this.extremeForceMagnitudeMin = extremeForceMagnitudeMin;
            this.extremeTorqueMagnitudeMax = extremeTorqueMagnitudeMax;
            this.extremeTorqueMagnitudeMin = extremeTorqueMagnitudeMin;
        }

        @Override
        public String toString() {
            return "Data [extremeAngleMagnitudeMax=" + extremeAngleMagnitudeMax + ", extremeAngleMagnitudeMin="
                    + extremeAngleMagnitudeMin + ", extremeForceMagnitudeMax=" + extremeForceMagnitudeMax
                    + ", extremeForceMagnitudeMin=" + extremeForceMagnitudeMin + ", extremeTorqueMagnitudeMax="
                    + extremeTorqueMagnitudeMax + ", extremeTorqueMagnitudeMin=" + extremeTorqueMagnitudeMin + "]";
        }
    }

    /**
     * Snapshot built by the torque processor: per-revolution torque, the power derived from it and
     * the angular speed used, plus the running torque total and its period.
     */
    public static class BikeTorqueData extends CapabilityData implements BikeTorque.Data {
        public final double powerWatts;
        public final double torqueNm;
        public final double angularSpeedRadPerSec;
        public final double accumTorqueNm;
        public final long accumPeriodMs;
        public final BikeTorque.TorqueSource torqueSource;

        public BikeTorqueData(long timeMs, double powerWatts, double torqueNm, double angularSpeedRadPerSec,
                double accumTorqueNm, long accumPeriod, BikeTorque.TorqueSource torqueSource) {
            super(timeMs);
            this.powerWatts = powerWatts;
            this.torqueNm = torqueNm;
            this.angularSpeedRadPerSec = angularSpeedRadPerSec;
            this.accumTorqueNm = accumTorqueNm;
            this.accumPeriodMs = accumPeriod;
            this.torqueSource = torqueSource;
        }

        @Override
        public String toString() {
            return "BikeTorqueData [" + powerWatts + "W " + torqueNm + "Nm " + angularSpeedRadPerSec + "rad/sec "
                    + accumTorqueNm + "Nm (accum) " + accumPeriodMs + "ms (accum) " + torqueSource + "]";
        }
    }

    /**
     * Which clock supplied device time for a packet; the time processor prefers wheel over crank
     * over system time.
     */
    public enum TimeSource {
        WHEEL,
        CRANK,
        SYSTEM
    }

    /**
     * Turns each packet into a device time in milliseconds, using one tick accumulator per
     * revolution source and otherwise falling back to system time counted from the first such
     * packet.
     */
    public class TimeProcessor {
        public final Logger L = new Logger("CPMM_Helper.TimeProcessor");
        /**
         * Source chosen for the previous packet; null until the first packet, and used only to log
         * changes.
         */
        public TimeSource timeSrc = null;
        /**
         * -1 marks that no system-time packet has been seen yet.
         */
        public long sysTime0 = -1;
        public CodedTimeAccumulator crankRevsTime;
        public CodedTimeAccumulator wheelRevsTime;

        private TimeProcessor() {}

        public synchronized long process(CPMM_Packet cpmm) {
            // This local shadows the field; the field is updated from it once the choice is made.
            TimeSource timeSrc;
            long ret;

            final long eventTimeMs = cpmm.getTimeMs();

            // Wheel ticks win whenever present, even if the packet also has crank ticks.
            if (cpmm.hasWheelRevs()) {
                // Built lazily from the rollover and tick rate of the first packet that has wheel
                // ticks; those settings are not read again from later packets.
                if (wheelRevsTime == null) {
                    final int rolloverMs = cpmm.getWheelRevsTickRolloverMs();
                    final int ticksPerSecond = cpmm.getWheelRevsTicksPerSecond();
                    wheelRevsTime = new CodedTimeAccumulator(rolloverMs, ticksPerSecond, "CPM-wheelRevs-pwr");
                }
                // Adds this packet's tick count with its arrival time, then reads back the
                // accumulated device time.
                wheelRevsTime.add(cpmm.getWheelRevsTicks(), eventTimeMs);
                ret = wheelRevsTime.getAccumDeviceTimeMs();
                timeSrc = TimeSource.WHEEL;

            } else if (cpmm.hasCrankRevs()) {
                if (crankRevsTime == null) {
                    final int rolloverMs = cpmm.getCrankRevsTickRolloverMs();
                    final int ticksPerSecond = cpmm.getCrankRevsTicksPerSecond();
                    crankRevsTime = new CodedTimeAccumulator(rolloverMs, ticksPerSecond, "CPM-crankRevs-pwr");
                }
                crankRevsTime.add(cpmm.getCrankRevsTicks(), eventTimeMs);
                ret = crankRevsTime.getAccumDeviceTimeMs();
                timeSrc = TimeSource.CRANK;

            } else {
                // Example: the first such packet at 5000 ms sets the origin and yields 0; a later
                // one at 6200 ms yields 1200.
                if (sysTime0 == -1)
                    sysTime0 = eventTimeMs;
                ret = eventTimeMs - sysTime0;
                timeSrc = TimeSource.SYSTEM;
            }

            // A change of source is logged as an error but still adopted; the wheel, crank and
            // system sources each keep separate state, so their times are not aligned with each
            // other.
            if ((this.timeSrc != null) && (this.timeSrc != timeSrc)) {
                L.e("process time source changed from", this.timeSrc, "to", timeSrc);
            } else if (this.timeSrc == null) {
                L.v("process using time source", timeSrc);
            }
            this.timeSrc = timeSrc;

            return ret;
        }
    }

    /**
     * Derives per-revolution torque by dividing the change in accumulated torque, in 1/32 Nm
     * units, by the change in crank or wheel revolutions, then derives power from that torque and
     * the matching angular speed.
     */
    public class TorqueProcessor {

        public final Logger L = new Logger("CPMM_Helper.TorqueProcessor");
        public final Set<BikeTorque.Listener> listeners = new CopyOnWriteArraySet<BikeTorque.Listener>();
        public BikeTorque.Data data;
        /**
         * Running torque total in 1/32 Nm units; divided by 32 to get Nm wherever it is read.
         */
        public CodedValueAccumulator torqueAccumulator_1_32Nm;
        /**
         * Revolution count seen on the previous torque packet, or -1 before the first, which makes
         * the first delta 0. The crank and wheel branches share it.
         */
        public long lastRevs = -1;

        private TorqueProcessor() {}

        /**
         * Same posting pattern as the other processors; listeners get the captured snapshot on the
         * callback handler.
         */
        public void notifyBikeTorqueData(final BikeTorque.Data data) {
            L.v("notifyBikeTorqueData", data);
            if (listeners.isEmpty())
                return;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikeTorque.Listener listener : listeners) {
                        listener.onBikeTorqueData(data);
                    }
                }
            });
        }

        /**
         * Returns the derived power in watts, or 0 when the packet has no accumulated torque, the
         * revolution data for its source is missing, or the source is neither crank nor wheel.
         */
        public synchronized double process(CPMM_Packet cpmm, long deviceTimeMs) {

            if (!cpmm.hasAccumTorque())
                return 0;

            final BikeTorque.TorqueSource torqueSource = cpmm.getAccumTorqueSource();
            final int accumTorque_1_32Nm = cpmm.getAccumTorque_1_32Nm();

            // The accumulator is updated before the revolution data is checked, so a packet that
            // later returns 0 still counts toward the torque total.
            if (torqueAccumulator_1_32Nm == null) {
                final long rolloverValue = 65535;
                torqueAccumulator_1_32Nm = new CodedValueAccumulator(accumTorque_1_32Nm, deviceTimeMs, rolloverValue);
            } else {
                torqueAccumulator_1_32Nm.registerValue(accumTorque_1_32Nm, deviceTimeMs);
            }

            long deltaRevs;
            double angularSpeedRadPerSec;

            // The packet's torque source picks which revolution count and speed go with the
            // torque.
            if (torqueSource.isCrank()) {
                final CrankRevs.Data crankRevs = getCrankRevsData();
                if (crankRevs == null) {
                    L.e("process torqueSource is crank, but no crank revs data found");
                    return 0;
                }
                final long revs = crankRevs.getAccumulatedCrankRevs();
                // Example: a previous count of 100 and a current one of 102 give deltaRevs 2; with
                // no earlier count the delta is 0, and the count is stored either way.
                deltaRevs = (lastRevs >= 0) ? (revs - lastRevs) : 0;
                lastRevs = revs;
                angularSpeedRadPerSec = crankRevs.getCrankSpeed().asRadPerSec();

            } else if (torqueSource.isWheel()) {
                final WheelRevs.Data wheelRevs = getWheelRevsData();
                if (wheelRevs == null) {
                    L.e("process torqueSource is wheel, but no wheel revs data found");
                    return 0;
                }
                final long revs = wheelRevs.getAccumulatedWheelRevs();
                deltaRevs = (lastRevs >= 0) ? (revs - lastRevs) : 0;
                lastRevs = revs;
                angularSpeedRadPerSec = wheelRevs.getWheelSpeed().asRadPerSec();

            } else {
                L.e("process unexpected torqueSource", torqueSource);
                return 0;
            }

            double deltaTorque_Nm;
            // With no revolution change, torque and therefore power are reported as 0 instead of
            // dividing by zero. Example: a last delta of 320 in 1/32 Nm units is 10 Nm, which over
            // 2 revolutions gives 5 Nm.
            if (deltaRevs > 0) {
                final double deltaAccumTorque_Nm = torqueAccumulator_1_32Nm.getLastDelta() / 32.0;
                deltaTorque_Nm = deltaAccumTorque_Nm / deltaRevs;
            } else {
                deltaTorque_Nm = 0;
            }

            // Data time is the packet time, while the accumulation period comes from the device
            // times the accumulator has seen.
            final long eventTimeMs = cpmm.getTimeMs();
            final double powerWatts = Power.fromTorqueNm_RadPerSec(deltaTorque_Nm, angularSpeedRadPerSec);
            final double accumTorqueNm = torqueAccumulator_1_32Nm.getAccumulatedValue() / 32.0;
            final long accumPeriodMs = torqueAccumulator_1_32Nm.getAccumulationPeriodMs();

            data = new BikeTorqueData(eventTimeMs, powerWatts, deltaTorque_Nm, angularSpeedRadPerSec, accumTorqueNm,
                    accumPeriodMs, torqueSource);

            notifyBikeTorqueData(data);
            registerCapability(CapabilityType.BikeTorque);

            // processPacket uses this as the packet's power when the packet carries none.
            return powerWatts;
        }
    }

    /**
     * Publishes pedal power balance for each packet that carries it, and a left/right contribution
     * split only when the balance is known to refer to the left pedal.
     */
    public class PedalProcessor {
        public final Set<BikePedalPowerBalance.Listener> listenersBalance = new CopyOnWriteArraySet<BikePedalPowerBalance.Listener>();
        public final Set<BikePedalPowerContribution.Listener> listenersContribution = new CopyOnWriteArraySet<BikePedalPowerContribution.Listener>();
        public BikePedalPowerBalance.Data dataBalance;
        public BikePedalPowerContribution.Data dataContribution;

        private PedalProcessor() {}

        /**
         * Posts the balance snapshot only when a balance listener exists; contribution listeners
         * are kept in a separate set.
         */
        public void notifyBikePedalPowerBalanceData(final BikePedalPowerBalance.Data data) {
            L.v("notifyBikePedalPowerBalanceData", data);
            if (listenersBalance.isEmpty())
                return;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikePedalPowerBalance.Listener listener : listenersBalance) {
                        listener.onBikePedalPowerBalanceData(data);
                    }
                }
            });
        }

        /**
         * Posts the contribution snapshot only when a contribution listener exists.
         */
        public void notifyBikePedalPowerContributionData(final BikePedalPowerContribution.Data data) {
            L.v("notifyBikePedalPowerContributionData", data);
            if (listenersContribution.isEmpty())
                return;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikePedalPowerContribution.Listener listener : listenersContribution) {
                        listener.onBikePedalPowerContributionData(data);
                    }
                }
            });
        }

        /**
         * accumulationPeriodMs receives device time from processPacket, and powerWatts is read
         * again from the packet, which may already hold the torque-derived fallback.
         */
        public synchronized void process(CPMM_Packet cpmm, double accumulatedPowerWatts, long accumulationPeriodMs) {
            if (!cpmm.hasPedalPowerBalance())
                return;

            final double powerWatts = cpmm.getPowerWatts();
            final long timeMs = cpmm.getTimeMs();
            final float pedalPowerBalancePercent = cpmm.getPedalPowerBalancePercent();

            dataBalance = new BikePedalPowerBalanceData(timeMs, powerWatts, accumulatedPowerWatts, accumulationPeriodMs,
                    pedalPowerBalancePercent);
            notifyBikePedalPowerBalanceData(dataBalance);
            registerCapability(CapabilityType.BikePedalPowerBalance);

            // Without a known left reference only the balance is published; the contribution,
            // which treats the percentage as the left share, is skipped.
            if (!cpmm.isPowerBalanceKnownLeft())
                return;

            dataContribution = new BikePedalPowerContributionData(timeMs, powerWatts, accumulatedPowerWatts,
                    accumulationPeriodMs, pedalPowerBalancePercent);
            notifyBikePedalPowerContributionData(dataContribution);
            registerCapability(CapabilityType.BikePedalPowerContribution);
        }
    }

    /**
     * Power data extended with the balance percentage; power, accumulated power and period are
     * inherited from BikePowerData.
     */
    public static class BikePedalPowerBalanceData extends BikePowerData implements BikePedalPowerBalance.Data {
        public final float pedalPowerBalancePercent;

        public BikePedalPowerBalanceData(long timeMs, double powerWatts, double accumulatedPowerWatts,
                long accumulationPeriodMs, float pedalPowerBalancePercent) {
            super(timeMs, powerWatts, accumulatedPowerWatts, accumulationPeriodMs);
            this.pedalPowerBalancePercent = pedalPowerBalancePercent;
        }

        public float getPedalPowerBalancePercent() {
            return pedalPowerBalancePercent;
        }

        @Override
        public String toString() {
            return "BikePedalPowerBalanceData [" + pedalPowerBalancePercent + "% " + getPowerWatts() + "W "
                    + getTimeMs() + "]";
        }
    }

    /**
     * Splits power by using the balance as the left pedal's percentage and the remainder of 100 as
     * the right.
     */
    public static class BikePedalPowerContributionData extends BikePedalPowerBalanceData implements
            BikePedalPowerContribution.Data {

        public BikePedalPowerContributionData(long timeMs, double powerWatts, double accumulatedPowerWatts,
                long accumulationPeriodMs, float pedalPowerBalancePercent) {
            super(timeMs, powerWatts, accumulatedPowerWatts, accumulationPeriodMs, pedalPowerBalancePercent);
        }

        public Power getLeftPedalPowerContribution() {
            // Example: 250 W at 60 % gives 150 W left; the right getters then give 100 W and 40 %.
            double leftWatts = getPowerWatts() * getPedalPowerBalancePercent() / 100.0;
            return Power.fromWatts(leftWatts);
        }

        public float getLeftPedalPowerContributionPercent() {
            return getPedalPowerBalancePercent();
        }

        public Power getRightPedalPowerContribution() {
            double rightWatts = getPowerWatts() * (100.0 - getPedalPowerBalancePercent()) / 100.0;
            return Power.fromWatts(rightWatts);
        }

        public float getRightPedalPowerContributionPercent() {
            return 100f - getPedalPowerBalancePercent();
        }

        @Override
        public String toString() {
            return "BikePedalPowerContributionData [left=" + getLeftPedalPowerContribution() + " "
                    + getLeftPedalPowerContributionPercent() + "% right=" + getRightPedalPowerContribution() + " "
                    + getRightPedalPowerContributionPercent() + "% " + getPowerWatts() + "W " + getTimeMs() + "]";
        }
    }

    /**
     * Publishes pedal smoothness either as one combined figure or as separate left and right
     * figures, as the packet indicates.
     */
    public class PedalSmoothnessProcessor {
        public final Set<BikePedalSmoothness.Listener> listeners = new CopyOnWriteArraySet<BikePedalSmoothness.Listener>();

        public BikePedalSmoothness.Data data;

        private PedalSmoothnessProcessor() {}

        /**
         * Posts the snapshot to the callback handler only when at least one listener is
         * registered.
         */
        public void notifyBikePedalSmoothnessData(final BikePedalSmoothness.Data data) {
            L.v("notifyBikePedalSmoothnessData", data);
            if (listeners.isEmpty())
                return;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikePedalSmoothness.Listener listener : listeners) {
                        listener.onBikePedalSmoothnessData(data);
                    }
                }
            });
        }

        public synchronized void process(CPMM_Packet cpmm) {
            if (!cpmm.hasPedalSmoothness())
                return;

            final long timeMs = cpmm.getTimeMs();
            // -1 fills the fields that do not apply to the reported layout: left and right for a
            // combined system, combined otherwise.
            if (cpmm.isPedalSmoothnessCombinedSystem()) {
                data = new BikePedalSmoothnessData(timeMs, true, cpmm.getPedalSmoothnessCombined(), -1f, -1f);
            } else {
                data = new BikePedalSmoothnessData(timeMs, false, -1f, cpmm.getPedalSmoothnessLeft(),
                        cpmm.getPedalSmoothnessRight());
            }

            // Here the capability is registered before listeners are notified, the reverse of the
            // earlier processors.
            registerCapability(CapabilityType.BikePedalSmoothness);
            notifyBikePedalSmoothnessData(data);
        }
    }

    /**
     * Publishes left and right torque effectiveness for packets that carry it; only the latest
     * data is kept.
     */
    public class TorqueEffectivenessProcessor {
        public final Set<BikeTorqueEffectiveness.Listener> listeners = new CopyOnWriteArraySet<BikeTorqueEffectiveness.Listener>();
        public BikeTorqueEffectiveness.Data data;

        private TorqueEffectivenessProcessor() {}

        /**
         * Posts the snapshot to the callback handler only when at least one listener is
         * registered.
         */
        public void notifyBikeTorqueEffectivenessData(final BikeTorqueEffectiveness.Data data) {
            L.v("notifyBikeTorqueEffectivenessData", data);
            if (listeners.isEmpty())
                return;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikeTorqueEffectiveness.Listener listener : listeners) {
                        listener.onBikeTorqueEffectivenessData(data);
                    }
                }
            });
        }

        public synchronized void process(CPMM_Packet cpmm) {
            if (!cpmm.hasTorqueEffectiveness())
                return;

            data = new BikeTorqueEffectivenessData(cpmm.getTimeMs(), cpmm.getTorqueEffectivenessLeft(),
                    cpmm.getTorqueEffectivenessRight());

            registerCapability(CapabilityType.BikeTorqueEffectiveness);
            notifyBikeTorqueEffectivenessData(data);
        }
    }

    /**
     * Readers should check isCombinedSystem first: the fields that do not apply hold -1.
     */
    public static class BikePedalSmoothnessData extends CapabilityData implements BikePedalSmoothness.Data {

        public final boolean isCombinedSystem;

        public final float smoothnessCombinedPercent;
        public final float smoothnessLeftPercent;
        public final float smoothnessRightPercent;

        public BikePedalSmoothnessData(long timeMs, boolean isCombinedSystem, float smoothnessCombinedPercent,
                float smoothnessLeftPercent, float smoothnessRightPercent) {
            super(timeMs);
            this.isCombinedSystem = isCombinedSystem;
            this.smoothnessCombinedPercent = smoothnessCombinedPercent;
            this.smoothnessLeftPercent = smoothnessLeftPercent;
            this.smoothnessRightPercent = smoothnessRightPercent;
        }

        @Override
        public String toString() {
            return "BikePedalSmoothnessData [isCombined=" + isCombinedSystem + " combined="
                    + smoothnessCombinedPercent + "% left=" + smoothnessLeftPercent + "% right="
                    + smoothnessRightPercent + "%]";
        }
    }

    /**
     * The private constructor limits creation to code inside CPMM_Helper, here the torque
     * effectiveness processor.
     */
    public static class BikeTorqueEffectivenessData extends CapabilityData implements BikeTorqueEffectiveness.Data {

        public final float leftPercent;
        public final float rightPercent;

        private BikeTorqueEffectivenessData(long timeMs, float leftPercent, float rightPercent) {
            super(timeMs);
            this.leftPercent = leftPercent;
            this.rightPercent = rightPercent;
        }

        @Override
        public String toString() {
            return "BikeTorqueEffectivenessData [ left=" + leftPercent + "% right=" + rightPercent + "%]";
        }
    }

}
