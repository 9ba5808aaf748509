/*
 * Holds the hardware revision string. It is either decoded from device bytes through
 * DeviceInfoString, which cuts at the first NUL, or built from a string or a number.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The device's hardware revision string.
 */
public class HardwareRevisionPacket extends Packet {

    public final String hardwareRevision;

    public HardwareRevisionPacket(Decoder decoder) {
        this(DeviceInfoString.decode(decoder));
    }

    public HardwareRevisionPacket(String hardwareRevision) {
        super(38);
        this.hardwareRevision = hardwareRevision;
    }

    /**
     * A numeric revision is kept as its decimal text, so 3 becomes "3" and getHardwareRevision
     * returns a string either way.
     */
    public HardwareRevisionPacket(int hardwareRevision) {
        this(Integer.toString(hardwareRevision));
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    @Override
    public String toString() {
        return "HardwareRevisionPacket [" + hardwareRevision + "]";
    }
}
