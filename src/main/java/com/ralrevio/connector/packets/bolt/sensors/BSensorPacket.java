/*
 * Reads one opcode byte and hands the rest of the decoder to the static decode method of the
 * matching packet class. Each branch returns that method's result, which may be null on failure.
 * Opcode 6 and any unlisted code are logged and return null.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

public abstract class BSensorPacket extends Packet {

    public static BSensorPacket create(Decoder decoder) {

        int opCode = decoder.uint8();

        switch (opCode) {
        case 0:
            return BStartDiscoveryPacket.decodeRsp(decoder);
        case 1:
            return BStopDiscoveryPacket.decodeRsp(decoder);
        // Pairs 2/3 and 7/8 differ only in whether the part is the last of its blob: false for the
        // first code, true for the second.
        case 2:
            return BSensorStatusPacket.decodeRspPart(decoder,false);
        case 3:
            return BSensorStatusPacket.decodeRspPart(decoder,true);
        case 4:
            return BPairSensorPacket.decodeRsp(decoder);
        case 5:
            return BSensorManagerStatusPacket.decodeRsp(decoder);
        case 6:
            Log.e("BSensorPacket", "create UNKNOWN_OP_CODE received");
            return null;
        case 7:
            return BAngiStatusListPacket.decodeReqPart(decoder,false);
        case 8:
            return BAngiStatusListPacket.decodeReqPart(decoder,true);
        default:
            Log.e("BSensorPacket", "create unrecognized opcode", opCode);
            return null;
        }
    }

    /**
     * The opcode given here is a fixed value per class, not the byte matched in create. For
     * example, case 0 yields a packet built with 168.
     */
    public BSensorPacket(int opCode) {
        super(opCode);
    }

}
