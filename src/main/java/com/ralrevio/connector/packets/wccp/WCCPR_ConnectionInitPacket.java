/*
 * Encodes the connection init request, which is opcode 2 followed by the role's code. It also
 * represents the reply, which carries the response code and a connection id; the other requests
 * here send a connection id as their second byte.
 */
package com.ralrevio.connector.packets.wccp;

import com.ralrevio.connector.capabilities.ConfirmConnection;
/**
 * Response to the connection init request (opcode 2).
 */
public class WCCPR_ConnectionInitPacket extends WCCPR_Packet {

	public WCCPR_ConnectionInitPacket(WCCPR_RspCode rspCode, int connectionId) {
		super(96, rspCode, connectionId);
	}

	//----------------------------------------------------------------------------------------

	public static byte[] encodeRequest(ConfirmConnection.Role role) {
		return new byte[] { 2, role.getCode() };
	}

	@Override
	public String toString() {
		return "WCCPR_ConnectionInitPacket [" + rspCode + " connectionId=" + connectionId + "]";
	}
}
