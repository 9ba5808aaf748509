/*
 * Encodes the two-byte connection confirm request and represents its reply with the response code
 * and connection id.
 */
package com.ralrevio.connector.packets.wccp;


/**
 * Response to the connection confirm request (opcode 6).
 */
public class WCCPR_ConnectionConfirmPacket extends WCCPR_Packet {

	public WCCPR_ConnectionConfirmPacket(WCCPR_RspCode rspCode, int connectionId) {
		super(99, rspCode, connectionId);
	}

	//----------------------------------------------------------------------------------------

	public static byte[] encodeRequest(int connectionId) {
		// The cast keeps only the low 8 bits, so connection id 257 is sent as 1.
		return new byte[] { 6, (byte) connectionId };
	}

	@Override
	public String toString() {
		return "WCCPR_ConnectionConfirmPacket [" + rspCode + " connectionId=" + connectionId + "]";
	}
}
