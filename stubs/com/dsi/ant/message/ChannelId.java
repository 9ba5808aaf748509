// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message;

/**
 * The ID an ANT device transmits with. A field of 0 is a wildcard when a channel searches.
 */
public final class ChannelId {

    private final int deviceNumber;
    private final int deviceType;
    private final int transmissionType;

    public ChannelId(int deviceNumber, int deviceType, int transmissionType) {
        this.deviceNumber = deviceNumber;
        this.deviceType = deviceType;
        this.transmissionType = transmissionType;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getTransmissionType() {
        return transmissionType;
    }

    /**
     * Whether a channel searching with this ID hears a device that transmits with the given one.
     */
    public boolean matches(ChannelId device) {
        return (deviceNumber == 0 || deviceNumber == device.deviceNumber)
                && (deviceType == 0 || deviceType == device.deviceType)
                && (transmissionType == 0 || transmissionType == device.transmissionType);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChannelId)) {
            return false;
        }
        ChannelId other = (ChannelId) o;
        return deviceNumber == other.deviceNumber && deviceType == other.deviceType
                && transmissionType == other.transmissionType;
    }

    @Override
    public int hashCode() {
        return (deviceNumber << 16) ^ (deviceType << 8) ^ transmissionType;
    }

    @Override
    public String toString() {
        return deviceNumber + ":" + deviceType + ":" + transmissionType;
    }
}
