/*
 * Builds the request that sets the display clock from a Calendar and wraps the display's reply to
 * it, which carries no data beyond the result.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Encoder;

import java.util.Calendar;

/**
 * Response to setting the display clock: [5, year uint16, month 1-12, day, hour, minute, second].
 */
public class DCPR_DatePacket extends DCPR_Packet {

	public static final int OPCODE = 5;

	public DCPR_DatePacket(boolean success) {
		super(77, success);
	}

	public static byte[] encodeSetRequest(Calendar calendar) {
		final Encoder encoder = new Encoder();
		encoder.uint8(OPCODE);
		encoder.uint16(calendar.get(Calendar.YEAR));
		// Calendar months start at 0, so January leaves as 1 to fit the 1-12 range the display
		// expects.
		encoder.uint8(calendar.get(Calendar.MONTH) + 1);
		encoder.uint8(calendar.get(Calendar.DAY_OF_MONTH));
		encoder.uint8(calendar.get(Calendar.HOUR_OF_DAY));
		encoder.uint8(calendar.get(Calendar.MINUTE));
		encoder.uint8(calendar.get(Calendar.SECOND));
		return encoder.toByteArray();
	}
}
