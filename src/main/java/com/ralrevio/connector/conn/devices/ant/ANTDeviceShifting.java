/*
 * Turns shifting data pages from a custom ANT channel into gear selection packets for this device.
 * The constructor builds an anonymous custom PCC whose callbacks lead back here: it reuses this
 * device's tag and Handler and forwards each device-specific page to
 * onANTDataPageDeviceTypeSpecific. That method decodes the page through the shifting page factory
 * and builds a packet only from a system status page, with one gear status for the front and one
 * for the rear. requestAccess maps the PCC's boolean answer onto the base device's access result,
 * and acknowledged data sends are refused.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPcc;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;
import com.ralrevio.connector.pages.antplus.shifting.ANTDataPageShifting;
import com.ralrevio.connector.pages.antplus.shifting.ANTDataPageShiftingSystemStatus;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingDataPageFactory;

/**
 * ANT+ electronic shifting device on a custom PCC. Shifting system pages become gear selection
 * packets.
 */
public class ANTDeviceShifting extends ANTDevice {

	/**
	 * Holds "ANTDeviceShifting:" plus the device number, so device number 1234 gives
	 * "ANTDeviceShifting:1234"; the anonymous PCC returns this same string from its own TAG().
	 */
	public final String TAG;

	public final ANTCustomPcc mANTCustomPcc;

	public ANTDeviceShifting(Context context, ANTConnectionParams antConnectionParams, BaseDevice.Observer observer) {
		super(context, antConnectionParams, observer, true);
		TAG = "ANTDeviceShifting:" + antConnectionParams.getDeviceNumber();

		// Assigned after super(...), so the base device's mDeviceStateChangeReceiver already
		// exists when it is handed to the PCC.
		mANTCustomPcc = new ANTCustomPcc(mDeviceStateChangeReceiver, ANTChannelCfg.fromANTConnectionParams(antConnectionParams),
				antConnectionParams.getName()) {
			@Override
			public String TAG() {
				return ANTDeviceShifting.this.TAG;
			}

			@Override
			public Handler getThread() {
				// The PCC gets the same Handler as this device rather than one of its own.
				return ANTDeviceShifting.this.getThread();
			}

			@Override
			public void onANTDataPageDeviceSpecific(byte[] antDataPage) {
				ANTDeviceShifting.this.onANTDataPageDeviceTypeSpecific(antDataPage);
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
		// Registered after super.init() so the base init runs first; the helper reports through
		// the device's helper observer.
		registerHelper(new GearSelectionHelper(getHelperObserver()));
	}

	@Override
	public void requestAccess(Context context) {
		boolean rtnval = mANTCustomPcc.requestAccess(context);

		// The custom PCC reports only a boolean, so every failure is reported as OTHER_FAILURE.
		RequestAccessResult result = (rtnval) ? RequestAccessResult.SUCCESS : RequestAccessResult.OTHER_FAILURE;
		// Read after the request call, so the state passed on is the one that follows the request.
		DeviceState state = mANTCustomPcc.getCurrentDeviceState();

		Log.ve(TAG, rtnval, "requestAccess", ToString.ok(rtnval), state);
		onRequestAccessResult(mANTCustomPcc, result, state);
	}

	@Override
	public boolean sendAcknowledgedData(Object object, byte[] acknowledgedData) {
		// This device sends no acknowledged data: every call logs an error and reports failure
		// with false.
		Log.e(TAG, "sendAcknowledgedData unexpected");
		return false;
	}

	// ======================================================================================
	// Internal
	// ======================================================================================

	private void onANTDataPageDeviceTypeSpecific(byte[] data) {
		final ANTDataPageShifting page = ANTPlusShiftingDataPageFactory.create(data);
		// The factory may give another page type or null; instanceof is false for both, so those
		// pages are logged and dropped.
		if (!(page instanceof ANTDataPageShiftingSystemStatus)) {
			Log.w(TAG, "onANTDataPageDeviceSpecific page not decoded", ToString.obj(data));
			return;
		}

		final ANTDataPageShiftingSystemStatus status = (ANTDataPageShiftingSystemStatus) page;
		// Each side is decoded on its own, so an invalid front gear does not stop a valid rear
		// gear being reported.
		final GearSelection.GearStatus front = createGearStatus(status, GearSelection.GearType.FRONT);
		final GearSelection.GearStatus rear = createGearStatus(status, GearSelection.GearType.REAR);

		// A packet is sent when at least one side is valid. The other side may be passed as null.
		if (front == null && rear == null) {
			Log.w(TAG, "onANTDataPageDeviceSpecific no front nor rear GearStatus");
		} else {
			// For example, front invalid and rear at index 5 of 11 gives GearSelectionPacket(null,
			// rear).
			processPacket(new GearSelectionPacket(front, rear));
		}
	}

	/**
	 * @return the status, or null when the page marks the current gear invalid
	 */
	private static GearSelection.GearStatus createGearStatus(ANTDataPageShiftingSystemStatus page,
			GearSelection.GearType gearType) {
		final int gearIndex = page.getCurrentGear(gearType);
		// Any negative index counts as invalid, not only one value; zero is a valid gear index.
		if (gearIndex < 0) {
			return null;
		}
		// The total comes from the same page and the same side as the index.
		return new GearSelection.GearStatus(gearType, gearIndex, page.getTotalNumberOfGears(gearType));
	}

}
