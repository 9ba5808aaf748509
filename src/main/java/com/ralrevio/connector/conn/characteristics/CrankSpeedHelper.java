/*
 * Turns single cadence readings, taken from crank speed packets or from FE-C trainer data packets
 * that carry a cadence, into cumulative CrankRevs snapshots. processPacket sends each usable
 * reading to processCrankSpeed. Under the ML lock, processCrankSpeed feeds the rpm into an
 * Integrator, builds a new CrankRevsData, stores it and posts it to listeners on the callback
 * handler. The first reading creates the integrator and registers the CrankRevs capability, and
 * later readings only add rates. getCrankRevsData returns the latest snapshot under the same lock.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankSpeedPacket;
import com.ralrevio.connector.packets.fec.FECSpecificTrainerDataPacket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Processes crank speed and FE-C trainer packets and extracts CrankRevs data.
 */
public class CrankSpeedHelper extends CharacteristicHelper implements CrankRevs {

    /**
     * Guards integrator and data, which are read and written only inside synchronized (ML).
     */
    public final MustLock ML = new MustLock();

    public final Set<Listener> mListeners = new CopyOnWriteArraySet<>();

    public class MustLock {
        public Integrator integrator;
        public CrankRevs.Data data;

        private MustLock() {
        }
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public CrankRevs.Data getCrankRevsData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getPacketType()) {
            // The cast relies on packet type 40 always being a CrankSpeedPacket, and likewise 238
            // an FECSpecificTrainerDataPacket.
            case 40:
                CrankSpeedPacket crankSpeedPacket = (CrankSpeedPacket) packet;
                processCrankSpeed(crankSpeedPacket.getTimeMs(), crankSpeedPacket.getCrankSpeedRpm());
                break;
            case 238:
                FECSpecificTrainerDataPacket stdp = (FECSpecificTrainerDataPacket) packet;
                Integer cadenceRpm = stdp.getCadenceRpm();
                // Trainer packets without a cadence are skipped, leaving the integrator and the
                // stored snapshot unchanged.
                if (cadenceRpm != null) {
                    processCrankSpeed(stdp.getTimeMs(), cadenceRpm);
                }
                break;
        }
    }

    //
    // NOTIFICATIONS
    //

    private void notifyCrankRevsData(final CrankRevs.Data data) {
        Log.v("CrankSpeedHelper", "notifyCrankRevsData", data);
        // With no listeners nothing is posted, and a listener added later sees only later
        // snapshots.
        if (mListeners.isEmpty()) return;
        // Listeners run on the callback handler, so their code does not run on the packet thread
        // while ML is held.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : mListeners)
                    l.onCrankRevsData(data);
            }
        });
    }

    //
    // PROCESS
    //

    public final void processCrankSpeed(long timeMs, double sensorSpeedRpm) {
        synchronized (ML) {
            // The first reading only starts integration at timeMs with its rate, so the first
            // snapshot reports no accumulated revolutions yet.
            if (ML.integrator == null) {
                ML.integrator = new Integrator(
                        Integrator.RateType.PER_MINUTE,
                        sensorSpeedRpm,
                        timeMs);

                registerCapability(Capability.CapabilityType.CrankRevs);
            } else {
                ML.integrator.registerRate(sensorSpeedRpm, timeMs);
            }

            // The reported cadence is the raw reading, not a rate averaged by the integrator.
            final AngularSpeed cadence = AngularSpeed.fromRpm(sensorSpeedRpm);

            // Accumulated revolutions are fractional and are rounded, e.g. 12.6 becomes 13. The
            // same count fills both the revs field and the accumulated-revs field below.
            final long accumRevs = Math.round(ML.integrator.getAccumulatedEvents());
            final long accumPeriodMs = ML.integrator.getAccumulationTimeMs();

            ML.data = new CrankRevsData(
                    timeMs,
                    (int) accumRevs,
                    cadence,
                    accumRevs,
                    accumPeriodMs);

            notifyCrankRevsData(ML.data);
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

    public CrankSpeedHelper(Observer observer) {
        super(observer);
    }

}
