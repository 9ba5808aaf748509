package com.ralrevio.connector.packets.fd;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Firmware debug data, passed on as the device sent it.
 */
public class FD_Packet extends Packet {

    public final byte[] mData;

    public FD_Packet(Decoder decoder) {
        super(48);
        mData = decoder.copyRemaining();
    }

    public byte[] getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "FD_Packet [" + mData.length + " bytes]";
    }

}
