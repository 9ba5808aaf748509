/*
 * Decodes response packets of this family. After the opcode, a command type byte and a raw
 * response code byte are read, and the command type picks the subclass that keeps the code.
 */
package com.ralrevio.connector.packets.wsd;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;

public abstract class WSDR_Packet extends WSD_Packet {

    public final int mRspCode;

    public WSDR_Packet(int opCode, int rspCode) {
        super(opCode);
        mRspCode = rspCode;
    }

    public int getRspCode() {
        return mRspCode;
    }

    //**********************************************************************
    // STATIC
    //**********************************************************************

    public static WSDR_Packet create(Decoder decoder) {
        final int cmdType = decoder.uint8();
        final int rspCode = decoder.uint8();
        switch (cmdType) {
            case 2:
                return new WSDR_EnableClmTypesPacket(rspCode, decoder);
            case 3:
                return new WSDR_DisableClmTypesPacket(rspCode, decoder);
            default:
                // Any command type other than 2 or 3 is logged and yields null.
                Log.e("WSDR_Packet", "create unexpected cmdType", cmdType);
                return null;
        }
    }
}
