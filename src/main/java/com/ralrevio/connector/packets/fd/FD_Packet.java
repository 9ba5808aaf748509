package com.ralrevio.connector.packets.fd;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.packets.Packet;

/**
 * Firmware debug data: the raw bytes the device sends.
 */
public class FD_Packet extends Packet {

    public final byte[] data;

    public FD_Packet(Decoder decoder) {
        super(48);
        data = decoder.copyRemaining();
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "FD_Packet [" + Convert.bytesToHexString(data) + "]";
    }
}
