package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response to a set app config request (op code 52).
 */
public class TXCPR_SetAppConfigPacket extends TXCPR_Packet {

	public TXCPR_SetAppConfigPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(133, rspCode);
	}

	@Override
	public String toString() {
		return "TXCPR_SetAppConfigPacket [" + getRspCode() + "]";
	}

}
