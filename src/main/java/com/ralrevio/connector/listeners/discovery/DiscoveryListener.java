/*
 * Callbacks through which a discovery reports a device as found, lost, or with changed signal
 * strength, each identified by connection params.
 */
package com.ralrevio.connector.listeners.discovery;

import com.ralrevio.connector.conn.connections.params.ConnectionParams;

/**
 * Receives the devices that a discovery finds.
 */
public interface DiscoveryListener {

    void onDeviceDiscovered(ConnectionParams connectionParams);

    void onDiscoveredDeviceLost(ConnectionParams connectionParams);

    void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi);
}
