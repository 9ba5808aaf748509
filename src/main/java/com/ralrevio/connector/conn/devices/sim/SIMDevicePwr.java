/*
 * Simulates a generic bike power meter. init registers a CPMM_Helper on the shared helper
 * observer. Each slow poll samples a power generator and a balance generator at the nanosecond
 * clock, builds one CPMM_Packet and passes it to the helper, while fast polls do nothing.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;

public class SIMDevicePwr extends SIMDevice {

    public final static ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_POWER,
            ProductType.GENERIC_BIKE_POWER, "PWR-1");

    public final IValueGenerator mGeneratorPowerWatts = new SineWaveGenerator(100.0, 230.0,
            60000.0);

    public final IValueGenerator mGeneratorPercent = new SineWaveGenerator(0.0, 100.0, 300000.0);

    @Override
    public String TAG() {
        return "SIMDevicePwr";
    }

    @Override
    public void onPollFast(long now, long nowNs, long freqMs) {
        // nothing to simulate
    }

    @Override
    public void onPollSlow(long now, long nowNs, long freqMs) {
        // Simulate a CPMM packet
        simHelperCpmm(now, nowNs);
    }

    // CPMM
    public CPMM_Helper mHelperCpmm = null;

    public SIMDevicePwr(Context context, ConnectionParams cp,
            BaseDevice.Observer observer) {
        super(context, cp, observer);
    }

    @Override
    public void init() {
        super.init();
        mHelperCpmm = new CPMM_Helper(mHelperObserver);
        registerHelper(mHelperCpmm);
    }

    public final void simHelperCpmm(long now, long nowNs) {
        if (mHelperCpmm == null) {
            Log.e("SIMDevicePwr", "simHelperCpmm no helper");
            return;
        }

        // Power truncates to whole watts, e.g. 212.8 becomes 212. Both generators use nowNs, so
        // the values for one poll are sampled at the same instant.
        final int power = (int) mGeneratorPowerWatts.get(nowNs);

        // The result of setPower is the packet kept here, and pedal balance is set on it
        // afterwards from the percent generator, cast to float.
        final CPMM_Packet packet = new CPMM_Packet(now, nowNs).setPower(power);
        packet.setPedalPowerBalance(true, (float) mGeneratorPercent.get(nowNs));

        Log.v("SIMDevicePwr", "SIMULATING", packet);
        mHelperCpmm.processPacket(packet);
    }
    // End CPMM

}
