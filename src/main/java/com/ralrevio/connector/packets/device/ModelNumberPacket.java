/*
 * Holds the model number as text, whether it is decoded from device bytes, passed as a string or
 * passed as an int.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The device's model number string.
 */
public class ModelNumberPacket extends Packet {

    public final String modelNumber;

    public ModelNumberPacket(Decoder decoder) {
        this(DeviceInfoString.decode(decoder));
    }

    public ModelNumberPacket(String modelNumber) {
        super(43);
        this.modelNumber = modelNumber;
    }

    /**
     * A numeric model is stored as its decimal text, so 12 gives "12" and leading zeros are not
     * kept.
     */
    public ModelNumberPacket(int modelNumber) {
        this(Integer.toString(modelNumber));
    }

    public String getModelNumber() {
        return modelNumber;
    }

    @Override
    public String toString() {
        return "ModelNumberPacket [" + modelNumber + "]";
    }
}
