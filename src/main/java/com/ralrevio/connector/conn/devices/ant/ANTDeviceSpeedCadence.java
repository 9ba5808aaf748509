/*
 * Variant of the shared speed/cadence base device that passes true for both base-class flags. It
 * adds a log tag keyed by device number, e.g. ANTDeviceSpeedCadence:42, and rejects acknowledged
 * data by logging an error and returning false.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

public class ANTDeviceSpeedCadence extends ANTDeviceBaseSpeedCadence {

	public final String TAG;

	public ANTDeviceSpeedCadence(Context context, ANTConnectionParams antConnectionParams, BaseDevice.Observer observer) {
		super(context, antConnectionParams, observer, true, true);
		TAG = "ANTDeviceSpeedCadence:" + antConnectionParams.getDeviceNumber();
	}

	@Override
	public String TAG() {
		return TAG;
	}

	@Override
	public boolean sendAcknowledgedData(Object bleDev, byte[] acknowledgedData) {
		Log.e(TAG, "sendAcknowledgedData unexpected");
		return false;
	}

}
