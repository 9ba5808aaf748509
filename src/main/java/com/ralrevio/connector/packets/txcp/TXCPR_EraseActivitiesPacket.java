/*
 * Reply to an erase-activities request; only the response code is kept and the decoder is not
 * read.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

public class TXCPR_EraseActivitiesPacket extends TXCPR_Packet {

	public TXCPR_EraseActivitiesPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(119, rspCode);
	}

	@Override
	public String toString() {
		return "TXCPR_EraseActivitiesPacket [getRspCode()=" + getRspCode() + "]";
	}
}
