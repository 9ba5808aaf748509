/*
 * Decodes response packets: create reads a request opcode byte and then a response-code byte, and
 * passes both to the subclass for that opcode, which reads any remaining fields. Each response
 * keeps rspCode, and success compares it with RSP_SUCCESS.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import com.ralrevio.common.codecs.Decoder;

public abstract class GCUDCPR_Packet extends GCUDCP_Packet {

    public abstract static class GCUDCP_RspCode {
        public static boolean success(int rspCode) {
            return rspCode == GCUDCPR_Packet.RSP_SUCCESS;
        }
    }


    public static final int RSP_SUCCESS = 0x01;

    public final int rspCode;

    public GCUDCPR_Packet(int opCode, int rspCode) {
        super(opCode);
        this.rspCode = rspCode;
    }

    public int getRspCode() {
        return rspCode;
    }

    /**
     * Both header bytes are consumed before the switch, so subclasses start reading at the
     * payload; an unknown opcode fails as a decoding error.
     */
    public static GCUDCPR_Packet create(Decoder decoder) throws PacketDecodingError {
        int opCode = decoder.uint8();
        int rspCode = decoder.uint8();
        switch (opCode) {
            case 31:
            case 32:
            case 33:
            case 35:
            case 36:
                return new GCUDCPR_ItemUploadPacket(opCode, rspCode, decoder);
            case 51:
            case 52:
                return new GCUDCPR_UploadIssuesPacket(rspCode);
            case 1:
                return new GCUDCPR_UserDataInputPacket(rspCode, decoder);
            case 11:
                return new GCUDCPR_RequestSupportedWorkoutPacket(rspCode, decoder);
            default:
                throw new PacketDecodingError("GCUDCPR_Packet unexpected opCode " + opCode);
        }
    }

}
