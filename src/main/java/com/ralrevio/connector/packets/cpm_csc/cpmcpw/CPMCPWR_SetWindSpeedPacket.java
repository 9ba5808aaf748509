/*
 * Holds only a response code under packet code 68 and reads no payload bytes; toString shows only
 * that response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.log.Logger;

public class CPMCPWR_SetWindSpeedPacket extends CPMCPWR_Packet {

	public static final Logger L = new Logger("CPMCPWR_SetWindSpeedPacket");

	public CPMCPWR_SetWindSpeedPacket(CPMCPWR_RspCode rspCode) {
		super(68, rspCode);
	}
	
    @Override
    public String toString() {
        return "CPMCPWR_SetWindSpeedPacket [" + getRspCode() + "]";
    }
}
