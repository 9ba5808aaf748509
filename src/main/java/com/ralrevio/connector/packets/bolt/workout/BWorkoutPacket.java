/*
 * Dispatches incoming workout packets. create reads one opcode byte and passes the rest of the
 * decoder to the codec for that opcode. Several features split a blob across paired opcodes: the
 * lower code marks a part that is not the last, and the higher code marks the last part. Opcodes
 * not expected from the other side are logged and give null. Any other unknown code is passed to
 * Log.assert_, and null is returned.
 */
package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.bolt.BPacket;

/**
 * Defines all Bolt WORKOUT packets.
 */
public abstract class BWorkoutPacket extends BPacket {

    static public BWorkoutPacket create(Decoder decoder) {
        int opCode = decoder.uint8();
        switch (opCode) {
            case 5:
            case 6:
                // Opcode 5 passes false as the second argument and opcode 6 passes true.
                return BWorkoutSampleCodec.decodeWorkoutSamplePacket(decoder,
                        opCode == 5 ? false : true);

            case 3:
                return BWorkoutStartTransferPacket.decodeRsp(decoder);

            case 4:
                return BWorkoutStopTransferPacket.decodeRsp(decoder);

            case 2:
                return BWorkoutDataV1Codec.decodeRsp(decoder);

            case 0:
                return BWorkoutStatusCodec.decodeGetRsp(decoder);

            case 15:
                return BWorkoutStatusCodec.decodeSetRsp(decoder);

            case 16:
                return BRemoteWorkoutCmdEventPacket.decodeEvent(decoder);

            case 9:
            case 10:
                // Opcode 9 is a non-final deletion part and 10 is the final one, passed as the
                // last flag.
                return BWorkoutDeletionsCodec.decodeReqPart(decoder,
                        opCode == 9 ? false : true);

            case 11:
                return BWorkoutDeletionsCodec.decodeRsp(decoder);

            case 14:
                return BWorkoutDisplayValuesCodec.decodeRsp(decoder);

            case 20:
            case 21:
                // The same pairing applies to version 2 data parts: 20 gives last false and 21
                // gives last true.
                return BWorkoutDataV2Codec.decodeReqPart(decoder,
                        opCode == 20 ? false : true);

            case 22:
                return BWorkoutDataV2Codec.decodeRsp(decoder);

            case 19:
                return BWorkoutDataV2ReqCodec.decodeRsp(decoder);

            case 8:
            case 12:
            case 13:
            case 17:
            case 18:
                Log.e("BWorkoutPacket", "create unexpected opcode", opCode);
                return null;

            // Codes such as 1 and 7, and any code above 22, end here.
            default:
                Log.assert_(opCode);
                return null;
        }
    }

    public BWorkoutPacket(int flags) {
        super(flags);
    }
}
