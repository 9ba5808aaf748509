/*
 * Decodes an activity data chunk: a sequence number followed by whatever bytes remain in the
 * decoder, kept as the chunk's payload.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class TXCPE_ActivityPartPacket extends TXCPE_Packet {

	public final int sequenceNumber;
	public final byte[] data;

	public TXCPE_ActivityPartPacket(Decoder decoder) {
		super(135);
		this.sequenceNumber = decoder.uint8();
		// An empty remainder leaves data null rather than an empty array, so callers must
		// null-check getData(); toString then prints "null".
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
		return "TXCPE_ActivityPartPacket [sequenceNumber=" + sequenceNumber + ", data=" + Arrays.toString(data) + "]";
	}
}
