/*
 * Reads a tyre pressure sensor over a custom ANT channel and turns each device-specific page into
 * a packet. The constructor builds an ANTCustomPcc from a channel configuration derived from the
 * connection parameters. Its overrides give the PCC this device's tag and handler and send raw
 * page bytes to onANTDataPageDeviceTypeSpecific. requestAccess opens the channel synchronously and
 * reports the outcome in the same form as a plugin callback. init registers a TyrePressureHelper.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.characteristics.TyrePressureHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPcc;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.tyrepressure.ANTTyrePressurePacket;

public class ANTDeviceTyrePressure extends ANTDevice {

	public final String TAG;

	public final ANTCustomPcc mANTCustomPcc;
	
	public ANTDeviceTyrePressure(Context context, ANTConnectionParams antConnectionParams, BaseDevice.Observer observer) {
		super(context, antConnectionParams, observer, true);
		TAG = "ANTDeviceTyrePressure:" + antConnectionParams.getDeviceNumber();

		// The anonymous subclass receives only device-specific pages here, each as a raw byte
		// array.
		mANTCustomPcc  = new ANTCustomPcc(mDeviceStateChangeReceiver, ANTChannelCfg.fromANTConnectionParams(antConnectionParams), 
				antConnectionParams.getName()) {
			@Override
			public String TAG() {
				return ANTDeviceTyrePressure.this.TAG;
			}

			@Override
			public Handler getThread() {
				return ANTDeviceTyrePressure.this.getThread();
			}

			@Override
			public void onANTDataPageDeviceSpecific(byte[] antDataPage) {
				ANTDeviceTyrePressure.this.onANTDataPageDeviceTypeSpecific(antDataPage);
			}
		};
	}

	@Override
	public String TAG() {
		return TAG;
	}

	@Override
	public void init() {
		super.init();

		ANTHelper.Observer helperObserver = getHelperObserver();
		registerHelper(new TyrePressureHelper(helperObserver));
	}

	@Override
	public void requestAccess(Context context) {

		// The boolean from the custom PCC is mapped to SUCCESS or OTHER_FAILURE. The device state
		// is read right after, so both reach onRequestAccessResult together.
		boolean rtnval = mANTCustomPcc.requestAccess(context);

		RequestAccessResult result = (rtnval) ? RequestAccessResult.SUCCESS : RequestAccessResult.OTHER_FAILURE;
		DeviceState state = mANTCustomPcc.getCurrentDeviceState();

		Log.ve(TAG, rtnval, "requestAccess", ToString.ok(rtnval), state);
		onRequestAccessResult(mANTCustomPcc, result, state);
	}

	@Override
	public boolean sendAcknowledgedData(Object object, byte[] acknowledgedData) {
		Log.e(TAG, "sendAcknowledgedData unexpected");
		return false;
	}

	// ======================================================================================
	// Internal
	// ======================================================================================

	private void onANTDataPageDeviceTypeSpecific(byte[] data) {
		// Only 8-byte pages are decoded; any other length is logged and dropped without touching
		// the decoder.
		if (data.length != 8) {
			Log.e(TAG, "onANTDataPageDeviceSpecific invalid length", data.length);
			return;
		}
		
		// The decoder comes from the shared sDecoderRef and is reset with the new bytes, so no
		// state from an earlier page carries over.
		Decoder decoder = sDecoderRef.get();
		decoder.reset(data);
		
		Packet packet = ANTTyrePressurePacket.create(decoder);
		
		// ANTTyrePressurePacket.create returns null when the bytes don't decode. Such a page is
		// logged with its raw contents and produces no packet.
		if (packet == null) {
			Log.w(TAG, "onANTDataPageDeviceSpecific decode FAILED", ToString.obj(data));
		} else {
			processPacket(packet);
		}
	}

}
