/*
 * Simulates a crank cadence sensor. On each fast poll, a SIMRevsGenerator1024, whose target rpm
 * follows a sine between 60 and 70, is asked whether a revolution is due at uptimeMillis. When one
 * is due, the revolution count and its event time in 1/1024 s are wrapped in a CSCM_Packet and
 * handed to the CSCM_Helper created in init. Polls that fall between revolutions produce nothing.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;

/**
 * SIM version of an RPM crank unit.
 * 
 * @see BaseDevice
 */
public class SIMDeviceRpmCrank extends SIMDevice {

	@Override
	public String TAG() {
		return "SIMDeviceRpmCrank";
	}

	public final static ConnectionParams CP = new SIMConnectionParams(SensorType.BIKE_SPEED_CADENCE,
			ProductType.WAHOO_RPM, "RPM-1");

	/* CSCM / RPM crank simulation */
	public final SIMRevsGenerator1024 mGeneratorRpmCrankRevs = new SIMRevsGenerator1024(60, 70, 10 * 1000);

	/**
	 * Stays null until init runs, and simHelperCscm checks for that.
	 */
	public CSCM_Helper mHelperCscm = null;

	public SIMDeviceRpmCrank(Context context, ConnectionParams cp, Observer listener) {
		super(context, cp, listener);
	}

	@Override
	public void init() {
		super.init();

		mHelperCscm = new CSCM_Helper(mHelperObserver);

		registerHelper(mHelperCscm);
	}

	@Override
	public void onPollFast(long timestamp, long elapsedRealtime, long uptimeMillis) {
		// Each call yields at most one revolution, because the generator moves its due time
		// forward by only one period per call. If polls come slower than revolutions, the reported
		// revs fall behind the clock.
		simHelperCscm(timestamp, elapsedRealtime, uptimeMillis);
	}

	@Override
	public void onPollSlow(long timestamp, long elapsedRealtime, long uptimeMillis) {

	}

	//
	// Simulate CSCM
	//
	private void simHelperCscm(long timestamp, long elapsedRealtime, long uptimeMillis) {
		if (mHelperCscm == null) {
			Log.e(TAG(), "simHelperCscm no helper");
			return;
		}

		// The first call returns (0, 0) and schedules the next rev. If the sine gives 60 rpm, the
		// period is 1000 ms and the time value grows by 1024, so the next result is (1, 1024).
		final PairNonNull<Long, Long> result = mGeneratorRpmCrankRevs.next(uptimeMillis);

		if (result == null) {
			return;
		}

		// Both long values are narrowed with intValue before they go into the packet.
		final Integer crankRevCount = result.first.intValue();
		final Integer crankRevTime1024 = result.second.intValue();

		// Only the crank fields are filled, and the two trailing nulls leave the wheel fields
		// empty.
		CSCM_Packet packet = new CSCM_Packet(timestamp, elapsedRealtime, crankRevCount, crankRevTime1024, null, null);

		Log.v(TAG(), "SIMULATING", packet);

		mHelperCscm.processPacket(packet);
	}

}
