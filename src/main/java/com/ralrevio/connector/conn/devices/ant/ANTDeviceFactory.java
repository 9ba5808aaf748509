/*
 * Picks the ANTDevice subclass for a set of connection parameters. A Crux-based flag wins over the
 * sensor type. Feature 23 moves bike power from ANTDevicePower to the Crux device. Sensor types
 * with no case of their own trigger an assertion log and then also fall back to the Crux device.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.util.Features;

public abstract class ANTDeviceFactory {

	public static ANTDevice create(Context context, ANTConnectionParams antSensorConnectionParams, BaseDevice.Observer observer) {
		final ANTSensorType antSensorType = antSensorConnectionParams.getANTSensorType();
		final boolean preDiscoveryEnabled = antSensorConnectionParams.isPreDiscoveryEnabled();
		
		if (antSensorConnectionParams.isCruxBased()) {
			// Crux devices take the pre-discovery setting from the parameters in every branch
			// except the default one.
			return new ANTDeviceCrux(context, antSensorConnectionParams, observer, antSensorConnectionParams.getName(), preDiscoveryEnabled);
		}
		
		switch (antSensorType) {
		case ANTPLUS_HEART_RATE:
			return new ANTDeviceHeartrate(context, antSensorConnectionParams, observer);
		case ANTPLUS_BIKE_SPEED:
			return new ANTDeviceSpeed(context, antSensorConnectionParams, observer);
		case ANTPLUS_BIKE_CADENCE:
			return new ANTDeviceCadence(context, antSensorConnectionParams, observer);
		case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
			return new ANTDeviceSpeedCadence(context, antSensorConnectionParams, observer);
		case ANTPLUS_BIKE_POWER:
		    if (Features.isEnabled(23)) {
		        return new ANTDeviceCrux(context, antSensorConnectionParams, observer, antSensorConnectionParams.getName(), preDiscoveryEnabled);
		    }
			
			return new ANTDevicePower(context, antSensorConnectionParams, observer);
		case ANTPLUS_STRIDE:
			return new ANTDeviceStride(context, antSensorConnectionParams, observer);
		case ANTPLUS_FITNESS_EQUIPMENT:
			return new ANTDeviceFEC(context, antSensorConnectionParams, observer);
		case ANTPLUS_LEV:
		case ANTPLUS_BIKE_RADAR:
		case ANT_PIONEER_PM_R:
		case ANT_PIONEER_PM_L:
			return new ANTDeviceCrux(context, antSensorConnectionParams, observer, antSensorConnectionParams.getName(), preDiscoveryEnabled);
		case SHIMANO_DI2:
			return new ANTDeviceShimanoDi2(context, antSensorConnectionParams, observer, preDiscoveryEnabled);
		case ANTPLUS_SHIFTING:
			return new ANTDeviceShifting(context, antSensorConnectionParams, observer);
		case ANTPLUS_MUSCLE_OXYGEN:
			return new ANTDeviceMoxy(context, antSensorConnectionParams, observer);
		case ANTPLUS_TYRE_PRESSURE:
			return new ANTDeviceTyrePressure(context, antSensorConnectionParams, observer);
		default:
			Log.assert_(antSensorType);
			// In this fallback pre-discovery is forced on, whatever the parameters say.
			return new ANTDeviceCrux(context, antSensorConnectionParams, observer, antSensorConnectionParams.getName(), true);
		}
	}
	
}
