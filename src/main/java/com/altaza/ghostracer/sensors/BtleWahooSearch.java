package com.altaza.ghostracer.sensors;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorTypes;

/**
 * Bluetooth LE search through the sensor SDK's HardwareConnector. Results are turned into sensor
 * items the way SensorSearch does.
 */
public class BtleWahooSearch extends SensorSearch implements DeviceSearch {

    public BtleWahooSearch(Context context, SensorSearchResult sensorSearchResult) {
        super(context, sensorSearchResult);
    }

    @Override
    public void startSearch() {
        searching = true;
        if (mHardwareConnector != null) {
            mHardwareConnector.startDiscovery(mDiscoveryListener, HardwareConnectorTypes.NetworkType.BTLE);
        }
    }
}
