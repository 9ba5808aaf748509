/*
 * Decodes the reply to a crank-length request. It reads a 16-bit length only when the response
 * code reports success. A failed reply reads nothing more from the decoder and stores -1.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPSR_GetCrankLengthPacket extends CPMCPSR_Packet {
    
    public final double crankLengthMm;
    
    public CPMCPSR_GetCrankLengthPacket(int rspCode, Decoder decoder) {
        super(93, rspCode);
        
        if (success()) {
            final int crankLengthHalfMm = decoder.uint16();
            // The raw value is in half millimetres, so 345 becomes 172.5 mm.
            crankLengthMm = (double) crankLengthHalfMm / 2.0;
        } else {
            // A failure response carries no length, so -1 stands in as the "not available" value
            // that callers can check for.
            crankLengthMm = -1;
        }
    }
    
    public double getCrankLengthMm() {
        return crankLengthMm;
    }

    @Override
    public String toString() {
        return "CPMCPSR_RequestCrankLengthPacket [crankLengthMm=" + crankLengthMm + " rspCode=" + getRspCode() + "]";
    }
    
}
