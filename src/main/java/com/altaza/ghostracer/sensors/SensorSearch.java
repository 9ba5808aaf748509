/*
 * Runs a sensor discovery through a HardwareConnector and turns each discovered device into a
 * SensorItem handed to the SensorSearchResult given at construction. The constructor builds the
 * connector with a state listener. startSearch and stopSearch set the shared searching flag and
 * start or stop discovery. The state listener reads that flag to start discovery again once the
 * hardware becomes ready. Found devices arrive on mDiscoveryListener, which maps the connector's
 * sensor type and network to Device codes and pulls a short id out of the connection id. destroy
 * disconnects every sensor and then shuts the connector down.
 */
package com.altaza.ghostracer.sensors;

import android.content.Context;

import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.SensorItem;
import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;

public class SensorSearch{
    private String tag = "btle search";
    private SensorSearchResult sensorSearchResult;
    protected HardwareConnector mHardwareConnector = null;
    // A search was asked for and not stopped since
    protected boolean searching = false;

    public SensorSearch(Context context, SensorSearchResult sensorSearchResult)
    {
        this.sensorSearchResult = sensorSearchResult;
        // The HardwareConnector reports its state through mHardwareConnectorCallback
        mHardwareConnector = new HardwareConnector(context, mHardwareConnectorCallback);
    }

    /**
     * The flag is set before discovery is asked for, so a request made while the radio is not
     * ready is still on record when the ready state arrives.
     */
    public void startSearch() {
        searching = true;
        if (mHardwareConnector != null) {
            mHardwareConnector.startDiscovery(mDiscoveryListener);
        }
    }

    /**
     * Clearing the flag first stops the state listener from restarting discovery on a later
     * HARDWARE_READY.
     */
    public void stopSearch() {
        searching = false;
        if (mHardwareConnector != null) {
            mHardwareConnector.stopDiscovery();
        }
    }

    /**
     * Sensors are disconnected before the connector is shut down. The searching flag is left as it
     * is.
     */
    public void destroy(){
        if(mHardwareConnector != null) {
            mHardwareConnector.disconnectAllSensors();
            mHardwareConnector.shutdown();
        }
    }

    private final HardwareConnector.Listener mHardwareConnectorCallback  = new HardwareConnector.Listener()
    {
        public void onHardwareConnectorStateChanged(HardwareConnectorTypes.NetworkType type, HardwareConnectorEnums.HardwareConnectorState newState) {
            // The connector drops a discovery asked for before its radio was ready, so a search still wanted is asked for again
            if (searching && newState == HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY) {
                // This passes the same mDiscoveryListener again and sets searching to true, which
                // it already is.
                startSearch();
            }
        }

        public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentFirmwareVersion, String requiredFirmwareVersion) {
        }
    };

    protected final DiscoveryListener mDiscoveryListener = new DiscoveryListener()
    {
        @Override
        public void onDeviceDiscovered(ConnectionParams connectionParams) {
            final SensorItem sensorItem;
            int network;
            int source = Device.UNKOWN;
            String id;
            if(connectionParams.getSensorType() == HardwareConnectorTypes.SensorType.BIKE_CADENCE){
                source = Device.CADENCE;
            }
            else if(connectionParams.getSensorType() == HardwareConnectorTypes.SensorType.BIKE_POWER){
                source = Device.POWER;
            }
            else if(connectionParams.getSensorType() == HardwareConnectorTypes.SensorType.BIKE_SPEED){
                source = Device.SPEED;
            }
            else if(connectionParams.getSensorType() == HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE){
                source = Device.SPEEDCADENCE;
            }
            else if (connectionParams.getSensorType() == HardwareConnectorTypes.SensorType.HEARTRATE){
                source = Device.HEARTRATE;
            }
            // 1 for ANT sensors, 0 otherwise
            network = (connectionParams.getNetworkType() == HardwareConnectorTypes.NetworkType.ANT) ? Device.ANT : Device.BLUETOOTH;
            // The id is the second dash-separated part of a BTLE id and the third part of an ANT
            // id. For example "a-b-c" gives "b" on BTLE and "c" on ANT. On any other network type
            // the id stays null, so the device is labelled Device.BLUETOOTH above but never
            // reported.
            id = null;
            if(connectionParams.getNetworkType() == HardwareConnectorTypes.NetworkType.BTLE && connectionParams.getId().contains("-")) {
                id = connectionParams.getId().split("-")[1];
            }
            if(connectionParams.getNetworkType() == HardwareConnectorTypes.NetworkType.ANT && connectionParams.getId().contains("-")) {
                id = connectionParams.getId().split("-")[2];
            }

            // A connection id with no dash leaves id null, and the device is dropped without a
            // callback.
            if(id != null) {
                sensorItem = new SensorItem(connectionParams.getName(), network, id, source);
                sensorSearchResult.onSensorFound(sensorItem);
            }
        }
        @Override
        public void onDiscoveredDeviceLost(ConnectionParams lostDevice) {
        }
        @Override
        public void onDiscoveredDeviceRssiChanged(ConnectionParams rssiDevice, int rssi) {
        }
    };

    /**
     * Translates a detected capability into a Device code and reports it, with the connection id
     * and 0x00 as the first argument, through onNewCapabilityFound. Capability types other than
     * the four checked are ignored.
     */
    private final SensorConnection.Listener mSensorConnectionListener = new SensorConnection.Listener() {
        @Override
        public void onSensorConnectionStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {

        }

        @Override
        public void onSensorConnectionError(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionError sensorConnectionError) {

        }

        @Override
        public void onNewCapabilityDetected(SensorConnection sensorConnection, Capability.CapabilityType capabilityType) {
            String id = sensorConnection.getId();
            if(capabilityType == Capability.CapabilityType.Heartrate){
                sensorSearchResult.onNewCapabilityFound(0x00, id, Device.HEARTRATE);
            }

            else if(capabilityType == Capability.CapabilityType.CrankRevs){
                sensorSearchResult.onNewCapabilityFound(0x00, id, Device.CADENCE);
            }
            else if(capabilityType == Capability.CapabilityType.WheelRevs){
                sensorSearchResult.onNewCapabilityFound(0x00, id, Device.SPEED);

            }
            else if(capabilityType == Capability.CapabilityType.BikePower){
                sensorSearchResult.onNewCapabilityFound(0x00, id, Device.POWER);
            }
        }
    };
}
