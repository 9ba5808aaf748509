/*
 * Reply to a set-grade request (packet type 59); it carries only the response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

public class CPMCPWR_SetGradePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetGradePacket(CPMCPWR_RspCode responseCode) {
		super(59, responseCode);
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetGradePacket [" + getRspCode() + "]";
	}

}
