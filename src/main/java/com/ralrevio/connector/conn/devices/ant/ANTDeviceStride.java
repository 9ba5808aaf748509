/*
 * Connects to an ANT+ stride sensor through the plugin's AntPlusStrideSdmPcc and converts its
 * events into RSCM_Packet values. requestAccess starts the plugin request, and the access receiver
 * reports the result to the base class. When the receiver is given a PCC, it subscribes the four
 * event receivers. Each receiver builds a packet holding a single field and passes it to
 * processPacket. The cadence and speed receivers share the MustLock flags, which are read and
 * written only under synchronized(ML), latch once a positive value is seen and are never cleared
 * in this class.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * @see AntPlusStrideSdmPcc
 */
public class ANTDeviceStride extends ANTDevice {

	public final String TAG;

	/**
	 * Holder for the two support flags. Its private constructor limits creation to this class, and
	 * the single instance ML also serves as the lock for both flags.
	 */
	public static class MustLock {
		public boolean detectedCadenceSupport = false;
		public boolean detectedSpeedSupport = false;

		private MustLock() {
		}
	}

	public final MustLock ML = new MustLock();

	public final AntPlusStrideSdmPcc.IStrideCountReceiver mStrideCountReceiver = new AntPlusStrideSdmPcc.IStrideCountReceiver() {
		@Override
		public void onNewStrideCount(final long estTimestamp, final EnumSet eventFlags,
				final long strideCount) {

			// Two steps per stride
			RSCM_Packet packet = new RSCM_Packet();
			// For example, a stride count of 150 becomes 300 accumulated steps.
			packet.setAccumulatedSteps(strideCount * 2L);

			processPacket(packet);
		}
	};

	public final AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver mInstantaneousCadenceReceiver = new AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver() {
		@Override
		public void onNewInstantaneousCadence(final long estTimestamp, final EnumSet eventFlags,
				final BigDecimal strideCountCadenceRpm) {

			synchronized (ML) {

				// Cadence is only reported once a non-zero value has been seen
				if (strideCountCadenceRpm.compareTo(BigDecimal.ZERO) == 1) {
					ML.detectedCadenceSupport = true;
				}

				// Once the flag is set, later readings of zero are still reported as 0 rather than
				// dropped.
				if (ML.detectedCadenceSupport) {
					RSCM_Packet packet = new RSCM_Packet();
					// The cadence is doubled like the step count and truncated by intValue, e.g.
					// 85.7 becomes 171.4 and is sent as 171.
					packet.setCadenceRpm(strideCountCadenceRpm.multiply(new BigDecimal(2)).intValue());

					processPacket(packet);
				}
			}
		}
	};

	public final AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver mInstantaneousSpeedReceiver = new AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver() {
		@Override
		public void onNewInstantaneousSpeed(final long estTimestamp, final EnumSet eventFlags,
				final BigDecimal instantaneousSpeedMetersPerSecond) {

			synchronized (ML) {

				// Speed is only reported once a non-zero value has been seen
				if (instantaneousSpeedMetersPerSecond.compareTo(BigDecimal.ZERO) == 1) {
					ML.detectedSpeedSupport = true;
				}

				if (ML.detectedSpeedSupport) {
					RSCM_Packet packet = new RSCM_Packet();
					// Speed is passed on in metres per second as a double, with no scaling.
					packet.setSpeedMps(instantaneousSpeedMetersPerSecond.doubleValue());

					processPacket(packet);
				}
			}
		}
	};

	public final AntPlusStrideSdmPcc.IDistanceReceiver mDistanceReceiver = new AntPlusStrideSdmPcc.IDistanceReceiver() {
		@Override
		public void onNewDistance(final long estTimestamp, final EnumSet eventFlags,
				final BigDecimal distanceMeters) {

			// Zero and negative distances produce no packet, and unlike speed and cadence there is
			// no latch here.
			if (distanceMeters.compareTo(BigDecimal.ZERO) == 1) {
				RSCM_Packet packet = new RSCM_Packet();
				// Distance is scaled to tenths of a metre and truncated, e.g. 12.34 m becomes
				// 123.4 and is sent as 123.
				packet.setTotalDistance_1_10m(distanceMeters.multiply(new BigDecimal(10)).longValue());

				processPacket(packet);
			}
		}
	};

	/**
	 * Reports the access result and, when a PCC is available, subscribes to its stride count, cadence, speed and
	 * distance events.
	 */
	public final AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> mPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc>() {
		@Override
		public void onResultReceived(AntPlusStrideSdmPcc pcc, RequestAccessResult requestAccessResult,
				final DeviceState initialDeviceState) {
			Log.i(TAG, "<< PCC onResultReceived", requestAccessResult, initialDeviceState);

			// A null result skips both the base-class report and the subscriptions.
			if (requestAccessResult == null) {
				Log.e(TAG, "onResultReceived requestAccessResult null");
				return;
			}

			onRequestAccessResult(pcc, requestAccessResult, initialDeviceState);

			// Subscriptions are made only when the plugin returned a PCC, and the result has
			// already been reported either way.
			if (pcc != null) {
				Log.d(TAG, ">> PCC subscribeStrideCountEvent");
				pcc.subscribeStrideCountEvent(mStrideCountReceiver);

				Log.d(TAG, ">> PCC subscribeInstantaneousCadenceEvent");
				pcc.subscribeInstantaneousCadenceEvent(mInstantaneousCadenceReceiver);

				Log.d(TAG, ">> PCC subscribeInstantaneousSpeedEvent");
				pcc.subscribeInstantaneousSpeedEvent(mInstantaneousSpeedReceiver);

				Log.d(TAG, ">> PCC subscribeDistanceEvent");
				pcc.subscribeDistanceEvent(mDistanceReceiver);
			}
		}
	};

	public ANTDeviceStride(Context context, ANTConnectionParams antConnectionParams, BaseDevice.Observer observer) {
		super(context, antConnectionParams, observer, true);
		TAG = "ANTDeviceStride:" + antConnectionParams.getDeviceNumber();
	}

	@Override
	public String TAG() {
		return TAG;
	}
	
	@Override
	public void init() {
		super.init();
		registerHelper(new RSCM_Helper(getHelperObserver()));
	}

	@Override
	public void requestAccess(Context context) {
		Log.d(TAG, ">> PCC requestAccess AntPlusStrideSdmPcc");

		// The result arrives later in mPluginAccessResultReceiver, while device state changes go
		// to the base class's mDeviceStateChangeReceiver.
		AntPlusStrideSdmPcc.requestAccess(context, getDeviceNumber(), 0, mPluginAccessResultReceiver,
				mDeviceStateChangeReceiver);
	}

	@Override
	public boolean sendAcknowledgedData(Object object, byte[] acknowledgedData) {
		Log.e(TAG, "sendAcknowledgedData unexpected");
		return false;
	}

}
