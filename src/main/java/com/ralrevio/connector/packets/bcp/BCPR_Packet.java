/*
 * Parses a bike control response header, reading the opcode and then the response code, and hands
 * the rest of the decoder to the packet class for that opcode. The response code is kept for
 * success() and can be printed via getRspCodeStr.
 */
package com.ralrevio.connector.packets.bcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;

/**
 * BCP Response packet format
 * <p>
 * |	TypeCode	|	OpCode	|	 Response Code	|	OpCode Specific Data |
 * |	0xFE		|	uint8	|		uint8		|   N Bytes 			|
 */

public abstract class BCPR_Packet extends BCP_Packet {

    public final int mResponseCode;

    public BCPR_Packet(int packetType, int responseCode) {
        super(packetType);

        mResponseCode = responseCode;
    }

    public boolean success() {
        return mResponseCode == 1;
    }

    public static BCPR_Packet create(Decoder decoder) {
        // Both header bytes are consumed before dispatch, so subclass constructors start at the
        // opcode-specific data; with an unknown opcode both bytes are still consumed before create
        // logs and returns null.
        final int opCode = decoder.uint8();
        final int responseCode = decoder.uint8();

        switch (opCode) {
            case 1:
            case 2:
                return new BCPR_BikeConfigPacket(opCode, responseCode, decoder);
            case 3:
                return new BCPR_GetHealthDataPacket(responseCode, decoder);
            default:
                Log.e("BCPR_Packet", "create invalid op code" + opCode );
                return null;
        }
    }

    public static String getRspCodeStr(int rspCode) {
        switch (rspCode) {
            case 1:
                return "Success";
            case 2:
                return "OpCode_Not_Supported";
            case 3:
                return "Invalid_Parameter";
            case 4:
                return "Operation_Failed";
            case 5:
                return "Invalid_State";
            default:
                return "invalid rsp code";
        }
    }
}
