/*
 * Turns Shimano-specific ANT pages into connector packets and button events. An anonymous
 * ANTCustomPccShim, built in the constructor, forwards each decoded page to onANTDataPageShim,
 * which dispatches it by page type. Bike-status pages store the front and rear gear counts in
 * mNumberOfGearsFront and mNumberOfGearsRear. Battery-and-speeds pages later read those counts to
 * build GearStatus values, so a gear total stays -1 until a valid bike-status page has arrived.
 * Switch-status pages are checked against the last sequence number kept per switch in mSequences,
 * so that each press is reported once. Access is requested synchronously through the shim and
 * reported through onRequestAccessResult.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.ButtonInput;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.characteristics.ButtonInputHelper;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPccShim;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;
import com.ralrevio.connector.pages.shimano.ANTDataPageShim;
import com.ralrevio.connector.pages.shimano.ANTDataPageShimBattSpeeds;
import com.ralrevio.connector.pages.shimano.ANTDataPageShimBikeStatus;
import com.ralrevio.connector.pages.shimano.ANTDataPageShimSwitchStatus;
import com.ralrevio.connector.pages.shimano.ShiftingFeatureStatus;
import com.ralrevio.connector.pages.shimano.ShimanoRemoteSwitch;

import java.util.EnumMap;
import java.util.Map;

public class ANTDeviceShimanoDi2 extends ANTDevice {

	public final String TAG;

	/**
	 * Holds the last sequence number seen for each remote switch. A switch missing from the map
	 * has not reported yet, which lets onANTDataPageShimSwitchStatus treat its first page as a
	 * baseline.
	 */
	public final Map<ShimanoRemoteSwitch, Integer> mSequences = new EnumMap<ShimanoRemoteSwitch, Integer>(
			ShimanoRemoteSwitch.class);

	public final ButtonInputHelper mButtonInputHelper;
	public final GearSelectionHelper mGearSelectionHelper;

	public final ANTCustomPccShim mANTCustomPccShim;

	public ANTDeviceShimanoDi2(Context context, ANTConnectionParams antConnectionParams, BaseDevice.Observer observer,
			boolean debugMode) {
		super(context, antConnectionParams, observer, debugMode);
		// The device number makes the tag distinct per sensor, e.g. device 1234 logs as
		// ANTDeviceShimanoDi2:1234.
		TAG = "ANTDeviceShimanoDi2:" + antConnectionParams.getDeviceNumber();
		{
			// Both helpers share one helper observer obtained from the base device.
			ANTHelper.Observer helperObserver = getHelperObserver();
			mButtonInputHelper = new ButtonInputHelper(helperObserver);
			mGearSelectionHelper = new GearSelectionHelper(helperObserver);
		}

		// This anonymous subclass routes each decoded page back to this device and gives the shim
		// this device's tag and handler.
		mANTCustomPccShim = new ANTCustomPccShim(antConnectionParams, mDeviceStateChangeReceiver) {

			@Override
			public void onANTDataPageShim(ANTDataPageShim antDataPageShim) {
				ANTDeviceShimanoDi2.this.onANTDataPageShim(antDataPageShim);
			}

			@Override
			public String TAG() {
				return ANTDeviceShimanoDi2.this.TAG;
			}

			@Override
			public Handler getThread() {
				return ANTDeviceShimanoDi2.this.getThread();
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
		registerHelper(mButtonInputHelper);
		mButtonInputHelper.registerCapabilities();
		registerHelper(mGearSelectionHelper);
	}

	@Override
	public void requestAccess(Context context) {
		// The shim answers synchronously with a boolean. It is mapped onto the plugin's result
		// enum so the base class gets the same arguments as from a plugin callback, with any
		// failure collapsed into OTHER_FAILURE.
		boolean rtnval = mANTCustomPccShim.requestAccess(context);

		RequestAccessResult result = (rtnval) ? RequestAccessResult.SUCCESS : RequestAccessResult.OTHER_FAILURE;
		DeviceState state = mANTCustomPccShim.getCurrentDeviceState();

		Log.ve(TAG, rtnval, "requestAccess", ToString.ok(rtnval), state);
		onRequestAccessResult(mANTCustomPccShim, result, state);
	}

	@Override
	public boolean sendAcknowledgedData(Object object, byte[] acknowledgedData) {
		Log.e(TAG, "sendAcknowledgedData unexpected");
		return false;
	}

	// ======================================================================================
	// Internals
	// ======================================================================================

	public final GearSelection.GearStatus createGearStatus(ANTDataPageShimBattSpeeds page,
			GearSelection.GearType gearType) {
		// A negative gear index yields null. If no valid bike-status page has arrived yet, the
		// gear count passed on is -1.
		int gearIndex = page.getGearIndex(gearType);

		if (gearIndex >= 0) {
			int numberOfGears = getNumberOfGears(gearType);
			return new GearSelection.GearStatus(gearType, gearIndex, numberOfGears);
		} else {
			Log.w(TAG, "createGearStatus invalid current gear");
			return null;
		}

	}

	// Initialized to -1, set from ANTDataPageShimBikeStatus pages
	public int mNumberOfGearsFront = -1;
	public int mNumberOfGearsRear = -1;

	/**
	 * Any type besides FRONT and REAR triggers Logger.assert_ with the type's name and returns -1.
	 */
	public final int getNumberOfGears(GearSelection.GearType gear) {
		switch (gear) {
		case FRONT:
			return mNumberOfGearsFront;
		case REAR:
			return mNumberOfGearsRear;
		}

		Logger.assert_(gear.name());
		return -1;
	}

	/**
	 * Each page is cast to the subclass matching its reported type, and types not listed here are
	 * ignored without logging.
	 */
	public final void onANTDataPageShim(ANTDataPageShim page) {
		switch (page.getANTDataPageShimType()) {
		case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
			onANTDataPageShimBattSpeeds((ANTDataPageShimBattSpeeds) page);
			break;

		case BIKE_STATUS:
			onANTDataPageShimBikeStatus((ANTDataPageShimBikeStatus) page);
			break;

		case SWITCH_STATUS:
			onANTDataPageShimSwitchStatus((ANTDataPageShimSwitchStatus) page);
			break;
		}
	}

	public final void onANTDataPageShimBattSpeeds(ANTDataPageShimBattSpeeds page) {
		Log.v(TAG, "onANTDataPageShimBattSpeeds", page);

		{
			int batteryLevelPercent = page.getBatteryLevelPercent();

			// Only 0 to 100 inclusive is forwarded. For example, 101 or -1 is logged and dropped,
			// while the gear part of the page is still processed.
			if (batteryLevelPercent < 0 || batteryLevelPercent > 100) {
				Log.w(TAG, "onANTDataPageShimBattSpeeds invalid batteryLevelPercent", batteryLevelPercent);
			} else {
				processPacket(new BatteryPercentPacket(batteryLevelPercent));
			}
		}

		{
			GearSelection.GearStatus frontGearStatus = createGearStatus(page, GearSelection.GearType.FRONT);
			GearSelection.GearStatus rearGearStatus = createGearStatus(page, GearSelection.GearType.REAR);
			
			// A packet is sent when at least one side is valid, so it may carry a null status. For
			// example, a front index of -1 with a rear index of 4 yields a packet with a null
			// front and a rear status.
			if (frontGearStatus == null && rearGearStatus == null) {
				Log.w(TAG, "onANTDataPageShimBattSpeeds no front nor rear GearStatus");
			} else {
				processPacket(new GearSelectionPacket(frontGearStatus, rearGearStatus));
			}
		}
	}

	public final void onANTDataPageShimBikeStatus(ANTDataPageShimBikeStatus page) {
		Log.v(TAG, "onANTDataPageShimBikeStatus", page);

		// A count is only overwritten when the page marks that side VALID, so a later invalid
		// status keeps the last good value.
		if (page.getFrontShiftingStatus() == ShiftingFeatureStatus.VALID) {
			mNumberOfGearsFront = page.getMaxFrontSpeeds();
		}

		if (page.getRearShiftingStatus() == ShiftingFeatureStatus.VALID) {
			mNumberOfGearsRear = page.getMaxRearSpeeds();
		}
	}

	public final void onANTDataPageShimSwitchStatus(ANTDataPageShimSwitchStatus page) {
		Log.v(TAG, "onANTDataPageShimSwitchStatus", page);

		for (ShimanoRemoteSwitch shimanoRemoteSwitch : ShimanoRemoteSwitch.VALUES) {
			ANTDataPageShimSwitchStatus.SwitchStatus switchStatus = page.getSwitchStatus(shimanoRemoteSwitch);

			int sequence = switchStatus.getSequenceNumber();

			// put stores the new sequence before any check and returns the previous one, so the
			// baseline is recorded even for pages that are then skipped.
			Integer lastSequence = mSequences.put(shimanoRemoteSwitch, sequence);

			ANTDataPageShimSwitchStatus.SwitchCommand switchCommand = switchStatus.getCommand();

			// A switch's first page is skipped only when it is a RELEASE. For example, a first
			// page with seq 5 RELEASE stores 5 and emits nothing, a later seq 5 counts as a
			// repeat, and seq 6 with a command that maps to a button action is dispatched.
			if ((lastSequence != null) || (switchCommand != ANTDataPageShimSwitchStatus.SwitchCommand.RELEASE)) {

				ButtonInput.ButtonAction buttonAction = switchCommand.asButtonInputAction();

				// A command with no ButtonInput equivalent is dropped, though its sequence number
				// has already been stored.
				if (buttonAction == null) {
					continue;
				}

				if (lastSequence != null) {
					int last = lastSequence.intValue();
					if (sequence == last) {
						// This is the same button press as we've already received
						continue;
					}
				}

				ButtonInput.ButtonPosition buttonPosition = shimanoRemoteSwitch.asButtonInputPosition();

				// Events are dispatched at most once per new sequence number per switch, in the
				// order of ShimanoRemoteSwitch.VALUES.
				mButtonInputHelper.processButtonEvent(buttonPosition, buttonAction);
			}
		}
	}

}
