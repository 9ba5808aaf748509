/*
 * Wraps an ANT+ fitness equipment (FE-C) channel. Device-specific pages from the custom PCC must
 * be exactly 8 bytes; they are decoded into FEC packets and passed to the helpers registered in
 * init. MyCPMM_Helper gives the power helper specific trainer data packets as power packets, but
 * only until a real CPMM_Packet has been seen.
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
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.CrankSpeedHelper;
import com.ralrevio.connector.conn.characteristics.GenericSpeedHelper;
import com.ralrevio.connector.conn.characteristics.fec.FECKickrHelper;
import com.ralrevio.connector.conn.characteristics.fec.FECSpinDownHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPcc;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.packets.fec.FECPacket;
import com.ralrevio.connector.packets.fec.FECSpecificTrainerDataPacket;

public class ANTDeviceFEC extends ANTDevice {

	/**
	 * Each thread gets its own Decoder, which is reset onto each page, so pages decoded on
	 * different threads never share a buffer.
	 */
	public static final ThreadLocal<Decoder> sDecoderRef = new ThreadLocal<Decoder>() {
		@Override
		public Decoder initialValue() {
			return new Decoder(new byte[0]);
		};
	};

	public final String TAG;

	public final ANTCustomPcc mANTCustomPcc;

	public ANTDeviceFEC(Context context, ANTConnectionParams antSensorConnectionParams, BaseDevice.Observer observer) {
		// Pre-discovery is always on for this device type, unlike the Crux device, which takes it
		// as a parameter.
		super(context, antSensorConnectionParams, observer, true);
		this.TAG = "ANTDeviceFEC:" + antSensorConnectionParams.getDeviceNumber();

		this.mANTCustomPcc = new ANTCustomPcc(mDeviceStateChangeReceiver, ANTChannelCfg.fromANTConnectionParams(antSensorConnectionParams),
				antSensorConnectionParams.getName()) {

			@Override
			public String TAG() {
				return TAG;
			}

			@Override
			public Handler getThread() {
				return ANTDeviceFEC.this.getThread();
			}

			@Override
			public void onANTDataPageDeviceSpecific(byte[] data) {
				ANTDeviceFEC.this.onANTDataPageDeviceTypeSpecific(data);
			}

		};
	}

	@Override
	public void init() {
		super.init();
		final ANTHelper.Observer observer = getHelperObserver();

		registerHelper(new FECKickrHelper(observer));
		registerHelper(new MyCPMM_Helper(observer));
		registerHelper(new FECSpinDownHelper(observer));

		registerHelper(new GenericSpeedHelper(observer));
		registerHelper(new CrankSpeedHelper(observer));
	}

	@Override
	public String TAG() {
		return TAG;
	}

	@Override
	public void requestAccess(Context context) {
		final boolean ok = mANTCustomPcc.requestAccess(context);
		final RequestAccessResult requestAccessResult = ok ? RequestAccessResult.SUCCESS
				: RequestAccessResult.OTHER_FAILURE;
		final DeviceState initialDeviceState = mANTCustomPcc.getCurrentDeviceState();

		Log.ve(TAG, ok, "requestAccess", ToString.ok(ok), initialDeviceState);
		onRequestAccessResult(mANTCustomPcc, requestAccessResult, initialDeviceState);
	}

	@Override
	public boolean sendAcknowledgedData(Object acknowledgeUid, byte[] broadcastData) {
		return mANTCustomPcc.sendAcknowledgedData(acknowledgeUid, broadcastData);
	}

	public final void onANTDataPageDeviceTypeSpecific(byte[] data) {
		// A page of any other length is logged and dropped before decoding starts.
		if (data.length != 8) {
			Log.e(TAG, "onANTDataPageDeviceSpecific invalid length", data.length);
			return;
		}

		Decoder decoder = sDecoderRef.get();
		decoder.reset(data);
		// A null result means the page is not one that FECPacket recognises; it is logged and
		// dropped.
		Packet packet = FECPacket.create(decoder);
		if (packet == null) {
			Log.w(TAG, "onANTDataPageDeviceSpecific decode FAILED", ToString.obj(data));
			return;
		}

		processPacket(packet);
	}

	public class MyCPMM_Helper extends CPMM_Helper {

		/**
		 * Once set, this flag stays true: after the first real CPMM_Packet, no more power packets
		 * are built from trainer data.
		 */
		public boolean supportsCPMM_Packet = false;

		public MyCPMM_Helper(CharacteristicHelper.Observer observer) {
			super(observer);
		}

		@Override
		public void processPacket(Packet packet) {
			// The base helper sees every packet first, whatever the branches below decide.
			super.processPacket(packet);

			if (supportsCPMM_Packet || packet instanceof CPMM_Packet) {
				supportsCPMM_Packet = true;
				return;
			}

			// 238: FEC specific trainer data, treated as a CPMM packet when it carries power
			if (packet.getPacketType() == 238) {
				// The cast relies on packet type 238 always being an FECSpecificTrainerDataPacket.
				FECSpecificTrainerDataPacket st = (FECSpecificTrainerDataPacket) packet;
				long timestamp = packet.getTimeMs();
				long uptimeMS = packet.getUpTimeMs();

				// The built packet keeps the source packet's wall-clock and uptime stamps; for
				// example, trainer data reporting 250 W becomes a CPMM_Packet with power 250 at
				// the same times.
				CPMM_Packet cpmmPacket = new CPMM_Packet(timestamp, uptimeMS);

				Integer powerW = st.getPowerW();
				// Trainer data without a power value produces no extra packet.
				if (powerW != null) {
					cpmmPacket.setPower(powerW);
					super.processPacket(cpmmPacket);
				}
			}

		}

	}
}
