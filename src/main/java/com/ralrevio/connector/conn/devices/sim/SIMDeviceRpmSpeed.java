/*
 * Simulates a wheel speed sensor with the same revolution generator as the crank simulation. On
 * each fast poll, the generator is asked whether a wheel revolution is due at uptimeMillis. When
 * one is due, the count and its 1/1024 s event time go to the CSCM_Helper built in init, as the
 * wheel fields of a CSCM_Packet. Polls between revolutions send nothing.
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
 * SIM version of an RPM speed unit.
 * 
 * @see BaseDevice
 */
public class SIMDeviceRpmSpeed extends SIMDevice {

	@Override
	public String TAG() {
		return "SIMDeviceRpmSpeed";
	}

	public final static ConnectionParams CP = new SIMConnectionParams(SensorType.BIKE_SPEED_CADENCE,
			ProductType.WAHOO_RPM_SPEED, "SPD-1");

	/* CSCM / RPM speed simulation */
	public final SIMRevsGenerator1024 mGeneratorRpmWheelRevs = new SIMRevsGenerator1024(60, 70, 10 * 1000);

	/**
	 * Stays null until init runs, and simHelperCscm logs and returns while it is.
	 */
	public CSCM_Helper mHelperCscm = null;

	public SIMDeviceRpmSpeed(Context context, ConnectionParams cp, Observer listener) {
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
		// Revolutions are produced only on fast polls, one at most per poll, since the generator
		// advances its due time by a single period each call.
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

		// The result is null until nextRevTimeMs is reached. For example, at 70 rpm the period is
		// about 857 ms, so the time value grows by about 878 per revolution.
		final PairNonNull<Long, Long> result = mGeneratorRpmWheelRevs.next(uptimeMillis);

		if (result == null) {
			return;
		}

		// The wheel count stays a long, while the event time is narrowed to an int.
		final Long wheelRevCount = result.first.longValue();
		final Integer wheelRevTime1024 = result.second.intValue();

		// The crank fields are null here, so the helper sees only wheel data.
		CSCM_Packet packet = new CSCM_Packet(timestamp, elapsedRealtime, null, null, wheelRevCount, wheelRevTime1024);

		Log.v(TAG(), "SIMULATING", packet);

		mHelperCscm.processPacket(packet);
	}

}
