/*
 * Holds the software revision string, either decoded from the device's bytes or given directly by
 * the caller.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The device's software revision string.
 */
public class SoftwareRevisionPacket extends Packet {

    public final String softwareRevision;

    /**
     * DeviceInfoString consumes all remaining bytes and drops anything from the first NUL onward.
     */
    public SoftwareRevisionPacket(Decoder decoder) {
        this(DeviceInfoString.decode(decoder));
    }

    public SoftwareRevisionPacket(String softwareRevision) {
        super(46);
        this.softwareRevision = softwareRevision;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    @Override
    public String toString() {
        return "SoftwareRevisionPacket [" + softwareRevision + "]";
    }
}
