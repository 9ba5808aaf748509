/*
 * Reply to a set-simulation-mode request (packet type 62); only the response code is kept.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

public class CPMCPWR_SetModeSimPacket extends CPMCPWR_Packet {

	public CPMCPWR_SetModeSimPacket(CPMCPWR_RspCode responseCode) {
		super(62, responseCode);
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetModeSimPacket [" + getRspCode() + "]";
	}

}
