package com.altaza.ghostracer.sensors;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorTypes;

/**
 * ANT+ search through the sensor SDK's ANT stack. Found sensors carry protocol 1 and their ANT
 * device number as address, which AntDevice connects to.
 */
public class AntSearch extends SensorSearch implements DeviceSearch {

    public AntSearch(Context context, SensorSearchResult sensorSearchResult) {
        super(context, sensorSearchResult);
    }

    @Override
    public void startSearch() {
        searching = true;
        if (mHardwareConnector != null) {
            mHardwareConnector.startDiscovery(mDiscoveryListener, HardwareConnectorTypes.NetworkType.ANT);
        }
    }
}
