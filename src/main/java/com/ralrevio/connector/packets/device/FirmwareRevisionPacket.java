package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.packets.Packet;

/**
 * The device's firmware revision string. Devices with two firmware images name the running one by a trailing A or B.
 */
public class FirmwareRevisionPacket extends Packet {

    public final String firmwareRevisionName;

    public FirmwareRevisionPacket(Decoder decoder) {
        this(DeviceInfoString.decode(decoder));
    }

    public FirmwareRevisionPacket(String firmwareRevisionName) {
        super(37);
        this.firmwareRevisionName = firmwareRevisionName;
    }

    /**
     * @return the image the device runs, from the last letter of the revision, e.g. "1.4.2B" gives
     *         B_SIDE; UNKNOWN when the revision names no side
     */
    public FirmwareLocation getCurrentFirmwareLocation() {
        final String name = firmwareRevisionName.trim();
        if (name.endsWith("A") || name.endsWith("a")) return FirmwareLocation.A_SIDE;
        if (name.endsWith("B") || name.endsWith("b")) return FirmwareLocation.B_SIDE;
        return FirmwareLocation.UNKNOWN;
    }

    public String getFirmwareRevisionName() {
        return firmwareRevisionName;
    }

    @Override
    public String toString() {
        return "FirmwareRevisionPacket [" + firmwareRevisionName + "]";
    }
}
