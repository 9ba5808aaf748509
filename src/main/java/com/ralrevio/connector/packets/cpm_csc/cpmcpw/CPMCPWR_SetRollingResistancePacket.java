/*
 * Wraps a response code with the fixed packet code 61; it reads no payload, and toString reports
 * only that response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

public class CPMCPWR_SetRollingResistancePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetRollingResistancePacket(CPMCPWR_RspCode rspCode) {
        super(61, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetRollingResistancePacket [" + getRspCode() + "]";
    }
}
