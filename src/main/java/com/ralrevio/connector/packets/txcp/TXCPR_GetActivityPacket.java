/*
 * Decodes the reply to a request for one stored activity, and encodes that request keyed by the
 * activity summary's start time.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivitySummary;

public class TXCPR_GetActivityPacket extends TXCPR_Packet {

	public final TimeInstant startTime;

	public final int format;

	public final long size;

	public TXCPR_GetActivityPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(120, rspCode);

		// The start time is read before the success check, so a failed reply still names the
		// activity it answers.
		final long startTimeSeconds = decoder.uint32();

		this.startTime = TimeInstant.fromSecondsSinceRef(startTimeSeconds);

		if (success()) {
			this.format = decoder.uint8();
			this.size = decoder.uint32();
		}
		else {
			// -1 marks a failed reply; format and size are not read from the decoder in that case.
			this.format = -1;
			this.size = -1;
		}
	}

	public int getFormat() {
		return format;
	}

	public long getSize() {
		return size;
	}

	public TimeInstant getStartTime() {
		return startTime;
	}

	@Override
	public String toString() {
		return "TXCPR_GetActivityPacket [startTime=" + startTime + ", format=" + format + ", size=" + size + ", getRspCode()=" + getRspCode() + "]";
	}

	// ===========================================================
	// Encoding
	// ===========================================================

	public static byte[] encodeRequest(ActivitySummary summary) {
		// Sends opcode 42 and the low 32 bits of the seconds, least significant byte first:
		// 0x01020304 gives 42, 0x04, 0x03, 0x02, 0x01.
		final long seconds = (long) summary.getStartTime().asSecondsSinceRef();
		return new byte[] {
				42,
				(byte) (seconds),
				(byte) (seconds >> 8),
				(byte) (seconds >> 16),
				(byte) (seconds >> 24)
		};
	}
}
