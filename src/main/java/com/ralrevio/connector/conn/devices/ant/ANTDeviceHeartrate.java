/*
 * Connects an ANT+ heart rate strap through the AntPlusHeartRatePcc plugin. requestAccess hands
 * the plugin the access result receiver. On a non-null result, that receiver reports access to the
 * base device and, when a PCC came back, subscribes the heart rate receiver. The heart rate
 * receiver marks each event as a received packet and wraps the computed heart rate in an
 * HRM_Packet for the HRM_Helper registered in init. Sending acknowledged data is refused.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.hrm.HRM_Packet;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * ANT+ heart rate strap. Each heart rate the plugin computes is fed to the HRM helper as an
 * HRM_Packet.
 *
 * @see AntPlusHeartRatePcc
 */
public class ANTDeviceHeartrate extends ANTDevice {

	/**
	 * Built in the constructor from the device number, so log lines from several straps can be
	 * told apart.
	 */
	public final String TAG;

	public final AntPlusHeartRatePcc.IHeartRateDataReceiver mHeartRateDataReceiver = new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
		@Override
		public void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
				long heartBeatCount, BigDecimal heartBeatEventTime, AntPlusHeartRatePcc.DataState dataState) {
			if (Log.isv()) Log.v(TAG, "<< PCC onNewHeartRateData", computedHeartRate, heartBeatCount, dataState);
			onPacketReceived();

			// Only the computed heart rate goes on to the helper; the beat count, beat event time
			// and data state are only logged.
			processPacket(new HRM_Packet(computedHeartRate));
		}
	};

	/**
	 * Reports the access result and, when a PCC is available, subscribes to its heart rate events.
	 */
	public final AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> mPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
		@Override
		public void onResultReceived(AntPlusHeartRatePcc pcc, RequestAccessResult requestAccessResult,
				DeviceState initialDeviceState) {
			Log.i(TAG, "<< PCC onResultReceived", requestAccessResult, initialDeviceState);

			// A null result returns here, before onRequestAccessResult, so the base device gets no
			// access result and nothing is subscribed.
			if (requestAccessResult == null) {
				Log.e(TAG, "onResultReceived requestAccessResult null");
				return;
			}

			onRequestAccessResult(pcc, requestAccessResult, initialDeviceState);

			// The base device has already been told the result either way; data events are
			// subscribed only when a PCC came back.
			if (pcc != null) {
				Log.d(TAG, ">> PCC subscribeHeartRateDataEvent");
				pcc.subscribeHeartRateDataEvent(mHeartRateDataReceiver);
			}
		}
	};

	public ANTDeviceHeartrate(Context context, ANTConnectionParams antConnectionParams, BaseDevice.Observer observer) {
		super(context, antConnectionParams, observer, true);
		TAG = "ANTDeviceHeartrate:" + antConnectionParams.getDeviceNumber();
	}

	@Override
	public String TAG() {
		return TAG;
	}

	@Override
	public void init() {
		super.init();
		registerHelper(new HRM_Helper(getHelperObserver()));
	}

	@Override
	public void requestAccess(Context context) {
		Log.d(TAG, ">> PCC requestAccess AntPlusHeartRatePcc");
		// The result arrives later on mPluginAccessResultReceiver, and device state changes arrive
		// on the inherited mDeviceStateChangeReceiver.
		AntPlusHeartRatePcc.requestAccess(context, getDeviceNumber(), 0, mPluginAccessResultReceiver,
				mDeviceStateChangeReceiver);
	}

	@Override
	public boolean sendAcknowledgedData(Object object, byte[] acknowledgedData) {
		// Nothing is sent for this device type; the call is logged as an error and answered with
		// false.
		Log.e(TAG, "sendAcknowledgedData unexpected");
		return false;
	}

}
