package com.ralrevio.connector.capabilities;

/**
 * Represents a capability that is able to provide device information.
 */
public interface DeviceInfo extends Capability {

    /**
     * Each type is queried on its own. getDeviceInfo returns null for any type that is not
     * available.
     */
    enum Type {
        FIRMWARE_REVISION, HARDWARE_REVISION, MANUFACTURER_NAME, MODEL_NUMBER, SOFTWARE_REVISION, SYSTEM_ID, DEVICE_NAME, SERIAL_NUMBER
    }

    /**
     * Get the specified device information.
     *
     * @return the specified device info, or null if not available.
     */
    String getDeviceInfo(DeviceInfo.Type deviceInfoType);

}
