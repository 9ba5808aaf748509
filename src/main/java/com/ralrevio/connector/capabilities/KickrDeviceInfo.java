package com.ralrevio.connector.capabilities;

/**
 * Additional Device Info for KICKR devices.
 */
public interface KickrDeviceInfo {

    /**
     * This is not a Capability subtype. It declares only getAntId.
     */
    int getAntId();

}
