/*
 * Base for the ANT+ sensor classes: holds the plugin handle, device record and listener, maps
 * plugin device states to a status string and a Device state, and owns access and release. Each
 * constructor parses device.address as the device number. It then calls the subclass's
 * createReceiver and, through handleReset, requestAccessToPcc, so both run before subclass field
 * initializers and constructor bodies. The state receiver here is a field initializer and is ready
 * before those calls.
 */
package com.altaza.ghostracer.ant;

import android.content.Context;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.dialog_fragments.AntDialogFragment;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.Sensor;
import com.altaza.ghostracer.shared.sensors.SensorListener;
import com.altaza.ghostracer.shared.view.WearViewTitleAbove;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

public abstract class AntSensor {

	protected String TAG = "AntSensor";
	protected AntPluginPcc pcc;
	protected SensorListener sensorListener;
	protected Context mContext;
	protected String status;
	protected PccReleaseHandle pccReleaseHandle;
	protected Device device;
	protected int deviceNumber;
	protected boolean combined = false;
	int type = Sensor.UNKOWN;

	/**
	 * Forwards every later plugin state change to setDeviceState, so status, the Device and the
	 * broadcast stay current.
	 */
	protected AntPluginPcc.IDeviceStateChangeReceiver base_IDeviceStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver(){
		@Override
		public void onDeviceStateChange(DeviceState newDeviceState){
			setDeviceState(newDeviceState.getIntValue());
		}
	};


	public AntSensor(Context context, Device device) {
		// parseInt throws NumberFormatException if the address is not a decimal integer, before
		// any receiver is created.
		this.deviceNumber = Integer.parseInt(device.address);
		this.device = device;
		this.mContext = context;
		createReceiver();
		handleReset();
	}

	public AntSensor(Context context, Device device, boolean combined){
		this.deviceNumber = Integer.parseInt(device.address);
		this.device = device;
		this.mContext = context;
		// combined is assigned before createReceiver and handleReset, so subclasses see it when
		// they request access.
		this.combined = combined;
		createReceiver();
		handleReset();
	}

	public abstract void createReceiver();

	public abstract void requestAccessToPcc();

	public abstract void subscribeToEvents();

	public void setListener(SensorListener listener) {
		this.sensorListener = listener;
	}

	public String getStatus() {
		return status;
	}

	public int getState() {
		// The method returns 0, 1 or 2 from the live state and never changes the type field; DEAD
		// and unlisted states return 0.
		int state = Device.DISCONNECTED;

		if(pcc != null) {
			switch (pcc.getCurrentDeviceState().getIntValue()) {
				case (-100):
					status = "DEAD";
					break;
				case (-1):
					status = "UNRECOGNIZED";
					state = Device.DISCONNECTED;
					break;
				case (1):
					status = "CLOSED";
					state = Device.DISCONNECTED;
					break;
				case (2):
					status = "SEARCHING";
					state = Device.CONNECTING;
					break;
				case (3):
					status = "TRACKING";
					state = Device.CONNECTED;
					break;
				case (300):
					status = "PROCESSING_REQUEST";
					state = Device.DISCONNECTED;
					break;
			}
		}
		return state;
	}

	public void setDeviceState(int deviceState) {
		String name = device.name;

		// Values outside the six listed leave status and the Device state unchanged, but the
		// current state is still broadcast below.
		switch (deviceState) {
			case (-100):
				status = "DEAD";
				this.device.setState(Device.DISCONNECTED);
				break;
			case (-1):
				status = "UNRECOGNIZED";
				this.device.setState(Device.DISCONNECTED);
				break;
			case (1):
				status = "CLOSED";
				this.device.setState(Device.DISCONNECTED);
				break;
			case (2):
				status = "SEARCHING";
				this.device.setState(Device.CONNECTING);
				break;
			case (3):
				status = "TRACKING";
				this.device.setState(Device.CONNECTED);
				break;
			case (300):
				status = "PROCESSING_REQUEST";
				this.device.setState(Device.DISCONNECTED);
				break;
		}
		Device.broadcastStateUpdateIntent(mContext, device.id, device.state);
	}

	/**
	 * Closes any earlier access handle before requesting again; during construction the handle is
	 * still null, so only the request happens.
	 */
	public void handleReset() {
		if (pccReleaseHandle != null)
			pccReleaseHandle.close();
		requestAccessToPcc();
	}

	/**
	 * Releases access before closing the handle; each step is skipped when its object was never
	 * set.
	 */
	public void onDestroy() {
		if (pcc != null)
			pcc.releaseAccess();
		if(pccReleaseHandle != null)
			pccReleaseHandle.close();
	}

	public abstract AntDialogFragment.DeviceDialogLayout getDialogLayout();

	public static WearViewTitleAbove getSenorLiveView(Context context, int type) {
		// The fixed size and flag arguments are passed unchanged; the view gets a minimum width of
		// 84 dp converted to pixels and the dark grey theme background.
		WearViewTitleAbove view = new WearViewTitleAbove(context, type, 42, true, true);
		view.setMinimumWidth((int) Conversions.convertDpToPixel(84, context));
		view.setBackgroundColor(context.getResources().getColor(R.color.custom_theme_dark_grey));
		return view;
	}
}
