/*
 * Defines the op-code table for this packet family and a static decoder that turns the first byte
 * of a message into a typed packet. decode reads the op-code byte and snapshots the remaining
 * bytes before it dispatches. A response op-code hands the decoder on to CPMCPWR_Packet.decode,
 * and the spindown-result, grade and rolling-resistance op-codes build packets from the byte
 * snapshot. The five mode op-codes build success responses from the decoder, and any other op-code
 * yields null after an error log.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class CPMCPW_Packet extends Packet {
    
    public final static Logger L = new Logger("CPMCPW_Packet");

    /**
     * Each constant stores its wire code as a byte, and lookups go through CODE_LOOKUP keyed by
     * the unsigned value, so finding a constant does not depend on enum order.
     */
    public enum CPMCPW_OpCode {
        
        RESPONSE                                    (0x01),     //1  
        RESERVED_02                                 (0x02),     //2  
        FACTORY_CALIBRATE                           (0x03),     //3  
        SET_SLOPE                                   (0x04),     //4  
        SET_TEMP_SLOPE                              (0x05),     //5  
        ENABLE_ANT_RADIO                            (0x06),     //6  
        ASSIGN_DEVICE_INFO                          (0x07),     //7  
        READ_TEMPERATURE                            (0x08),     //8  
        READ_CALIBRATION                            (0x09),     //9  
        READ_DEVICE_INFO                            (0x0A),     //10 
        SET_DEVICE_CAPABILITIES                     (0x0B),     //11 
        READ_DEVICE_CAPABILITIES                    (0x0C),     //12 
        RESERVED_20                                 (0x20),     //32 
        READ_ACCELEROMETER                          (0x21),     //33 
        TRAINER_SET_RESISTANCE_MODE                 (0x40),     //64 
        TRAINER_SET_STANDARD_MODE                   (0x41),     //65 
        TRAINER_SET_ERG_MODE                        (0x42),     //66 
        TRAINER_SET_SIM_MODE                        (0x43),     //67 
        TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF     (0x44),     //68   
        TRAINER_SET_C                               (0x45),     //69 
        TRAINER_SET_GRADE                           (0x46),     //70 
        TRAINER_SET_WIND_SPEED                      (0x47),     //71 
        TRAINER_SET_WHEEL_CIRCUMFERENCE             (0x48),     //72 
        TRAINER_INIT_SPINDOWN                       (0x49),     //73 
        TRAINER_READ_MODE                           (0x4A),     //74 
        TRAINER_SET_FTP_MODE                        (0x4B),     //75 
        TRAINER_CONNECT_ANT_SENSOR                  (0x4F),     //79 
        TRAINER_TEST_OP                             (0x50),     //80 
        TRAINER_SET_CONTROL_PASSCODE                (0x51),     //81 
        TRAINER_RESET_CONTROL_PASSCODE              (0x52),     //82 
        TRAINER_ENABLE_CONTROL                      (0x53),     //83 
        TRAINER_SET_FEATURE_ENABLED_STATE           (0x54),     //84 
        TRAINER_READ_FEATURE_ENABLED_STATE          (0x55),     //85    
        TRAINER_SPINDOWN_RESULT                     (0x5A),     //90    
        TRAINER_SET_BRAKE_STRENGTH_FACTOR           (0x5B),     //91  
        TRAINER_INIT_BRAKE_ON_SPINDOWN              (0x5C),     //92    
        TRAINER_READ_BRAKE_STRENGTH_FACTOR          (0x5D),     //93    
        TRAINER_READ_CALIBRATION_CAPABILITIES       (0x5E),     //94    
        TRAINER_READ_MODEL_BRAKE_STRENGTH           (0x5F),     //95  
        KURT_SET_DRIVE_CIRCUMFERENCE                (0x80),     //128 
        KURT_SET_SPINDOWN_PARAMS                    (0x81),     //129 
        KURT_SET_DRAG_PARAMS                        (0x82),     //130 
        KURT_SET_MOMENT_OF_INERTIA                  (0x83),     //131 
        KURT_SPINDOWN_RESULT                        (0x8A),     //138 
        /**
         * fromCode returns this constant for any byte with no matching entry, so fromCode itself
         * never returns null; the byte 0xFF also maps here.
         */
        NULL                                        (0xFF);
        
        /**
         * Cached once because values() builds a new array on each call.
         */
        public final static CPMCPW_OpCode[] VALUES = values();
        
        private static SparseArray<CPMCPW_OpCode> CODE_LOOKUP = new SparseArray<CPMCPW_OpCode>();
        static {
            for (CPMCPW_OpCode req : VALUES) {
                // Keys are the unsigned byte codes, so entries from 0x80 up are stored under their
                // positive values, e.g. 0x80 under 128.
                CODE_LOOKUP.put(req.getCode() & 0xFF, req);
            }
        }

        /**
         * Codes from 0x80 up are stored as negative bytes; for example, 0x8A is stored as -118.
         * getCode returns this signed byte, so callers must mask with 0xFF to get 138 back.
         */
        private final byte code;

        private CPMCPW_OpCode(int code) {
        	this.code = (byte) code;
        }
        
        public byte getCode() {
        	return code;
        }

        /**
         * Only the low eight bits of the argument are used. fromCode(0x14A) and fromCode(0x4A)
         * both give TRAINER_READ_MODE, and a signed byte such as -118 gives KURT_SPINDOWN_RESULT.
         */
        public static CPMCPW_OpCode fromCode(int code) {
        	CPMCPW_OpCode opCode = CODE_LOOKUP.get(code & 0xFF);
            return (opCode != null) ? opCode : NULL;
        }
    };

    /**
     * The code is forwarded unchanged to Packet; each subclass passes its own fixed value.
     */
    public CPMCPW_Packet(int code) {
        super(code);
    }

    /**
     * Creates a CPMCPW_Packet by decoding the packet.
     */
    public static CPMCPW_Packet decode(Decoder decoder) throws PacketDecodingError {
    	
        // Consumes one byte; an unmatched value becomes NULL, which falls through to the default
        // branch.
        CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(decoder.uint8());
        
        // The snapshot is taken for every op-code before the switch, even for branches that read
        // from the decoder instead of this array.
        byte[] bytes = decoder.copyRemaining();

        switch (opCode) {
        	// Responses have their own layout after the op-code, so parsing continues from the
        	// decoder rather than from the copied array.
        	case RESPONSE: 
        		return CPMCPWR_Packet.decode(decoder);
            case TRAINER_SPINDOWN_RESULT:
                return new CPMCPW_SpindownResultPacket(bytes);
            case TRAINER_SET_GRADE:
                return new CPMCPW_SetGradePacket(bytes);
            case TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF:
                return new CPMCPW_SetRollingResistancePacket(bytes);
            
            // These mode op-codes are turned into response packets fixed at SUCCESS, with any
            // payload read from the decoder; the SIM mode branch reads none.
            case TRAINER_SET_STANDARD_MODE:
                return new CPMCPWR_SetModeStdPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, decoder);
            case TRAINER_SET_SIM_MODE:
                return new CPMCPWR_SetModeSimPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS);
            case TRAINER_SET_ERG_MODE:
                return new CPMCPWR_SetModeErgPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, decoder);
            case TRAINER_SET_RESISTANCE_MODE:
                return new CPMCPWR_SetModeResPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, decoder);
            case TRAINER_SET_FTP_MODE:
            	return new CPMCPWR_SetModeFtpPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, decoder);
            // This branch catches NULL and every listed op-code without a case, such as
            // READ_TEMPERATURE or KURT_SPINDOWN_RESULT.
            default:
                L.e("create unrecognized op code", opCode);
        }

        // Callers must check for null, which is the result for every op-code without a case.
        return null;
    }
}
