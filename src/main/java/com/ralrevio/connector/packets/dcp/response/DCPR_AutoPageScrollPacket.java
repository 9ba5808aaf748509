package com.ralrevio.connector.packets.dcp.response;

/**
 * Response to setting the automatic page scroll delay: [9, delay ms uint16], 0 turns it off.
 */
public class DCPR_AutoPageScrollPacket extends DCPR_Packet {

	public static final int OPCODE = 9;

	public DCPR_AutoPageScrollPacket(boolean success) {
		super(81, success);
	}

	public static byte[] encodeRequest(int delayMs) {
		return new byte[] { OPCODE, (byte) delayMs, (byte) (delayMs >> 8) };
	}
}
