/*
 * Holds the manufacturer name, either decoded from the device's bytes or given as a string.
 * DeviceInfoString keeps only the UTF-8 text before any NUL padding.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The device's manufacturer name string.
 */
public class ManufacturerNamePacket extends Packet {

    public final String manufacturerName;

    /**
     * Delegates to the string constructor so both ways of building share one packet type.
     */
    public ManufacturerNamePacket(Decoder decoder) {
        this(DeviceInfoString.decode(decoder));
    }

    public ManufacturerNamePacket(String manufacturerName) {
        super(42);
        this.manufacturerName = manufacturerName;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    @Override
    public String toString() {
        return "ManufacturerNamePacket [" + manufacturerName + "]";
    }
}
