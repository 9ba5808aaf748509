/*
 * Connects an ANT+ muscle oxygen sensor through ANTCustomPccMoxy, subclassed in the constructor so
 * that it takes this device's tag and thread and forwards each data page here. The constructor
 * creates three helpers, and init registers them. requestAccess asks the custom PCC for access and
 * reports the outcome with the PCC's current state. It then hands this device to the session
 * control helper, so session commands go out through sendAcknowledgedData. Measurement pages
 * become MuscleOxygenPacket values for the helpers; other page types are logged and dropped.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.ANTPlusMuscleOxygenSessionStateControlHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.HemoglobinConcentrationHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.SaturatedHemoglobinHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPccMoxy;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTDataPageMoxy;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTMoxyMeasurementPage;

/**
 * ANT+ muscle oxygen sensor on a custom PCC. Measurement pages become muscle oxygen packets for
 * the hemoglobin helpers.
 */
public class ANTDeviceMoxy extends ANTDevice {

	public final String TAG;

	public final SaturatedHemoglobinHelper mSaturatedHemoglobinHelper;

	public final HemoglobinConcentrationHelper mHemoglobinConcentrationHelper;

	/**
	 * Created in the constructor rather than in init, so this field is set before requestAccess
	 * gives the session helper its control interface.
	 */
	public final ANTPlusMuscleOxygenSessionStateControlHelper mSessionStateControlHelper;

	public final ANTCustomPccMoxy mANTCustomPccMoxy;

	public ANTDeviceMoxy(Context context, ANTConnectionParams antConnectionParams, BaseDevice.Observer observer) {
		super(context, antConnectionParams, observer, true);
		TAG = "ANTDeviceMoxy:" + antConnectionParams.getDeviceNumber();

		// One helper observer is shared by all three helpers.
		CharacteristicHelper.Observer helperObserver = getHelperObserver();
		mSaturatedHemoglobinHelper = new SaturatedHemoglobinHelper(helperObserver);
		mHemoglobinConcentrationHelper = new HemoglobinConcentrationHelper(helperObserver);
		mSessionStateControlHelper = new ANTPlusMuscleOxygenSessionStateControlHelper(helperObserver);

		mANTCustomPccMoxy = new ANTCustomPccMoxy(antConnectionParams, mDeviceStateChangeReceiver) {
			@Override
			public String TAG() {
				return ANTDeviceMoxy.this.TAG;
			}

			@Override
			public Handler getThread() {
				// Gives the PCC the same Handler that this device returns from getThread.
				return ANTDeviceMoxy.this.getThread();
			}

			@Override
			public void onANTDataPageMoxy(ANTDataPageMoxy page) {
				ANTDeviceMoxy.this.onANTDataPageMoxy(page);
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
		registerHelper(mSaturatedHemoglobinHelper);
		registerHelper(mHemoglobinConcentrationHelper);
		registerHelper(mSessionStateControlHelper);
	}

	@Override
	public void requestAccess(Context context) {
		boolean rtnval = mANTCustomPccMoxy.requestAccess(context);

		// The custom PCC reports only a boolean, so every failure is reported as OTHER_FAILURE.
		RequestAccessResult result = (rtnval) ? RequestAccessResult.SUCCESS : RequestAccessResult.OTHER_FAILURE;
		// The state is read right after the request, whatever its outcome, and reported together
		// with the result.
		DeviceState state = mANTCustomPccMoxy.getCurrentDeviceState();

		Log.ve(TAG, rtnval, "requestAccess", ToString.ok(rtnval), state);
		onRequestAccessResult(mANTCustomPccMoxy, result, state);

		// Session commands from the control helper are sent through this device.
		mSessionStateControlHelper.setControlInterface(this);
	}

	@Override
	public boolean sendAcknowledgedData(Object client, byte[] data) {
		// The session control helper reaches this method once requestAccess has set this device as
		// its control interface. The client object and bytes go straight to the PCC, and the PCC's
		// boolean is returned.
		return mANTCustomPccMoxy.sendAcknowledgedData(client, data);
	}

	// ======================================================================================
	// Internal
	// ======================================================================================

	public final void onANTDataPageMoxy(ANTDataPageMoxy page) {
		// Only MEASUREMENT pages are decoded; every other page type falls to the default branch.
		switch (page.getANTDataPageMoxyType()) {
			case MEASUREMENT: {
				// The cast relies on a page of type MEASUREMENT being an ANTMoxyMeasurementPage.
				ANTMoxyMeasurementPage measurement = (ANTMoxyMeasurementPage) page;
				// Each reading travels with its own reading state: total hemoglobin concentration
				// first, then saturated hemoglobin percent.
				processPacket(new MuscleOxygenPacket(
						toOpticalMeasurementState(measurement.getTotalHemoglobinConcentrationReadingState()),
						measurement.getTotalHemoglobinConcentration(),
						toOpticalMeasurementState(measurement.getCurrentSaturatedHemoglobinPercentReadingState()),
						measurement.getCurrentSaturatedHemoglobinPercent()));
				break;
			}
			default:
				Log.v(TAG, "onANTDataPageMoxy ignored", page);
				break;
		}
	}

	public static OpticalMeasurementState toOpticalMeasurementState(ANTMoxyMeasurementPage.ReadingState readingState) {
		// VALID and AMBIENT_LIGHT_TOO_HIGH map one to one, and every other reading state becomes
		// INVALID, so any further constant of ReadingState is treated as invalid. A null
		// readingState throws NullPointerException in this switch.
		switch (readingState) {
			case VALID:
				return OpticalMeasurementState.VALID;
			case AMBIENT_LIGHT_TOO_HIGH:
				return OpticalMeasurementState.AMBIENT_LIGHT_TOO_HIGH;
			default:
				return OpticalMeasurementState.INVALID;
		}
	}

}
