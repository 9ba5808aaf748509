/*
 * Holds only a response code, passed to the superclass with packet code 66; no payload bytes are
 * read.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

public class CPMCPWR_SetWheelCircumferencePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetWheelCircumferencePacket(CPMCPWR_RspCode rspCode) {
		super(66, rspCode);
	}
	
    @Override
    public String toString() {
        return "CPMCPWR_SetWheelCircumferencePacket [" + getRspCode() + "]";
    }
}
