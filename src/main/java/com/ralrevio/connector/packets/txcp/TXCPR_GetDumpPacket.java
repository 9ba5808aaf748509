/*
 * Decodes the dump reply, which on success carries the dump size in bytes; any other response code
 * leaves dumpSizeBytes at -1 without reading the decoder.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

public class TXCPR_GetDumpPacket extends TXCPR_Packet {

	public final long dumpSizeBytes;

	public TXCPR_GetDumpPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(118, rspCode);

		if (success()) {
			this.dumpSizeBytes = decoder.uint32();
		} else {
			this.dumpSizeBytes = -1;
		}
	}

	@Override
	public String toString() {
		return "TXCPR_DumpAllStoragePacket [dumpSizeBytes=" + dumpSizeBytes + ", getRspCode()=" + getRspCode() + "]";
	}
}
