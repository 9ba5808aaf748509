/*
 * Converts cumulative crank and wheel revolution counters, each paired with a wrapping device time
 * stamp, into speed and accumulated-revs snapshots. Under the ML lock, processPacket hands each
 * packet that carries crank or wheel revs to the matching RevsProcessor, and one packet can feed
 * both. RevsProcessor.add holds the shared algorithm. The first sample seeds the value and time
 * accumulators. Later samples with a new stamp give an rpm from the wrapped deltas. Samples with
 * an unchanged stamp either re-issue the last snapshot at the new time or, after the auto-zero
 * period, zero it. Subclasses supply limits, masks, storage and notification, and concrete helpers
 * must implement onAutoZeroDetected.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankRevsPacket;
import com.ralrevio.connector.packets.cpm_csc.WheelRevsPacket;
import com.ralrevio.connector.util.CodedTimeAccumulator;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Processes crank and wheel revolution packets and extracts WheelRevs and CrankRevs data.
 * <p>
 * Crank revolutions are a 16-bit count, wheel revolutions a 32-bit count, both with a 16-bit device time stamp.
 * See {@link CrankRevsPacket#getCrankRevs()} etc.
 * <p>
 * The first packet only initializes the accumulators and reports a zero speed.
 */
public abstract class CrankWheelRevsHelper extends CharacteristicHelper implements CrankRevs, WheelRevs {

    public final static Logger L = new Logger("CrankWheelRevsHelper");

    public final CopyOnWriteArraySet<CrankRevs.Listener> crankRevsListeners = new CopyOnWriteArraySet<>();
    public final CopyOnWriteArraySet<WheelRevs.Listener> wheelRevsListeners = new CopyOnWriteArraySet<>();

    /**
     * Owns both processors. processPacket changes them only under this lock, and the getters read
     * their data under it.
     */
    public final MustLock ML = new MustLock();

    public CrankWheelRevsHelper(Observer observer) {
        super(observer);
    }

    public class MustLock {
        /**
         * The processors are inner classes, so they call the outer helper's observer,
         * registerCapability and notify methods.
         */
        public final CrankRevsProcessor crankRevsProcessor = new CrankRevsProcessor();
        public final WheelRevsProcessor wheelRevsProcessor = new WheelRevsProcessor();

        private MustLock() {
        }
    }

    @Override
    public void addListener(CrankRevs.Listener listener) {
        crankRevsListeners.add(listener);
    }

    @Override
    public void addListener(WheelRevs.Listener listener) {
        wheelRevsListeners.add(listener);
    }

    @Override
    public CrankRevs.Data getCrankRevsData() {
        synchronized (ML) {
            return ML.crankRevsProcessor.data;
        }
    }

    @Override
    public WheelRevs.Data getWheelRevsData() {
        synchronized (ML) {
            return ML.wheelRevsProcessor.data;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        final long timeMs = packet.getTimeMs();
        // Both instanceof checks always run, so a packet class that is both a CrankRevsPacket and
        // a WheelRevsPacket updates both processors.
        synchronized (ML) {
            if (packet instanceof CrankRevsPacket) {
                CrankRevsPacket crankRevsPacket = (CrankRevsPacket) packet;
                if (crankRevsPacket.hasCrankRevs()) {
                    ML.crankRevsProcessor.add(timeMs, crankRevsPacket);
                }
            }

            if (packet instanceof WheelRevsPacket) {
                WheelRevsPacket wheelRevsPacket = (WheelRevsPacket) packet;
                if (wheelRevsPacket.hasWheelRevs()) {
                    ML.wheelRevsProcessor.add(wheelRevsPacket, timeMs);
                }
            }
        }
    }

    //
    // NOTIFICATIONS
    //

    public void notifyCrankRevsData(final CrankRevs.Data data) {
        // Listeners are called synchronously on the calling thread. From processPacket, that
        // thread still holds ML.
        L.v("notifyCrankRevsData", data);
        for (CrankRevs.Listener l : crankRevsListeners)
            l.onCrankRevsData(data);
    }

    public void notifyWheelRevsData(final WheelRevs.Data data) {
        L.v("notifyWheelRevsData", data);
        for (WheelRevs.Listener l : wheelRevsListeners)
            l.onWheelRevsData(data);
    }

    /**
     * Called by either processor inside the ML lock when the time-based auto-zero fires.
     */
    public abstract void onAutoZeroDetected();

    //
    // CONNECT/DISCONNECT
    //

    @Override
    public void onDeviceConnected() {
        L.i("onDeviceConnected");
        super.onDeviceConnected();
    }

    @Override
    public void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        super.onDeviceNotConnected();
    }

    //
    // CLEAR
    //

