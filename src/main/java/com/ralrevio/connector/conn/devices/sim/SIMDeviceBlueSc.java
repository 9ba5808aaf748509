/*
 * Simulates a combined bike speed and cadence sensor by turning crank and wheel revolution
 * generators into CSCM packets. The base class poller calls onPollFast every 100 ms, and each call
 * asks both generators for the next event at that poll time. A packet is built whenever at least
 * one generator has something new, leaving absent fields null, and it goes to the CSCM helper that
 * init creates.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;

public class SIMDeviceBlueSc extends SIMDevice {

    public static final ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE, ProductType.WAHOO_BLUESC, "BLUE-SC-1");

    // CSCM simulation
    public final SIMRevsGenerator1024 mGeneratorBlueScCrankRevs = new SIMRevsGenerator1024(40, 60, 20000);
    public final SIMRevsGenerator1024 mGeneratorBlueScWheelRevs = new SIMRevsGenerator1024(240, 360, 50000);

    /**
     * Stays null until init runs; ticks that arrive before then are logged and skipped.
     */
    public CSCM_Helper mHelperCscm = null;

    public SIMDeviceBlueSc(Context context, ConnectionParams connectionParams, BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public void init() {
        super.init();

        // Created after super.init, so the battery helper is registered first and the device
        // already reports CONNECTED.
        mHelperCscm = new CSCM_Helper(mHelperObserver);
        registerHelper(mHelperCscm);
    }

    @Override
    public String TAG() {
        return "SIMDeviceBlueSc";
    }

    @Override
    public void onPollFast(long nowMs, long upTimeMs, long pollTimeMs) {
        // Keyed on the poller's own time rather than uptime, so the revolution generators advance
        // only while the poller is running.
        simHelperCscm(pollTimeMs, nowMs, upTimeMs);
    }

    @Override
    public void onPollSlow(long nowMs, long upTimeMs, long pollTimeMs) {}

    public final void simHelperCscm(long pollTimeMs, long nowMs, long upTimeMs) {
        if (mHelperCscm == null) {
            Log.e(TAG(), "simHelperCscm no helper");
            return;
        }

        final PairNonNull<Long, Long> crankRevs = mGeneratorBlueScCrankRevs.next(pollTimeMs);
        final PairNonNull<Long, Long> wheelRevs = mGeneratorBlueScWheelRevs.next(pollTimeMs);

        // No packet is sent on ticks where neither generator returns an event.
        if (crankRevs == null && wheelRevs == null) {
            return;
        }

        Integer crankRevLifetimeTotal = null;
        Integer crankRevEventUnits = null;
        if (crankRevs != null) {
            // Crank values are narrowed to int here, while the wheel lifetime total below stays a
            // Long as the packet constructor takes it.
            crankRevLifetimeTotal = crankRevs.first.intValue();
            crankRevEventUnits = crankRevs.second.intValue();
        }

        Long wheelRevLifetimeTotal = null;
        Integer wheelRevEventUnits = null;
        if (wheelRevs != null) {
            // A missing side stays null in the packet rather than repeating the previous values.
            wheelRevLifetimeTotal = wheelRevs.first;
            wheelRevEventUnits = wheelRevs.second.intValue();
        }

        final CSCM_Packet packet = new CSCM_Packet(nowMs, upTimeMs, crankRevLifetimeTotal, crankRevEventUnits, wheelRevLifetimeTotal,
                wheelRevEventUnits);
        Log.v(TAG(), "SIMULATING", packet);

        mHelperCscm.processPacket(packet);
    }

}
