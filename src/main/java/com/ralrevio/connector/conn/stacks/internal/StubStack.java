/*
 * Placeholder stack for a chosen network type that supports nothing. It reports NOT_SUPPORTED,
 * ignores discovery refreshes and answers every connection request with null.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;

import java.util.Map;
import java.util.Set;

public class StubStack extends Stack {
	
	public static final Logger L = new Logger("StubStack");
	
	@Override
	public Logger L() {
		return L;
	}
	
	/**
	 * Fixed by the constructor, so one class can stand in for any network type.
	 */
	public final HardwareConnectorTypes.NetworkType mNetworkType;

	public StubStack(Context context, HardwareConnectorTypes.NetworkType networkType, Observer observer) {
		super(context, observer);
		mNetworkType = networkType;
	}
	
	@Override
	public HardwareConnectorTypes.NetworkType getNetworkType() {
		return mNetworkType;
	}

	@Override
	public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
		return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
	}
	
	/**
	 * Writes nothing into discoveryState, so callers find no entry for this network type rather
	 * than a failure code.
	 */
	@Override
	public void refreshDiscoveryState(Set networkTypes, Map discoveryState) {
	}
	
	@Override
	public SensorConnection requestSensorConnection(ConnectionParams cp, SensorConnection.Listener listener) {
		// Callers must handle a null connection from this stack.
		return null;
	}
}
