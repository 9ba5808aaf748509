/*
 * Holds only a response code, passed to the superclass with packet code 67; no payload bytes are
 * read.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

public class CPMCPWR_SetWindResistancePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetWindResistancePacket(CPMCPWR_RspCode rspCode) {
		super(67, rspCode);
	}
	
    @Override
    public String toString() {
        return "CPMCPWR_SetWindResistancePacket [" + getRspCode() + "]";
    }
}
