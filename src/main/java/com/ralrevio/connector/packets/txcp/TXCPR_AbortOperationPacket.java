/*
 * Represents the reply to an abort request, carrying only its response code; any payload bytes are
 * left unread.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

public class TXCPR_AbortOperationPacket extends TXCPR_Packet {

	public TXCPR_AbortOperationPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(117, rspCode);
	}

	@Override
	public String toString() {
		return "TXCPR_AbortOperationPacket [getRspCode()=" + getRspCode() + "]";
	}

	// ===========================================================
	// Encoding
	// ===========================================================

	public static byte encodeRequest() {
		// 252 is the opcode TXCPR_Packet.create dispatches to this class; as a signed Java byte it
		// is -4.
		return (byte) 252;
	}

}
