package com.ralrevio.connector.packets.dcp.response;

/**
 * Response to setting whether the display sleeps when the phone disconnects: [10, 1 or 0].
 */
public class DCPR_SleepOnDisconnectPacket extends DCPR_Packet {

	public static final int OPCODE = 10;

	public DCPR_SleepOnDisconnectPacket(boolean success) {
		super(82, success);
	}

	public static byte[] encodeRequest(boolean sleepOnDisconnect) {
		return new byte[] { OPCODE, (byte) (sleepOnDisconnect ? 1 : 0) };
	}
}
