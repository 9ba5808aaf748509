/*
 * Decodes an activity-started event: a format byte, then a summary whose layout is chosen by that
 * format.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPE_ActivityStartedPacket extends TXCPE_Packet {

	public final int mFormat;

	public final TXCP_Summary mSummary;

	public TXCPE_ActivityStartedPacket(Decoder decoder) throws Packet.PacketDecodingError {
		super(138);
		// The format must be read first because TXCP_Summary.decodeCurrentSessionInfo uses it to
		// parse the rest; a null summary becomes a PacketDecodingError, so mSummary is never null.
		mFormat = decoder.uint8();
		TXCP_Summary summary = TXCP_Summary.decodeCurrentSessionInfo(mFormat, decoder);
		if (summary == null) {
			throw new Packet.PacketDecodingError("Invalid TXCP_Summary");
		}
		mSummary = summary;
	}

	public TXCP_Summary getSummary() {
		return mSummary;
	}

	@Override
	public String toString() {
		return "TXCPE_ActivityStartedPacket [format=" + mFormat + ", summary=" + mSummary + "]";
	}

}
