/*
 * Decodes an app configuration reply: a part number, read in every case, then the remaining bytes
 * as data only when the response code is Success; otherwise data is null.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class TXCPR_GetAppConfigPacket extends TXCPR_Packet {

	public final int part;

	public final byte[] data;

	public TXCPR_GetAppConfigPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(125, rspCode);
		this.part = decoder.uint8();
		if (success()) {
			this.data = decoder.copyRemaining();
		} else {
			this.data = null;
		}
	}

	@Override
	public String toString() {
		return "TXCPR_GetAppConfigPacket [part=" + part + ", data=" + Arrays.toString(data) + ", getRspCode()=" + getRspCode() + "]";
	}

}
