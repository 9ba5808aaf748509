/*
 * Defines the control-point op codes and the entry point that decodes a control-point packet from
 * its first byte. Only the RESPONSE op code is dispatched, handing the rest of the bytes to
 * CPMCPSR_Packet.create. Any other op code is logged and yields null. The op code table is built
 * once in a static block from the enum values and maps each byte code back to its constant.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class CPMCPS_Packet extends Packet {
    
    public static final Logger L = new Logger("CPMCPS_Packet");
    
    public enum CPMCPS_OpCode {
        
        NULL(0x00),
        SET_CUMMULATIVE_VALUE(0x01),
        UPDATE_SENSOR_LOCATION(0x02),
        REQUEST_SUPPORTED_SENSOR_LOCATIONS(0x03),
        SET_CRANK_LENGTH(0x04),
        REQUEST_CRANK_LENGTH(0x05),
        SET_CHAIN_LENGTH(0x06),
        REQUEST_CHAIN_LENGTH(0x07),
        SET_CHAIN_WEIGHT(0x08),
        REQUEST_CHAIN_WEIGHT(0x09),
        SET_SPAN_LENGTH(0x0A),
        REQUEST_SPAN_LENGTH(0x0B),
        START_SENSOR_OFFSET_COMPENSATION(0x0C),
        MASK_CPM_PM_CHARACTERISTIC_CONTENT(0x0D),
        REQUEST_SENSOR_SAMPLING_RATE(0x0E),
        REQUEST_FACTORY_CALIBRATION_DATE(0x0F),
        RESPONSE(0x20),
        ;
        
        /**
         * Caches the array from values(), because each call to values() returns a new copy.
         */
        private static final CPMCPS_OpCode[] values = CPMCPS_OpCode.values();

        /**
         * Keyed by the code widened to int. Every code here is below 0x80, so the signed byte and
         * the unsigned uint8 read by the decoder give the same key; 0x20, for example, is 32
         * either way.
         */
        private static final SparseArray<CPMCPS_OpCode> CODE_LOOKUP = new SparseArray<>();
        
        static {            
            for (CPMCPS_OpCode op : values) {
                CODE_LOOKUP.put(op.getCode(), op);
            }
        }
        
        private final byte code;
        
        private CPMCPS_OpCode(int code) {
            // Narrowed to byte so that getCode can be placed directly into an outgoing byte array,
            // as encodeRequest does.
            this.code = (byte) code;
        }
        
        public byte getCode() {
            return code;
        }
        
        /**
         * Returns NULL instead of null for an unknown code, so a switch on the result never throws
         * a NullPointerException; code 0x7F, for example, yields NULL.
         */
        public static CPMCPS_OpCode fromCode(int code) {
            final CPMCPS_OpCode op = CODE_LOOKUP.get(code);
            
            return op != null ? op : NULL;
        }

    }
    
    public CPMCPS_Packet(int pid) {
        super(pid);
    }
    
    public static CPMCPS_Packet create(Decoder decoder) {
        final int opCodeRaw = decoder.uint8();
        
        final CPMCPS_OpCode op = CPMCPS_OpCode.fromCode(opCodeRaw);
        
        switch (op) {
        case RESPONSE:
            return CPMCPSR_Packet.create(decoder);
        default:
            // The op code is logged both as the resolved constant and as the raw byte, since an
            // unknown raw value shows only as NULL.
            L.e("create unrecognized op code", op, opCodeRaw);
            return null;
        }
    }
}
