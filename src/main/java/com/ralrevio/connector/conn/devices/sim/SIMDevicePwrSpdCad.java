/*
 * Simulates a power meter that also reports crank and wheel revolutions. init registers a
 * CPMM_Helper and a CSCM_Helper on the shared helper observer. Fast polls build a CSCM_Packet from
 * two revolution generators, and slow polls build a CPMM_Packet from power and balance generators,
 * each sent to its own helper. The two packet types travel on different poll rates, and each path
 * checks only its own helper.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;

public class SIMDevicePwrSpdCad extends SIMDevice {

    public final static ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_POWER,
            ProductType.ASSIOMA_PM_LEFT, "PWR-SPD-CAD-1");

    public final IValueGenerator mGeneratorPowerWatts = new SineWaveGenerator(100.0, 230.0,
            60000.0);

    public final SIMRevsGenerator1024 mGeneratorCrankRevs = new SIMRevsGenerator1024(40.0, 60.0,
            20000.0);

    public final SIMRevsGenerator1024 mGeneratorWheelRevs = new SIMRevsGenerator1024(240.0, 360.0,
            50000.0);

    public final IValueGenerator mGeneratorPercent = new SineWaveGenerator(0.0, 100.0, 300000.0);

    @Override
    public String TAG() {
        return "SIMDevicePwrSpdCad";
    }

    @Override
    public void onPollFast(long now, long nowNs, long freqMs) {
        // Simulate a CSCM packet
        simHelperCscm(freqMs, now, nowNs);
    }

    /**
     * Passes the millisecond time for both of the first two parameters.
     */
    @Override
    public void onPollSlow(long now, long nowNs, long freqMs) {
        // Simulate a CPMM packet
        simHelperCpmm(now, now, nowNs);
    }

    // CPMM
    public CPMM_Helper mHelperCpmm = null;

    // CSCM
    public CSCM_Helper mHelperCscm = null;

    public SIMDevicePwrSpdCad(Context context, ConnectionParams cp,
            BaseDevice.Observer observer) {
        super(context, cp, observer);
    }

    @Override
    public void init() {
        super.init();
        mHelperCpmm = new CPMM_Helper(mHelperObserver);
        registerHelper(mHelperCpmm);
        mHelperCscm = new CSCM_Helper(mHelperObserver);
        registerHelper(mHelperCscm);
    }

    public final void simHelperCpmm(long now, long nowMs, long nowNs) {
        if (mHelperCpmm == null) {
            Log.e("SIMDevicePwrSpdCad", "simHelperCpmm no helper");
            return;
        }

        // Power truncates to whole watts, e.g. 150.4 becomes 150. Power and balance are both
        // sampled at nowNs.
        final int power = (int) mGeneratorPowerWatts.get(nowNs);

        final CPMM_Packet packet = new CPMM_Packet(now, nowNs).setPower(power);
        packet.setPedalPowerBalance(true, (float) mGeneratorPercent.get(nowNs));

        Log.v("SIMDevicePwrSpdCad", "SIMULATING", packet);
        mHelperCpmm.processPacket(packet);
    }

    // CSCM

    private void simHelperCscm(long genTime, long now, long nowNs) {
        if (mHelperCscm == null) {
            Log.e("SIMDevicePwrSpdCad", "simHelperCscm no helper");
            return;
        }

        PairNonNull<Long, Long> crankRevs = mGeneratorCrankRevs.next(genTime);
        PairNonNull<Long, Long> wheelRevs = mGeneratorWheelRevs.next(genTime);

        // Nothing is sent when neither generator has data; if only one has data, the other's
        // fields stay null in the packet.
        if ((crankRevs == null) && (wheelRevs == null)) {
            return;
        }

        final CSCM_Packet packet;
        Integer crankRevCount = null;
        Integer lastCrankEventTime = null;
        Long wheelRevCount = null;
        Integer lastWheelEventTime = null;
        if (crankRevs != null) {
            // The crank count and both event times narrow to int while the wheel count stays a
            // Long, matching the CSCM_Packet parameter types.
            crankRevCount = crankRevs.first.intValue();
            lastCrankEventTime = crankRevs.second.intValue();
        }
        if (wheelRevs != null) {
            wheelRevCount = wheelRevs.first;
            lastWheelEventTime = wheelRevs.second.intValue();
        }
        packet = new CSCM_Packet(now, nowNs, crankRevCount, lastCrankEventTime, wheelRevCount,
                lastWheelEventTime);

        Log.v("SIMDevicePwrSpdCad", "SIMULATING", packet);
        mHelperCscm.processPacket(packet);
    }
    // End CSCM

}
