/*
 * Decodes the reply to a summaries request: on success a format byte and the count of summaries;
 * on failure both fields hold -1 and nothing is read.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

public class TXCPR_GetSummariesPacket extends TXCPR_Packet {

	public final int format;

	public final int summaryCount;

	public TXCPR_GetSummariesPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(121, rspCode);

		if (success()) {
			this.format = decoder.uint8();
			this.summaryCount = decoder.uint16();
		}
		else {
			this.format = -1;
			this.summaryCount = -1;
		}
	}

	public int getFormat() {
		return format;
	}

	public int getSummaryCount() {
		return summaryCount;
	}

	@Override
	public String toString() {
		return "TXCPR_GetSummariesPacket [format=" + format + ", summaryCount=" + summaryCount + ", getRspCode()=" + getRspCode() + "]";
	}

	// ===========================================================
	// Encoding
	// ===========================================================

	public static byte encodeRequest() {
		// 41 is the opcode TXCPR_Packet.create maps back to this class's constructor.
		return 41;
	}

}
