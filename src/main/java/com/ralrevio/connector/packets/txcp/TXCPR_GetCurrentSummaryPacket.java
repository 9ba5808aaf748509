/*
 * Decodes the current-summary reply: on success a format byte and, when bytes follow, a summary
 * parsed according to that format; on failure format is -1 and summary null.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

public class TXCPR_GetCurrentSummaryPacket extends TXCPR_Packet {

	public final int format;

	public final TXCP_Summary summary;

	public TXCPR_GetCurrentSummaryPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(126, rspCode);

		if (success()) {
			this.format = decoder.uint8();

			if (decoder.remaining() > 0) {
				// A null result from decodeCurrentSessionInfo is kept as is, so summary can be
				// null even on success.
				this.summary = TXCP_Summary.decodeCurrentSessionInfo(format, decoder);
			} else {
				this.summary = null;
			}
		} else {
			this.format = -1;
			this.summary = null;
		}
	}

	public TXCP_Summary getSummary() {
		return summary;
	}

	@Override
	public String toString() {
		return "TXCPR_GetCurrentSummaryPacket [format=" + format + ", summary=" + summary + ", getRspCode()=" + getRspCode() + "]";
	}
}
