/*
 * Reply to a set-ERG-mode request (packet type 58) that may echo a target in watts.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPWR_SetModeErgPacket extends CPMCPWR_Packet {
	
	public final int ergWatts;

	public CPMCPWR_SetModeErgPacket(CPMCPWR_RspCode responseCode, Decoder decoder) {
		super(58, responseCode);
		
		// The watts field is optional: when no bytes remain it is set to -1, which hasErgWatts
		// reports as absent.
		if (decoder.remaining() > 0) {
			ergWatts = decoder.uint16();
		} else {
			ergWatts = -1;
		}
	}
	
	public boolean hasErgWatts() {
		return ergWatts >= 0;
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetModeErgPacket [ergWatts=" + ergWatts + ", getRspCode()=" + getRspCode() + "]";
	}

	public int getErgWatts() {
		return ergWatts;
	}
}
