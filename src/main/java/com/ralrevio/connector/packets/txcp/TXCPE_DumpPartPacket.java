/*
 * Decodes one chunk of a dump: a sequence number followed by every remaining byte.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class TXCPE_DumpPartPacket extends TXCPE_Packet {

	public final int sequenceNumber;
	public final byte[] data;

	public TXCPE_DumpPartPacket(Decoder decoder) {
		super(137);
		this.sequenceNumber = decoder.uint8();
		// Unlike the activity and summaries parts, the copy is taken even when nothing remains,
		// with no null fallback.
		this.data = decoder.copyRemaining();
	}

	@Override
	public String toString() {
		return "TXCPE_DumpPartPacket [sequenceNumber=" + sequenceNumber + ", data=" + Arrays.toString(data) + "]";
	}
}
