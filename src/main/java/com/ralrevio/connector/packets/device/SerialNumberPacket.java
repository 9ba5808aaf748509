/*
 * Holds the serial number as text, whether it is decoded from device bytes through
 * DeviceInfoString or passed as a string or a long.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The device's serial number string.
 */
public class SerialNumberPacket extends Packet {

    public final String serialNumber;

    public SerialNumberPacket(Decoder decoder) {
        this(DeviceInfoString.decode(decoder));
    }

    public SerialNumberPacket(String serialNumber) {
        super(45);
        this.serialNumber = serialNumber;
    }

    /**
     * Takes a long so that serials beyond the int range keep their full value as decimal text.
     */
    public SerialNumberPacket(long serialNumber) {
        this(Long.toString(serialNumber));
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return "SerialNumberPacket [" + serialNumber + "]";
    }
}
