/*
 * Dispatches share packets. create reads a one-byte opcode, looks it up in the OpCode table, and
 * hands the rest of the decoder to the matching subtype's static decode method, returning that
 * subtype or null. OpCode builds a SparseArray from code to constant when the enum class
 * initializes and rejects duplicate codes. Subtypes pass their packet type number to BPacket
 * through this class's constructor.
 */
package com.ralrevio.connector.packets.bolt.share;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.bolt.BPacket;

/**
 * All packet types that inherit from BSharePacket must be registered here.
 */
public abstract class BSharePacket extends BPacket {

    public static final Logger L = new Logger("BSharePacket");

    public BSharePacket(int packetType) {
        super(packetType);
    }

    /**
     * Create a packet of a subtype.
     * <p/>
     * Throws AssertionError if there are any registered packet types that are not recognized.
     *
     * @return A subtype of BSharePacket
     */
    public static BSharePacket create(Decoder decoder) {
        final int code = decoder.uint8();

        final OpCode opCode = OpCode.fromCode(code);
        // Any byte outside 0x00 to 0x05 has no entry, so SparseArray.get returns null and the
        // packet is dropped with a log line.
        if (opCode == null) {
            L.e("Unrecognized opcode", code);
            return null;
        }

        switch (opCode) {
            case AUTH_DATA:
                return BShareAuthDataCodec.decodeRsp(decoder);

            case DELETE_SHARE_SITE:
                return BDeleteShareSitePacket.decodeReqRsp(decoder);

            case GET_AUTH_STATUS:
                return BGetShareSiteAuthStatusPacket.decodeRsp(decoder);

            case RIDER_LOC:
                return BSetRiderLocationPacket.decodeReqRsp(decoder);

            case RIDER_NAME:
                return BSetRiderNamePacket.decodeReqRsp(decoder);

            case UNKNOWN_OP_CODE:
                L.e("create UNKNOWN_OP_CODE received");
                return null;

            // Reached only if an OpCode constant has no case above. Every current constant has
            // one, so a new constant needs its own case here or create throws.
            default:
                throw new AssertionError(opCode.name());
        }
    }

    public enum OpCode {
        AUTH_DATA(0x00),
        DELETE_SHARE_SITE(0x01),
        GET_AUTH_STATUS(0x02),
        RIDER_LOC(0x03),
        RIDER_NAME(0x04),
        UNKNOWN_OP_CODE(0x05);

        private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<>();

        static {
            for (OpCode i : OpCode.values()) {
                if (CODE_LOOKUP.indexOfKey(i.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                CODE_LOOKUP.put(i.code, i);
            }
        }

        private final byte code;

        private OpCode(int code) {
            this.code = (byte) code;
        }

        public static OpCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
}