    @Override
    public void clearListeners() {
        crankRevsListeners.clear();
        wheelRevsListeners.clear();
    }

    //
    // PROCESSORS
    //

    public abstract class RevsProcessor {
        public final Logger L;
        /**
         * How long, in host time, the revs count may stay unchanged before speed and revs are
         * zeroed.
         */
        public TimePeriod autoZeroPeriod;
        /**
         * Computed rates at or above this are treated as spikes and produce no snapshot.
         */
        public final double cfgMaxRpm;
        public CodedValueAccumulator revsAccumulator;
        public CodedTimeAccumulator deviceTimeAccumulator;

        public RevsProcessor(TimePeriod autoZeroPeriod, double cfgMaxRpm, String tag) {
            this.autoZeroPeriod = autoZeroPeriod;
            this.cfgMaxRpm = cfgMaxRpm;
            this.L = new Logger("CrankWheelRevsHelper-" + tag);
        }

        public void add(long timeMs, long revs, long revsMask, int deviceTimeTicks, int deviceTimeMask, int deviceTimeTicksPerSecond) {
            // Either accumulator being null marks the first sample, so both are created together.
            if (deviceTimeAccumulator == null || revsAccumulator == null) {
                revsAccumulator = new CodedValueAccumulator(revs, timeMs, revsMask);

                // The stamp wraps after mask + 1 ticks, e.g. mask 65535 at 1024 ticks/s gives
                // 65536 * 1000 / 1024 = 64000 ms.
                int rolloverMs = (int) ((deviceTimeMask + 1L) * 1000L / deviceTimeTicksPerSecond);
                // The time accumulator logs under the processor's own tag.
                deviceTimeAccumulator = new CodedTimeAccumulator(rolloverMs, deviceTimeTicksPerSecond, L.getTag());
                deviceTimeAccumulator.add(deviceTimeTicks, timeMs);

                // No delta exists yet, so the first sample reports zero speed and zero
                // accumulation.
                onData(timeMs, revs, AngularSpeed.ZERO, 0, 0);
            } else {

                // An unchanged device stamp means the sensor reported no new event, so rpm is
                // computed only when the stamp has moved.
                if (deviceTimeAccumulator.getDeviceTimeTicks() != deviceTimeTicks) {

                    // Masking absorbs counter wrap. With the crank mask 65535, a last count of
                    // 65530 followed by 4 gives (4 - 65530) & 65535 = 10 revs.
                    long deltaRevs = (revs - revsAccumulator.getLastValue()) & revsMask;
                    // Ticks wrap the same way. Last 65000 and new 1000 give 1536 ticks, which at
                    // 1024 ticks/s is 1.5 s.
                    int deltaTicks = (deviceTimeTicks - deviceTimeAccumulator.getDeviceTimeTicks()) & deviceTimeMask;
                    double deltaTimeSec = deltaTicks * 1.0 / deviceTimeTicksPerSecond;

                    // Revs per second times 60. For example, 2 revs over 1.5 s gives 80 rpm.
                    double sensorSpeedRpm = deltaRevs / deltaTimeSec * 60f;

                    // The time accumulator's add is evaluated first and always runs, so it takes
                    // the new stamp even when the rpm check then rejects the sample.
                    if (deviceTimeAccumulator.add(deviceTimeTicks, timeMs) && (sensorSpeedRpm < cfgMaxRpm)) {

                        // Only accepted samples register their count, which moves the accumulated
                        // total.
                        revsAccumulator.registerValue(revs, timeMs);

                        // The correction changes only the reported speed, because the spike check
                        // above used the uncorrected rate.
                        double speedRpm = correctRevsPerMin(sensorSpeedRpm);
                        final AngularSpeed speed = AngularSpeed.fromRpm(speedRpm);

                        long accumRevs = revsAccumulator.getAccumulatedValue();
                        // The device-time delta for this sample, which onData adds to the previous
                        // accumulation period.
                        long accumTimeMs = deviceTimeAccumulator.getDeltaDeviceTimeMs();

                        onData(timeMs, revs, speed, accumRevs, accumTimeMs);
                    } else {
                        // Rejected samples emit no snapshot. The new count goes to the revs
                        // accumulator through adjust instead of registerValue.
                        L.w("add spike rpm=", sensorSpeedRpm, "deltaRevs=", deltaRevs, "deltaTimeSec=", deltaTimeSec, "resetting");
                        revsAccumulator.adjust(revs, timeMs);
                    }
                } else {
                    // Host time since the count last changed decides between zeroing the snapshot
                    // and re-issuing it unchanged at the new time.
                    if ((timeMs - revsAccumulator.getLastChangeTimeMs()) >= autoZeroPeriod.asMs()) {
                        L.v("add time-based auto-zero detected");
                        mockNewSample(timeMs, true, true);
                        onAutoZeroDetected();
                    } else {
                        mockNewSample(timeMs, false, false);
                    }
                }
            }
        }

