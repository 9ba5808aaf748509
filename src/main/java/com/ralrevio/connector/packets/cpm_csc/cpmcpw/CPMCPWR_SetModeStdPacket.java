/*
 * Reply to a set-standard-mode request (packet type 64) with an optional one-byte level.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPWR_SetModeStdPacket extends CPMCPWR_Packet {

	public final int level;

	public CPMCPWR_SetModeStdPacket(CPMCPWR_RspCode responseCode, Decoder decoder) {
		super(64, responseCode);
		
		// A missing byte leaves level at -1, and hasLevel treats that value as not reported.
		if (decoder.remaining() > 0) {
			level = decoder.uint8();
		} else {
			level = -1;
		}
	}

	/**
	 * @return the level, or -1 if none was reported
	 */
	public int getLevel() {
		return level;
	}
	
	public boolean hasLevel() {
		return level >= 0;
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetModeStdPacket [level=" + level + ", getRspCode()=" + getRspCode() + "]";
	}
	
}
