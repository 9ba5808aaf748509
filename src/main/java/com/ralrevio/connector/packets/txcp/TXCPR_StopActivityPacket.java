package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response to a stop activity request (op code 32). On success it carries the format and summary
 * of the stopped activity, like the get current summary response.
 */
public class TXCPR_StopActivityPacket extends TXCPR_Packet {

	public final int format;

	public final TXCP_Summary summary;

	public TXCPR_StopActivityPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(122, rspCode);

		if (success() && decoder.remaining() > 0) {
			this.format = decoder.uint8();
			this.summary = decoder.remaining() > 0 ? TXCP_Summary.decodeCurrentSessionInfo(format, decoder) : null;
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
		return "TXCPR_StopActivityPacket [format=" + format + ", summary=" + summary + ", getRspCode()=" + getRspCode() + "]";
	}

}