        /**
         * Corrects the computed rpm; by default it is returned unchanged.
         *
         * @param fromRpm
         * @return correctedRpm
         */
        public double correctRevsPerMin(double fromRpm) {
            return fromRpm;
        }

        /**
         * Mocks a new sample from the previous data with a new time
         *
         * @param newTimeMs
         * @param zeroRpm   if should zero rpm
         * @param zeroRev   if should zero revs
         */
        public abstract void mockNewSample(long newTimeMs, boolean zeroRpm, boolean zeroRev);

        public abstract void onData(long timeMs, long revs, AngularSpeed readSpeed,
                                    long accumRevs, long accumTimeMs);
    }

    public class CrankRevsProcessor extends RevsProcessor {
        public CrankRevsData data;

        public CrankRevsProcessor() {
            // Crank rates of 255 rpm or more are treated as spikes.
            super(CrankRevs.AUTO_ZERO, 255, "Crank");
        }

        public void add(long timeMs, CrankRevsPacket crankRevsPacket) {
            // Crank counts and stamps both use 16-bit masks.
            add(timeMs,
                    crankRevsPacket.getCrankRevs(),
                    65535L,
                    crankRevsPacket.getCrankRevsTicks(),
                    65535,
                    crankRevsPacket.getCrankRevsTicksPerSecond());
        }

        @Override
        public double correctRevsPerMin(double fromRpm) {
            if (getObserver().getProductType().equals(ProductType.KINETIC_IN_RIDE)) {
                // Linear correction for this product type. For example, 100 rpm becomes 100 *
                // 0.8652 + 5.2617 ≈ 91.78 rpm.
                return fromRpm * 0.8652 + 5.2617;
            } else {
                return fromRpm;
            }
        }

        @Override
        public void mockNewSample(long newTimeMs, boolean zeroRpm, boolean zeroRev) {
            if (data == null) return; // Cannot mock with no previous data
            data = data.copy(newTimeMs, zeroRpm, zeroRev);
            notifyCrankRevsData(data);
        }

        @Override
        public void onData(long timeMs, long revs, AngularSpeed readSpeed, long accumRevs, long accumTimeMs) {
            // The period grows by each accepted device-time delta and starts at 0 when there is no
            // previous snapshot. Mocked copies carry it forward.
            long accumPeriodMs = data != null ? data.getAccumulationPeriodMs() + accumTimeMs : 0;
            // The int cast keeps the value, since crank counts are masked to 16 bits.
            data = new CrankRevsData(timeMs, (int) revs, readSpeed, accumRevs, accumPeriodMs);

            // Zero-speed samples, including the first one, do not register the capability.
            if (readSpeed.isPositive()) {
                registerCapability(Capability.CapabilityType.CrankRevs);
            }

            notifyCrankRevsData(data);
        }
    }

    public class WheelRevsProcessor extends RevsProcessor {
        public WheelRevsData data;

        public WheelRevsProcessor() {
            // Wheel rates of 3000 rpm or more are treated as spikes.
            super(WheelRevs.AUTO_ZERO, 3000, "Wheel");
        }

        public void add(WheelRevsPacket wheelRevsPacket, long timeMs) {
            // Wheel counts use a 32-bit mask, while their stamps stay 16-bit.
            add(timeMs,
                    wheelRevsPacket.getWheelRevs(),
                    0xFFFFFFFFL,
                    wheelRevsPacket.getWheelRevsTicks(),
                    0x0000FFFF,
                    wheelRevsPacket.getWheelRevsTicksPerSecond());
        }

        @Override
        public void mockNewSample(long newTimeMs, boolean zeroRpm, boolean zeroRev) {
            if (data == null) return; // Cannot mock with no previous data
            data = data.copy(newTimeMs, zeroRpm, zeroRev);
            notifyWheelRevsData(data);
        }

        @Override
        public void onData(long timeMs, long revs, AngularSpeed readSpeed, long accumRevs, long accumTimeMs) {
            // Same period rule as the crank: it starts at 0 and then adds each accepted
            // device-time delta.
            long accumPeriodMs = data != null ? data.getAccumulationPeriodMs() + accumTimeMs : 0;
            data = new WheelRevsData(timeMs, revs, readSpeed, accumRevs, accumPeriodMs);

            // Only a positive wheel speed registers the WheelRevs capability.
            if (readSpeed.isPositive()) {
                registerCapability(Capability.CapabilityType.WheelRevs);
            }

            notifyWheelRevsData(data);
        }
    }

}
