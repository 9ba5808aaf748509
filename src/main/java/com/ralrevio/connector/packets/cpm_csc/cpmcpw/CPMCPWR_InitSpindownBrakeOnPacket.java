/*
 * Holds the peripheral's reply to a brake-on spindown request (packet type 194) and builds that
 * request. The reply keeps only the response code set by CPMCPWR_Packet.decode. encodeRequest
 * clamps the strength to 0..1, inverts it onto a 14-bit scale and writes it after the opcode byte.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

public class CPMCPWR_InitSpindownBrakeOnPacket extends CPMCPWR_Packet {
	public static final Logger L = new Logger("CPMCPWR_InitSpindownBrakeOnPacket");
	
	public CPMCPWR_InitSpindownBrakeOnPacket(CPMCPWR_RspCode responseCode) {
		super(194, responseCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_InitSpindownBrakeOnPacket [" + getRspCode() + "]";
	}
	
	/**
	 * @param normalizedStrength brake strength, clamped to the range 0..1.0
	 */
	public static byte[] encodeRequest(double normalizedStrength) {
		L.e("encodeRequest: scale= " + normalizedStrength);
		
		if (normalizedStrength < 0) normalizedStrength = 0;
		if (normalizedStrength > 1.0) normalizedStrength = 1.0;
		
		// The scale is inverted: 1.0 gives 0 and 0 gives 16383, while 0.25 gives 0.75 × 16383 =
		// 12287.25, truncated to 12287.
		final int scaledBrakeStrength = (int) ( (1.0 - normalizedStrength) * 16383);
		
		final Encoder encoder = new Encoder();
		encoder.uint8(CPMCPW_OpCode.TRAINER_INIT_BRAKE_ON_SPINDOWN.getCode());
		encoder.uint16(scaledBrakeStrength);
		return encoder.toByteArray();

	}
}
