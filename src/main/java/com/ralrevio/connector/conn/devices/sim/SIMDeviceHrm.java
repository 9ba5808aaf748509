/*
 * Simulates a heart rate sensor without hardware. init creates an HRM_Helper on the shared helper
 * observer and registers it. Each slow poll then samples a generator at the nanosecond clock,
 * wraps the value in an HRM_Packet and hands it to that helper, while fast polls do nothing.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.hrm.HRM_Packet;

public class SIMDeviceHrm extends SIMDevice {

    /**
     * Static connection parameters for a heart rate sensor of generic product type, shared by
     * every instance.
     */
    public final static ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.HEARTRATE,
            ProductType.GENERIC_HEARTRATE, "HRM-1");

    public final IValueGenerator mGeneratorHeartrateBpm = new SineWaveGenerator(100.0,
            200.0, 60000.0);

    public SIMDeviceHrm(Context context, ConnectionParams cp, BaseDevice.Observer observer) {
        super(context, cp, observer);
    }

    @Override
    public String TAG() {
        return "SIMDeviceHrm";
    }

    @Override
    public void onPollFast(long now, long nowNs, long freqMs) {
    }

    @Override
    public void onPollSlow(long now, long nowNs, long freqMs) {
        // Simulate a HRM packet
        simHelperHrm(now, nowNs);
    }

    // HRM
    public HRM_Helper mHelperHrm = null;

    @Override
    public void init() {
        super.init();
        mHelperHrm = new HRM_Helper(mHelperObserver);
        registerHelper(mHelperHrm);
    }

    public final void simHelperHrm(long now, long nowNs) {
        if (mHelperHrm == null) {
            Log.e("SIMDeviceHrm", "simHelperHrm no helper");
            return;
        }

        // Sampled with the nanosecond timestamp, so the value depends on nowNs and not on the
        // millisecond time.
        final double bpm = mGeneratorHeartrateBpm.get(nowNs);

        // The cast truncates toward zero, e.g. 142.9 becomes 142.
        final HRM_Packet packet = new HRM_Packet(now, nowNs, (int) bpm);

        Log.v("SIMDeviceHrm", "SIMULATING", packet);
        mHelperHrm.processPacket(packet);
    }

    // End HRM

}
