/*
 * Cadence-only ANT+ device: it passes hasSpeed false and hasCadence true, so requestAccess asks
 * only for the cadence plugin, and it tags its logs with the device number.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

public class ANTDeviceCadence extends ANTDeviceBaseSpeedCadence {

    public final String TAG;

    public ANTDeviceCadence(Context context, ANTConnectionParams connectionParams, BaseDevice.Observer observer) {
        super(context, connectionParams, observer, false, true);
        TAG = "ANTDeviceCadence:" + connectionParams.getDeviceNumber();
    }

    @Override
    public String TAG() {
        return TAG;
    }

    /**
     * Acknowledged data is not supported; each call logs an error and returns false.
     */
    @Override
    public boolean sendAcknowledgedData(Object obj, byte[] ackData) {
        Log.e(TAG, "sendAcknowledgedData unexpected");
        return false;
    }

}
