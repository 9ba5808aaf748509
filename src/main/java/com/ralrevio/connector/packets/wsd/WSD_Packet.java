package com.ralrevio.connector.packets.wsd;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

public abstract class WSD_Packet extends Packet {

    public WSD_Packet(int opCode) {
        super(opCode);
    }

    //**********************************************************************
    // STATIC
    //**********************************************************************

    public static WSD_Packet create(Decoder decoder) {
        // Opcode 5 carries a whole message, 7 and 6 carry blob parts (7 the last part of a blob),
        // and 9 is a response. Unknown opcodes and failed sub-decodes return null.
        final int opCode = decoder.uint8();
        switch (opCode) {
            case 5:
                return new WSD_ClmMessageSinglePacket(decoder);
            case 7:
                return WSD_ClmMessageBlobPacket.create(decoder, true);
            case 6:
                return WSD_ClmMessageBlobPacket.create(decoder, false);
            case 9:
                return WSDR_Packet.create(decoder);
            default:
                Log.e("WSD_Packet", "create unexpected opCode", opCode);
                return null;
        }
    }
}
