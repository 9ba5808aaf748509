/*
 * Decodes a chunk of summaries data: a sequence number, then the remaining bytes as payload.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class TXCPE_SummariesPartPacket extends TXCPE_Packet {

	public final int sequenceNumber;

	public final byte[] data;

	public TXCPE_SummariesPartPacket(Decoder decoder) {
		super(136);
		this.sequenceNumber = decoder.uint8();
		// With no bytes after the sequence number the payload is null, not empty, so getData()
		// callers must check for null.
		if (decoder.remaining() > 0) {
			this.data = decoder.copyRemaining();
		} else {
			this.data = null;
		}
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "TXCPE_SummariesPartPacket [sequenceNumber=" + sequenceNumber + ", data=" + Arrays.toString(data) + "]";
	}
}
