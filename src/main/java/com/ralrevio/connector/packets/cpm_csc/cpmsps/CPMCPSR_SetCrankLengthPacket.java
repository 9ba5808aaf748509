/*
 * Holds the reply to a set-crank-length request, which carries only the response code and no
 * payload.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

public class CPMCPSR_SetCrankLengthPacket extends CPMCPSR_Packet {

    public CPMCPSR_SetCrankLengthPacket(int rspCode) {
        super(92, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPSR_SetCrankLengthPacket [getRspCode()=" + getRspCode() + "]";
    }
    
}
