/*
 * Entry point for this packet family: create reads a leading type byte, sends 254 to the response
 * parser and 253 to the event parser, and otherwise calls Logger.assert_ and then returns null.
 */
package com.ralrevio.connector.packets.hcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class HCP_Packet extends Packet {

    public HCP_Packet(int typeCode) {
        super(typeCode);
    }

    public static HCP_Packet create(Decoder decoder) {
        final int typeCode = decoder.uint8();
        switch (typeCode) {
            default:
                Logger.assert_("Unexpected type code " + typeCode);
                return null;
            case 254:
                return HCPR_Packet.create(decoder);
            case 253:
                return HCPE_Packet.create(decoder);
        }
    }
}
