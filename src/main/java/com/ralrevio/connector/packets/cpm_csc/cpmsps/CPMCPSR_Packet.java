/*
 * Base for control-point response packets. The static create method reads the echoed request op
 * code and the response code, then picks the matching subclass by that op code. Each subclass
 * passes its own packet id and the response code up through this constructor.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import com.ralrevio.common.codecs.Decoder;

public abstract class CPMCPSR_Packet extends CPMCPS_Packet {
    
    public final int rspCode;

    public CPMCPSR_Packet(int pid, int rspCode) {
        super(pid);
        this.rspCode = rspCode;
    }
    
    public int getRspCode() {
        return rspCode;
    }
    
    /**
     * Expects the decoder to be positioned just after the response marker byte, which
     * CPMCPS_Packet.create has already consumed. Op codes outside the three handled cases,
     * including unknown ones that fromCode maps to NULL, return null instead of throwing.
     */
    public static CPMCPSR_Packet create(Decoder decoder) {
        // The request op code is echoed first, followed by the response code
        final CPMCPS_OpCode opCode = CPMCPS_OpCode.fromCode(decoder.uint8());
        final int rspCode = decoder.uint8();
        
        switch (opCode) {
        case REQUEST_CRANK_LENGTH:
        	return new CPMCPSR_GetCrankLengthPacket(rspCode, decoder);
        case SET_CRANK_LENGTH:
        	return new CPMCPSR_SetCrankLengthPacket(rspCode);
        case START_SENSOR_OFFSET_COMPENSATION:
        	return new CPMCPSR_StartSensorOffsetPacket(rspCode, decoder);
        default:
            return null;
        }
    }
    
    public boolean success() {
        // Only a response code of exactly 1 counts as success; every other value, including 0, is
        // treated as failure.
        return rspCode == 1;
    }
}
