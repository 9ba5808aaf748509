package com.ralrevio.connector.packets.dcp.response;

/**
 * Response to playing a sound: [11, sound key, source, repeat count].
 */
public class DCPR_PlaySoundPacket extends DCPR_Packet {

	public static final int OPCODE = 11;

	public DCPR_PlaySoundPacket(boolean success) {
		super(83, success);
	}

	public static byte[] encodeRequest(int soundKey, int source, int repeat) {
		return new byte[] { OPCODE, (byte) soundKey, (byte) source, (byte) repeat };
	}
}
