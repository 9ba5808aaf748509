/*
 * Entry point for decoding: create reads a type byte and hands the decoder to the response parser
 * for 254 or the event parser for 253.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public abstract class GCUDCP_Packet extends Packet {

    public GCUDCP_Packet(int opCode) {
        super(opCode);
    }

    public static GCUDCP_Packet create(Decoder decoder) throws PacketDecodingError {
        int typeCode = decoder.uint8();
        switch (typeCode) {
            case 254:
                return GCUDCPR_Packet.create(decoder);
            case 253:
                return GCUDCPE_Packet.create(decoder);
        }
        // Any other type byte returns null instead of throwing, so a null result means the type
        // byte was not recognised.
        return null;
    }

}
