/*
 * Simulates a bike trainer that reports both cadence/speed and power. init registers a CSCM_Helper
 * and a CPMM_Helper on the shared helper observer. Every fast poll builds a CPMM_Packet from sine
 * generators and a CSCM_Packet from two revolution generators, then feeds each packet to its
 * helper, while slow polls do nothing. Both helpers must exist before any packet is built.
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

public class SIMDeviceKickrBike extends SIMDevice {

    public final static ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.FITNESS_EQUIP,
            ProductType.WAHOO_KICKR_BIKE, "KICKR-BIKE-1");

    /**
     * Crank and wheel revolution generators; next can return null, which simHelperCscm treats as
     * absent crank or wheel data for that poll.
     */
    public final SIMRevsGenerator1024 mGeneratorBlueScCrankRevs = new SIMRevsGenerator1024(40.0,
            60.0, 20000.0);

    public final SIMRevsGenerator1024 mGeneratorBlueScWheelRevs = new SIMRevsGenerator1024(240.0,
            360.0, 50000.0);

    public final IValueGenerator mGeneratorPowerWatts = new SineWaveGenerator(100.0, 230.0,
            60000.0);

    public final IValueGenerator mGeneratorPercent = new SineWaveGenerator(0.0, 100.0, 300000.0);

    @Override
    public String TAG() {
        return "SIMDeviceKickrBike";
    }

    @Override
    public void onPollFast(long now, long nowNs, long freqMs) {
        // Simulate a CSCM and a CPMM packet
        simHelperCscm(freqMs, now, nowNs);
    }

    @Override
    public void onPollSlow(long now, long nowNs, long freqMs) {
    }

    // CSCM
    public CSCM_Helper mHelperCscm = null;
    
    // CPMM
    public CPMM_Helper mHelperCpmm = null;

    public SIMDeviceKickrBike(Context context, ConnectionParams cp,
            BaseDevice.Observer observer) {
        super(context, cp, observer);
    }
    
    @Override
    public void init() {
        super.init();
        
        mHelperCscm = new CSCM_Helper(mHelperObserver);
        registerHelper(mHelperCscm);
        
        mHelperCpmm = new CPMM_Helper(mHelperObserver);
        registerHelper(mHelperCpmm);
    }

    /**
     * genTime receives the poll frequency from onPollFast and drives the revolution and power
     * generators, while the balance generator is sampled at nowNs.
     */
    private void simHelperCscm(long genTime, long now, long nowNs) {
        if (mHelperCscm == null) {
            Log.e("SIMDeviceKickrBike", "simHelperCscm no helper");
            return;
        }
        
        // Checked here because the power packet is sent from this same method; without the check,
        // the later processPacket call would throw a NullPointerException.
        if (mHelperCpmm == null) {
            Log.e("SIMDeviceKickrBike", "simHelperCpmm no helper");
            return;
        }

        PairNonNull<Long, Long> crankRevs = mGeneratorBlueScCrankRevs.next(genTime);
        PairNonNull<Long, Long> wheelRevs = mGeneratorBlueScWheelRevs.next(genTime);

        // Power truncates to whole watts, e.g. 187.6 becomes 187.
        final int power = (int) mGeneratorPowerWatts.get(genTime);
        final CPMM_Packet cpmmPacket = new CPMM_Packet(now, nowNs).setPower(power);
        cpmmPacket.setPedalPowerBalance(true, (float) mGeneratorPercent.get(nowNs));
        
        // When neither generator yields data the method returns early, so the power packet already
        // built is dropped as well.
        if ((crankRevs == null) && (wheelRevs == null)) {
            return;
        }

        final CSCM_Packet cscmPacket;
        // Each field stays null when its generator gave nothing, so the packet carries only crank
        // data or only wheel data when just one is available.
        Integer crankRevCount = null;
        Integer lastCrankEventTime = null;
        Long wheelRevCount = null;
        Integer lastWheelEventTime = null;
        if (crankRevs != null) {
            // The crank count and both event times narrow to int, while the wheel count stays a
            // Long.
            crankRevCount = crankRevs.first.intValue();
            lastCrankEventTime = crankRevs.second.intValue();
        }
        if (wheelRevs != null) {
            wheelRevCount = wheelRevs.first;
            lastWheelEventTime = wheelRevs.second.intValue();
        }
        cscmPacket = new CSCM_Packet(now, nowNs, crankRevCount, lastCrankEventTime, wheelRevCount,
                lastWheelEventTime);

        Log.v("SIMDeviceKickrBike", "SIMULATING", cscmPacket, cpmmPacket);
        // The CSCM packet reaches its helper before the CPMM packet.
        mHelperCscm.processPacket(cscmPacket);
        mHelperCpmm.processPacket(cpmmPacket);
    }
    // End CSCM

}
