/*
 * Response packet that reads one unsigned byte after the op and response codes into mMode and
 * passes 280 as its type code.
 */
package com.ralrevio.connector.packets.hcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * HCPR_GETMODE
 */
public class HCPR_GetModePacket extends HCPR_Packet {
    public final int mMode;

    public HCPR_GetModePacket(int responseCode, Decoder decoder) {
        super(280, responseCode);
        mMode = decoder.uint8();
    }

    public int getMode() {
        return mMode;
    }

    @Override
    public String toString() {
        return "HCPR_GetModePacket [" + mMode + "]";
    }

}
