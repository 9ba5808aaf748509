/*
 * Runs an ANT+ muscle oxygen sensor through the shared custom-channel base class, using the muscle
 * oxygen channel config. It decodes device-specific pages and forwards decoded pages and
 * acknowledged-data events to a Parent. Each Parent call is posted to mHandler, so the Parent
 * receives them on that handler's thread rather than on the thread that delivered them.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenDataPage;

public class ANTCustomPccMuscleOxygen extends ANTCustomPcc {
	
	private static final Logger L = new Logger("ANTCustomPccMuscleOxygen");
	
	public static interface Parent {		
		
		public void onNewDataPage(ANTPlusMuscleOxygenDataPage dataPage);
		
		public void onAcknowledgedDataRequestResult(CommandRequestResult commandRequestResult);
		
		public void onCanSendAcknowledgedData();
		
	}
	
	/**
	 * Receives every decoded page and acknowledged-data event, always through a task posted to
	 * mHandler.
	 */
	private final Parent mParent;
	
	public ANTCustomPccMuscleOxygen(Context context, ANTSensorConnectionParams sensorConnectionParams,
			AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver, Parent parent) {
		super(context, sensorConnectionParams, deviceStateChangeReceiver, ANTChannelCfg.CHANNEL_CONFIG_MOXY);
		mParent = parent;
	}
	
	@Override
	protected String getPluginPrintableName() {
		return "ANT+ Muscle Oxygen";
	}
	
	@Override
	protected void processDeviceTypeSpecificPage(final ANTDataPage antDataPage) {
		final ANTPlusMuscleOxygenDataPage dataPage = ANTPlusMuscleOxygenDataPage.Factory
				.create(antDataPage.getDataMessagePayload());
		// Payloads the factory cannot turn into a muscle oxygen page are dropped without logging
		// or notifying the Parent.
		if (dataPage == null) {
			return;
		}
		
		// The runnable captures the final dataPage, so the Parent gets this exact page object even
		// though it runs later on the handler.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mParent.onNewDataPage(dataPage);
			}
		});
	}
	
	@Override
	protected Logger L() {
		return L;
	}
	
	@Override
	protected void onAcknowledgedDataRequestResult(final CommandRequestResult commandRequestResult) {
		L.v("onAcknowledgedDataRequestResult", commandRequestResult);
		// Logging happens on the calling thread; the Parent sees the result only once the posted
		// task runs.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mParent.onAcknowledgedDataRequestResult(commandRequestResult);
			}
		});
	}
	
	@Override
	protected void onCanSendAcknowledgedData() {
		L.v("onCanSendAcknowledgedData");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mParent.onCanSendAcknowledgedData();
			}
		});
	}
}
