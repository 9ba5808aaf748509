/*
 * Simulates a display unit that also carries a barometer, with no radio behind either. init builds
 * a BaromHelper and an RFLKT_Helper and registers both. On each slow poll, two sine generators are
 * sampled at elapsedRealtime and the result is fed to the barometer helper as a DWE_Packet. The
 * display helper's writes never reach a device: its overridden executeWriteCommand passes each
 * command to simHelperRflkt, which builds a canned response and posts it back to the helper
 * through mHandler. Both helpers exist only after init, and simHelperDwe logs and returns until
 * then.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.characteristics.BaromHelper;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.characteristics.RFLKT_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_Packet;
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

	/**
	 * Sampled at the same elapsedRealtime as the temperature generator above. The first two
	 * arguments are the minimum and maximum, the same order SIMRevsGenerator1024 uses for its rpm
	 * sine. The third argument is 30000 here and 600000 for temperature.
	 */
	public final IValueGenerator mGeneratorPressureNpM2 = new SineWaveGenerator(101025.0d, 101625.0d, 30 * 1000d);

	/**
	 * Stays null until init runs, and simHelperDwe checks for that.
	 */
	public BaromHelper mHelperBarom = null;

	public SIMDeviceRflkt(Context context, ConnectionParams cp, Observer listener) {
		super(context, cp, listener);
	}

	@Override
	public void init() {
		super.init();

		// The barometer helper reports to the base class's mHelperObserver, while the display
		// helper below gets its own DisplayObserver.
		mHelperBarom = new BaromHelper(mHelperObserver);

		registerHelper(mHelperBarom);

		// The overridden write path reports QUEUE_COMMAND_OK straight away, whatever
		// expectedPacketType and delayMs ask for. Any response reaches the helper later, through
		// simHelperRflkt.
		mHelperRflkt = new RFLKT_Helper(new DisplayObserver(), BTLECharacteristic.Type.DISPLAY_CONTROL_POINT,
				BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT, getContext()) {
			@Override
			public BTLEQueueResult executeWriteCommand(BTLECharacteristic.Type charType, byte[] cmd, int expectedPacketType, int delayMs) {
				simHelperRflkt(charType, cmd);
				return BTLEQueueResult.QUEUE_COMMAND_OK;
			}

			// With no real characteristics to guard, exclusive mode is always granted, and
			// releasing it always succeeds.
			@Override
			public boolean requestExclusiveMode(String owner, BTLECharacteristic.Type... characteristics) {
				return true;
			}

			@Override
			public boolean releaseExclusiveMode(String owner) {
				return true;
			}
		};
		registerHelper(mHelperRflkt);
	}

	/* Display simulation */
	public RFLKT_Helper mHelperRflkt = null;

	/**
	 * The display helper's observer. The simulated display takes the helper's writes itself, so
	 * there is no BTLE device under it.
	 */
	public class DisplayObserver extends MyHelperObserver implements ControlPointHelper.Observer {

		/**
		 * Reports 20 bytes as the largest packet size to the display helper.
		 */
		@Override
		public int getMaxPacketSize() {
			return 20;
		}

		@Override
		public BTLEDevice getBtleDevice() {
			return null;
		}
	}

	@Override
	public void onPollFast(long timestamp, long elapsedRealtime, long uptimeMillis) {

	}

	/**
	 * Barometer values are produced only at the slow poll rate, and the fast poll does nothing for
	 * this unit.
	 */
	@Override
	public void onPollSlow(long timestamp, long elapsedRealtime, long uptimeMillis) {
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

		// Both generators are read at the same elapsedRealtime, so the pressure and temperature in
		// one packet belong to the same instant.
		final double pressureNpM2 = mGeneratorPressureNpM2.get(elapsedRealtime);
		final double tempDegC = mGeneratorTempDegC.get(elapsedRealtime);

		DWE_Packet packet = new DWE_Packet(timestamp, elapsedRealtime, pressureNpM2, tempDegC);

		Log.v(TAG(), "SIMULATING", packet);

		mHelperBarom.processPacket(packet);
	}

	//
	// Simulate the display's data transfer responses
	//
	public final void simHelperRflkt(BTLECharacteristic.Type charType, byte[] cmd) {
		// Reads cmd[0] below, so any data transfer command must hold at least one byte.
		if (charType != BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT) {
			return; // display control requests get no response
		}
		// The display holds no configuration, so the hash never matches and the whole
		// configuration is transferred. Every other transfer request succeeds; page element
		// updates have no response packet.
		final DTCPR_Packet packet = DTCPR_Packet.create(new Decoder(new byte[]{cmd[0], (byte) (cmd[0] == 10 ? 0 : 1)}));
		if (packet == null) {
			return;
		}

		Log.v(TAG(), "SIMULATING", packet);

		// Posting defers processing to mHandler's thread. The response is therefore handled after
		// executeWriteCommand has returned, not inside the helper's own write call.
		mHandler.post(() -> mHelperRflkt.processPacket(packet));
	}

}
