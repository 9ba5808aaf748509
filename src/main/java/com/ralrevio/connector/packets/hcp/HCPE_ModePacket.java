/*
 * Decodes a packet whose only field is a mode read with the decoder's uint8 call, passing code 282
 * and the given sequence to the base packet.
 */
package com.ralrevio.connector.packets.hcp;

import com.ralrevio.common.codecs.Decoder;

public class HCPE_ModePacket extends HCPE_Packet {

    private final int mMode;

    public HCPE_ModePacket(int sequence, Decoder decoder) {
        super(282, sequence);
        mMode = decoder.uint8();
    }

    public int getMode() {
        return mMode;
    }

    @Override
    public String toString() {
        return "HCPE_ModePacket [" + String.valueOf(mMode) + "]";
    }
}
