/*
 * Simulates a running footpod by sending RSCM packets with cadence, speed, lifetime step count and
 * stride length. Once per second the base class poller calls onPollSlow, which reads cadence and
 * stride from sine generators at the current uptime. Speed comes from a rate-accumulating
 * generator, which is advanced first and then read for both its current rate and its running
 * total. Each packet goes to the RSCM helper that init creates.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.RateAccumGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;

public class SIMDeviceFoot extends SIMDevice {

    public static final ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.FOOTPOD, ProductType.GENERIC_FOOTPOD, "FOOTPOD-1");

    // RSCM simulation
    public final IValueGenerator mGeneratorRunCadSpm = new SineWaveGenerator(40, 100, 120000);
    /**
     * Wraps a sine-wave rate so that getRateEps gives the current rate and getTotalEvents gives
     * the running total built up over successive next calls.
     */
    public final RateAccumGenerator mGeneratorRunSpeedMps = new RateAccumGenerator(new SineWaveGenerator(0, 12.5, 60000));
    public final IValueGenerator mGeneratorStrideMeters = new SineWaveGenerator(0, 2.3, 60000);

    /**
     * Stays null until init runs; slow polls before then are logged and skipped.
     */
    public RSCM_Helper mHelperRscm = null;

    public SIMDeviceFoot(Context context, ConnectionParams connectionParams, BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public String TAG() {
        return "SIMDeviceFoot";
    }

    @Override
    public void init() {
        super.init();

        mHelperRscm = new RSCM_Helper(mHelperObserver);
        registerHelper(mHelperRscm);
    }

    @Override
    public void onPollFast(long nowMs, long upTimeMs, long pollTimeMs) {}

    @Override
    public void onPollSlow(long nowMs, long upTimeMs, long pollTimeMs) {
        // Sends one packet per second.
        simHelperRscm(upTimeMs);
    }

    public final void simHelperRscm(long upTimeMs) {
        if (mHelperRscm == null) {
            Log.e(TAG(), "simHelperRscm no helper");
            return;
        }

        final int runCadSpm = (int) mGeneratorRunCadSpm.get(upTimeMs);

        // Must run before the two reads below so that the speed and total both reflect this tick
        // rather than the previous one.
        mGeneratorRunSpeedMps.next(upTimeMs);
        final float runSpeedMps = (float) mGeneratorRunSpeedMps.getRateEps(); // Speed in meters per second
        // The accumulated total is truncated to an int, so a running total of 412.8 is sent as 412
        // steps.
        final int totalRunSteps = (int) mGeneratorRunSpeedMps.getTotalEvents(); // Lifetime total steps

        final float strideMeters = (float) mGeneratorStrideMeters.get(upTimeMs);

        final RSCM_Packet packet = new RSCM_Packet(runCadSpm, totalRunSteps, runSpeedMps, strideMeters, Boolean.TRUE);
        Log.v(TAG(), "SIMULATING", packet);
        mHelperRscm.processPacket(packet);
    }

}
