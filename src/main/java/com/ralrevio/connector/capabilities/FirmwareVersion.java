/*
 * Listener for the firmware version string and for notices that the current version requires an
 * upgrade.
 */
package com.ralrevio.connector.capabilities;

public interface FirmwareVersion  {

    public interface Listener {
        
        public void onFirmwareVersion(String version);

        public void onFirmwareUpgradeRequired(String current, String upgrade);
    }

}
