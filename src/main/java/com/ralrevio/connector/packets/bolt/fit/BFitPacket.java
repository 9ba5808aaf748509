/*
 * Reads the leading opcode byte of a FIT packet and hands the remaining decoder to the matching
 * decoder: start-transfer or stop-transfer replies, or a FIT data chunk, which FIT_DATA_LAST marks
 * as the last one. OpCode maps wire codes to constants through a SparseArray that is filled once
 * when the enum initialises. Every failure path logs and returns null.
 */
package com.ralrevio.connector.packets.bolt.fit;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.bolt.BPacket;

public abstract class BFitPacket extends BPacket {

    public static enum OpCode {
        START_TRANSFER(0),
        STOP_TRANSFER(1),
        FIT_DATA(2),
        FIT_DATA_LAST(3),
        UNKNOWN_OP_CODE(255);

        private final int code;

        OpCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<>();
        public static final OpCode[] VALUES = values();

        static {
            // Builds the reverse lookup and aborts class initialisation if two constants share a
            // wire code, so fromCode can never return the wrong constant.
            for (OpCode value : VALUES) {
                if (CODE_LOOKUP.indexOfKey(value.code) >= 0)
                    throw new AssertionError("Non unique code");
                CODE_LOOKUP.put(value.code, value);
            }
        }

        /**
         * Returns null for any code without a constant, e.g. 7, which create logs as unrecognised.
         */
        public static OpCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    public BFitPacket(int id) {
        super(id);
    }

    public static BFitPacket create(Decoder decoder) {
        int opCodeRaw = decoder.uint8();

        OpCode opCode = OpCode.fromCode(opCodeRaw);
        if (opCode == null) {
            Log.e("BFitPacket", "unrecognized opcode", opCodeRaw);
            return null;
        }

        switch (opCode) {
            case START_TRANSFER:
                return BFitStartTransferPacket.decodeRsp(decoder);
            case STOP_TRANSFER:
                return BFitStopTransferPacket.decodeRsp(decoder);
            case FIT_DATA:
                return BFitDataCodec.decodeFitDataPacket(decoder, false);
            case FIT_DATA_LAST:
                return BFitDataCodec.decodeFitDataPacket(decoder, true);
            // Code 255 does map to a constant, so it is logged apart from codes that have no
            // constant at all.
            case UNKNOWN_OP_CODE:
                Log.e("BFitPacket", "create UNKNOWN_OP_CODE received");
                return null;
            default:
                Log.e("BFitPacket", "unrecognized opcode", opCodeRaw);
                return null;
        }
    }


}
