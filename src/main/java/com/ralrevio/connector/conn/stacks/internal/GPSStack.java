/*
 * Reports GPS hardware state from the system LocationManager and treats GPS discovery as always
 * successful. The static getHardwareState(Context) can be called without a stack instance. The
 * instance override passes in the stack's own context.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;
import android.location.LocationManager;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class GPSStack extends Stack {

	public static final Logger L = new Logger("GPSStack");

	@Override
	public Logger L() {
		return L;
	}
	
	public GPSStack(Context context, Observer observer) {
		super(context, observer);
	}

	@Override
	public HardwareConnectorTypes.NetworkType getNetworkType() {
		return HardwareConnectorTypes.NetworkType.GPS;
	}

	@Override
	public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
		final Context context = getContext();

		return getHardwareState(context);
	}
	
	/**
	 * Checks run in order. No LocationManager, or no GPS provider listed, gives NOT_SUPPORTED. A
	 * listed but disabled provider gives NOT_ENABLED. Anything else gives READY. An exception from
	 * getAllProviders leaves providers null, which also counts as NOT_SUPPORTED.
	 */
	public static HardwareConnectorEnums.HardwareConnectorState getHardwareState(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
		}
		
		List<String> providers = null;
		
		try {
			providers = lm.getAllProviders();
		} catch (Exception ex) {
			L.e("getHardwareState Exception", ex);
			ex.printStackTrace();
		}
		
		if (providers == null || !providers.contains(LocationManager.GPS_PROVIDER)) {
			return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
		}

		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_ENABLED;
		}

		return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
	}

	@Override
	public void refreshDiscoveryState(Set networkTypes, Map discoveryState) {
		// SUCCESS is written whether or not GPS is in networkTypes and whatever the hardware state
		// is. No devices are discovered here.
		discoveryState.put(HardwareConnectorTypes.NetworkType.GPS, DiscoveryResult.DiscoveryResultCode.SUCCESS);
	}
}
