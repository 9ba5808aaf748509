package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.characteristics.BaromHelper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.dwe.DWE_Packet;

/**
 * SIM version of an RFLKT+ unit.
 * 
 * @see BaseDevice
 */
public class SIMDeviceRflkt extends SIMDevice {

	@Override
	public String TAG() {
		return "SIMDeviceRflkt";
	}

	public final static ConnectionParams CP = new SIMConnectionParams(SensorType.DISPLAY, ProductType.WAHOO_RFLKT_PLUS,
			"RFLKT-PLUS-1");

	/* Barom simulation */
	public final IValueGenerator mGeneratorTempDegC = new SineWaveGenerator(20.0d, 35.0d, 10 * 60 * 1000d);

	public final IValueGenerator mGeneratorPressureNpM2 = new SineWaveGenerator(101025.0d, 101625.0d, 30 * 1000d);

	public BaromHelper mHelperBarom = null;

	public SIMDeviceRflkt(Context context, ConnectionParams cp, Observer listener) {
		super(context, cp, listener);
	}

	@Override
	public void init() {
		super.init();

		// The helper only exists after init(), so simHelperDwe must cope with a null helper if it
		// is polled before init().
		mHelperBarom = new BaromHelper(mHelperObserver);

		registerHelper(mHelperBarom);
	}

	@Override
	public void onPollFast(long timestamp, long elapsedRealtime, long uptimeMillis) {

	}

	@Override
	public void onPollSlow(long timestamp, long elapsedRealtime, long uptimeMillis) {
		// Barometric samples are produced only on the slow poll. The fast poll does nothing for
		// this device.
		simHelperDwe(timestamp, elapsedRealtime);
	}

	//
	// Simulate DWE
	//
	public final void simHelperDwe(long timestamp, long elapsedRealtime) {
		if (mHelperBarom == null) {
			Log.e(TAG(), "simHelperDwe no helper");
			return;
		}

		// Both generators read the same elapsedRealtime, so each packet pairs pressure and
		// temperature from one instant. Pressure spans 101025 to 101625 N/m2 at rate 30000.
		// Temperature spans 20 to 35 °C at rate 600000.
		final double pressureNpM2 = mGeneratorPressureNpM2.get(elapsedRealtime);
		final double tempDegC = mGeneratorTempDegC.get(elapsedRealtime);

		DWE_Packet packet = new DWE_Packet(timestamp, elapsedRealtime, pressureNpM2, tempDegC);

		Log.v(TAG(), "SIMULATING", packet);

		mHelperBarom.processPacket(packet);
	}

}
