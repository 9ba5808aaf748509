/*
 * Discovers built-in sensors through SensorManager and builds one connection-params object for
 * each sensor type found: pressure, temperature, ambient temperature and accelerometer. These are
 * then posted to the observer on a main-thread handler. refreshDiscoveryState starts discovery
 * when INTERNAL is requested and stops it otherwise. mIsDiscovering and mConnectionParams are
 * shared by start, stop, getHardwareState and the posted callback. Because of this, hardware reads
 * READY only while the latest discovery holds sensors, and NOT_SUPPORTED before the first
 * discovery and after a stop.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.AccelConnectionParams;
import com.ralrevio.connector.conn.connections.params.BaromConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.TempConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InternalStack extends Stack {
	
	public static final Logger L = new Logger("InternalStack");
	
	@Override
	public Logger L() {
		return L;
	}

	/**
	 * Filled by startDiscovery and emptied by both startDiscovery and stopDiscovery. As a HashSet
	 * it does not keep insertion order, so the observer may receive the params in any order.
	 */
	public final Set<ConnectionParams> mConnectionParams = new HashSet<ConnectionParams>();
	
	public boolean mIsDiscovering;

	public final Handler mHandler;
	
	public InternalStack(Context context, Observer observer) {
		super(context, observer);
		mHandler = Handler.main("InternalStack");
	}

	@Override
	public HardwareConnectorTypes.NetworkType getNetworkType() {
		return HardwareConnectorTypes.NetworkType.INTERNAL;
	}

	@Override
	public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
		// Follows mConnectionParams, not the device: it shows NOT_SUPPORTED until a discovery has
		// found at least one sensor.
		return mConnectionParams.isEmpty() ? HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED : HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
	}
	
	@Override
	public void refreshDiscoveryState(Set networkTypes, Map discoveryState) {
		// Repeated refreshes that include INTERNAL return DISCOVERY_ALREADY_IN_PROGRESS after the
		// first success and do not post the devices again.
		if (networkTypes.contains(HardwareConnectorTypes.NetworkType.INTERNAL)) {
			final DiscoveryResult.DiscoveryResultCode discoveryResult = startDiscovery();
			discoveryState.put(HardwareConnectorTypes.NetworkType.INTERNAL, discoveryResult);
		} else {
			stopDiscovery();
		}
	}
	
	private DiscoveryResult.DiscoveryResultCode startDiscovery() {
		if (mIsDiscovering){
			L.w("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
			return DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
		} else {
			// Emptied first so that a restart reports only sensors present now, not ones kept from
			// an earlier scan.
			mConnectionParams.clear();
			
			SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager != null) {
				Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
				if (sensor != null) {
					L.i("startDiscovery BAROM name=", sensor.getName());
					L.i("startDiscovery BAROM vendor=", sensor.getVendor());
					L.i("startDiscovery BAROM version=", sensor.getVersion());
					L.i("startDiscovery BAROM reporting=", getReportingModeString(sensor));
					
					BaromConnectionParams cp = new BaromConnectionParams(3);
					mConnectionParams.add(cp);
				} else {
					L.i("startDiscovery BAROM not found");
				}

				sensor = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
				if (sensor != null) {
					L.i("startDiscovery TEMP name=", sensor.getName());
					L.i("startDiscovery TEMP vendor=", sensor.getVendor());
					L.i("startDiscovery TEMP version=", sensor.getVersion());
					L.i("startDiscovery TEMP reporting=", getReportingModeString(sensor));
					
					TempConnectionParams cp = new TempConnectionParams(Sensor.TYPE_TEMPERATURE, 3);
					mConnectionParams.add(cp);
				} else {
					L.i("startDiscovery TEMP not found");
				}

				sensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
				if (sensor != null) {
					L.i("startDiscovery AMB-TEMP name=", sensor.getName());
					L.i("startDiscovery AMB-TEMP vendor=", sensor.getVendor());
					L.i("startDiscovery AMB-TEMP version=", sensor.getVersion());
					L.i("startDiscovery AMB-TEMP reporting=", getReportingModeString(sensor));
					
					TempConnectionParams cp = new TempConnectionParams(Sensor.TYPE_AMBIENT_TEMPERATURE, 3);
					mConnectionParams.add(cp);
				} else {
					L.i("startDiscovery AMB-TEMP not found");
				}
				
				sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				if (sensor != null) {
					L.i("startDiscovery ACCEL name=", sensor.getName());
					L.i("startDiscovery ACCEL vendor=", sensor.getVendor());
					L.i("startDiscovery ACCEL version=", sensor.getVersion());
					L.i("startDiscovery ACCEL reporting=", getReportingModeString(sensor));
					
					AccelConnectionParams cp = new AccelConnectionParams(3);
					mConnectionParams.add(cp);
				} else {
					L.i("startDiscovery ACCEL not found");
				}
			} else {
				L.w("startDiscovery SENSOR_SERVICE not found");
			}
			
			// Returning here leaves mIsDiscovering false, so the next refresh that includes
			// INTERNAL scans again instead of reporting already-in-progress.
			if (mConnectionParams.isEmpty()) {
				L.e("startDiscovery no sensors found");
				return DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
			}
			
			// The runnable reads mConnectionParams when it runs, not when it is posted. If
			// stopDiscovery clears the set in between, nothing is reported.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (ConnectionParams cp : mConnectionParams) {
						mObserver.onDeviceDiscovered(cp);
					}
				}
			});
			
			mIsDiscovering = true;
			
			return DiscoveryResult.DiscoveryResultCode.SUCCESS;
		}
	}

	/**
	 * Resetting both fields makes the next start rescan. No callback tells the observer that
	 * earlier devices are gone.
	 */
	private void stopDiscovery() {
		L.i("stopDiscovery");
		mIsDiscovering = false;
		mConnectionParams.clear();
	}
	
    /**
     * Maps the sensor's reporting-mode constant to a label for logging. An unlisted value such as
     * 7 gives "UNKOWN_7", spelled as the code spells it.
     */
    public static String getReportingModeString(Sensor sensor) {
		int rm = sensor.getReportingMode();
		switch (rm) {
			
		case Sensor.REPORTING_MODE_CONTINUOUS:
			return "CONTINUOUS";
			
		case Sensor.REPORTING_MODE_ON_CHANGE:
			return "ON_CHANGE";
			
		case Sensor.REPORTING_MODE_ONE_SHOT:
			return "ONE_SHOT";
			
		case Sensor.REPORTING_MODE_SPECIAL_TRIGGER:
			return "SPECIAL_TRIGGER"; 
			
		default:
			return "UNKOWN_" + rm;
		}
    }
}
