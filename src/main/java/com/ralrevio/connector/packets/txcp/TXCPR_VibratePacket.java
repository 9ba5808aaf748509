/*
 * Reply to the vibrate request. It carries only the response code, and the decoder passed in is
 * left unread.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response to a vibrate request (op code 61).
 */
public class TXCPR_VibratePacket extends TXCPR_Packet {

	public TXCPR_VibratePacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(128, rspCode);
	}

	@Override
	public String toString() {
		return "TXCPR_VibratePacket [" + getRspCode() + "]";
	}

}
