package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response telling whether the display colours are inverted (uint8, 1 is inverted).
 */
public class DCPR_ColorInvertedPacket extends DCPR_Packet {

	public static final int OPCODE = 8;

	public final boolean inverted;

	public DCPR_ColorInvertedPacket(boolean success, Decoder decoder) {
		super(79, success);
		inverted = success && decoder.uint8() == 1;
	}

	public boolean isInverted() {
		return inverted;
	}
}
