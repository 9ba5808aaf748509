/*
 * Reply to a set-FTP-mode request (packet type 185) with an optional payload of two unsigned
 * 16-bit values, power first and then percent.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPWR_SetModeFtpPacket extends CPMCPWR_Packet {
	
	public final int ftpPower;
	public final int ftpPercent; // %
	
	public CPMCPWR_SetModeFtpPacket(CPMCPWR_RspCode responseCode, Decoder decoder) {
		super(185, responseCode);
		
		// Either both values are read or neither is; an empty payload leaves both at -1.
		if (decoder.remaining() > 0) {
			ftpPower = decoder.uint16();
			ftpPercent = decoder.uint16();
		} else {
			ftpPower = -1;
			ftpPercent = -1;
		}
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetModeFtpPacket [ftpPower=" + ftpPower + ", ftpPercent=" + ftpPercent + ", getRspCode()=" + getRspCode() + "]";
	}

	
}
