/*
 * Reads the backlight level from a display control point response and builds the request that sets
 * it.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response with the backlight level in percent (uint8). Set by [4, percent].
 */
public class DCPR_BacklightPacket extends DCPR_Packet {

	public static final int OPCODE = 4;

	public final int backlightPercent;

	public DCPR_BacklightPacket(boolean success, Decoder decoder) {
		super(75, success);
		// A failed response carries no level, so no byte is read and -1 marks the failure.
		backlightPercent = success ? decoder.uint8() : -1;
	}

	public int getBacklightPercent() {
		return backlightPercent;
	}

	/**
	 * The cast keeps the low 8 bits, so 256 would go out as 0.
	 */
	public static byte[] encodeSetRequest(int backlightPercent) {
		return new byte[] { OPCODE, (byte) backlightPercent };
	}
}
