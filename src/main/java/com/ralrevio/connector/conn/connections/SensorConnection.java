/*
 * Defines the contract for one sensor's connection and the two callback interfaces around it.
 * Listener receives capability, state and error events for a connection. Observer is the owner's
 * side: a connection asks it to run discovery and tells it about disconnect requests, state
 * changes and firmware updates.
 */
package com.ralrevio.connector.conn.connections;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;

public interface SensorConnection {
	
	/**
	 * SensorConnectionImplem delivers these by posting to its callback handler, so they arrive
	 * after the device event that caused them.
	 */
	public interface Listener {
		
		public void onNewCapabilityDetected(SensorConnection sensorConnection, Capability.CapabilityType capabilityType);
		
		public void onSensorConnectionStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState sensorConnectionState);
		
		public void onSensorConnectionError(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionError reason);
		
	}
	
	/**
	 * Package-private; SensorConnectionSet implements it and removes a connection on disconnect
	 * requests or on DISCONNECTED and DISCONNECTING states.
	 */
	interface Observer {
		
		boolean isDiscovering(HardwareConnectorTypes.NetworkType networkType);
		
		public DiscoveryResult startDiscovery(DiscoveryListener listener, HardwareConnectorTypes.NetworkType... networkType);
		
		public void stopDiscovery(DiscoveryListener listener);
		
		public void onDeviceDisconnectRequested(SensorConnection sensorConnection);
		
		public void onSensorConnectionStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState sensorConnectionState);
		
		void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentFirmwareVersion, String newFirmwareVersionAvailable);
		
	}
	
	BaseDevice getDevice();
	
	ConnectionParams getConnectionParams();
	
	String getId();
	
	String getDeviceName();
	
	boolean isConnected();
	
	/**
	 * In SensorConnectionImplem this also tells the Observer, so the owning set drops the
	 * connection.
	 */
	void disconnect();
	
	Collection<Capability.CapabilityType> getCurrentCapabilities();
	
	Capability getCurrentCapability(Capability.CapabilityType capabilityType);

}
