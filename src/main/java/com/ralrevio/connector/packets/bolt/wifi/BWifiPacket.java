/*
 * Decodes incoming Bolt Wi-Fi packets. create reads one opcode byte, maps it through the OpCode
 * lookup table and passes the same Decoder on to the decoder for that packet type. The lookup
 * table is filled once, when OpCode is first loaded. create must be called with the decoder
 * positioned on the opcode byte, because every packet decoder continues from the byte after it.
 * Unrecognised opcodes, and opcodes not expected from the other side, are logged and yield null
 * rather than an exception.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.bolt.BPacket;

public abstract class BWifiPacket extends BPacket {

    public static final Logger L = new Logger("BWifiPacket");

    /**
     * Bolt WIFI OP codes.
     */
    public enum OpCode {
        CONNECT(0x05),
        CONNECT_HIDDEN(0x0b),
        CONNECT_HIDDEN_LAST(0x0c),
        CONNECT_HIDDEN_RSP(0x0d),
        FORGET(0x06),
        START_SCAN(0x02),
        STOP_SCAN(0x03),
        WIFI_NETWORK_DATA(0x07),
        WIFI_NETWORK_NAME(0x08),
        WIFI_STATE(0x04),
        ALLOW(0x09),
        UNKNOWN_OP_CODE(0x0a);

        /**
         * Maps each wire code to its constant so fromCode needs no scan over values(). A code with
         * no constant, such as 0x01, gives null.
         */
        private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<OpCode>();

        static {
            for (OpCode type : OpCode.values()) {
                // Fails class initialisation if two constants share a code, since a duplicate
                // would replace the earlier entry in the lookup.
                if (CODE_LOOKUP.indexOfKey(type.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                CODE_LOOKUP.put(type.code, type);
            }
        }

        private final int code;

        OpCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        static public OpCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    public BWifiPacket(int flags) {
        super(flags);
    }

    static public BWifiPacket create(Decoder decoder) {
        int rawOpCode = decoder.uint8();
        OpCode opCode = OpCode.fromCode(rawOpCode);
        // Null here means the byte matches no constant, and callers get null too.
        if (opCode == null) {
            L.e("Unrecognized opcode", rawOpCode);
            return null;
        }
        switch (opCode) {
            case START_SCAN:
                return BStartWifiScanPacket.decodeRsp(decoder);
            case STOP_SCAN:
                return BStopWifiScanPacket.decodeRsp(decoder);
            case WIFI_NETWORK_DATA:
                return BWifiNetworkDataPacket.decodeRsp(decoder);
            case WIFI_NETWORK_NAME:
                return BWifiNetworkNamePacket.decodeRsp(decoder);
            case WIFI_STATE:
                return BWifiStatusPacket.decodeRsp(decoder);
            case CONNECT:
                return BConnectWifiCodec.decodeRsp(decoder);
            case CONNECT_HIDDEN_RSP:
                return BConnectHiddenWifiCodec.decodeRsp(decoder);
            case FORGET:
                return BForgetWifiPacket.decodeRsp(decoder);
            case ALLOW:
                return BAllowWifiPacket.decodeReqRsp(decoder);
            // Of the hidden-network codes, only CONNECT_HIDDEN_RSP is decoded; these two are not
            // expected from the other side.
            case CONNECT_HIDDEN:
            case CONNECT_HIDDEN_LAST:
                L.e("create unexpected opcode received", opCode);
                return null;
            case UNKNOWN_OP_CODE:
                L.e("create UNKNOWN_OP_CODE received");
                return null;
            // Every constant has a case above, so this is reached only if a constant is added
            // without one.
            default:
                throw new AssertionError(opCode.name());
        }
    }

}
