package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response to a reset app config request (op code 53).
 */
public class TXCPR_ResetAppConfigPacket extends TXCPR_Packet {

	public TXCPR_ResetAppConfigPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(130, rspCode);
	}

	@Override
	public String toString() {
		return "TXCPR_ResetAppConfigPacket [" + getRspCode() + "]";
	}

}
