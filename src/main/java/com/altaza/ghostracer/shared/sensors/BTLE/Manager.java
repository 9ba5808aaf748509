package com.altaza.ghostracer.shared.sensors.BTLE;

import com.altaza.ghostracer.shared.sensors.Device;

/**
 * A manager that connects stored devices of one radio and reports their readings.
 */
public interface Manager {

    /**
     * Starts connecting the device and returns it.
     */
    Device addDevice(Device device);

    void removeDevice(Device device);

    /**
     * Disconnects every device. The manager is not used afterwards.
     */
    void onDestroy();
}
