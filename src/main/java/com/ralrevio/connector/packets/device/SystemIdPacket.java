/*
 * Holds the system id as every byte left in the decoder, without interpreting them; toString shows
 * them as hex.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.packets.Packet;

/**
 * The device's system id, as the raw bytes it sends.
 */
public class SystemIdPacket extends Packet {

    public final byte[] systemId;

    public SystemIdPacket(Decoder decoder) {
        super(47);
        this.systemId = decoder.copyRemaining();
    }

    public byte[] getSystemId() {
        // Returns the field itself, so a caller who changes the array changes this packet's id.
        return systemId;
    }

    @Override
    public String toString() {
        return "SystemIdPacket [" + Convert.bytesToHexString(systemId) + "]";
    }
}
