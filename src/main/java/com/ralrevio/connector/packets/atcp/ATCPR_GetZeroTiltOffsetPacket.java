/*
 * Decodes the GET_ZERO_TILT_OFFSET response from a signed 16-bit value divided by 100f into a
 * float, so raw 125 gives 1.25. The packet id is 310.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;

public class ATCPR_GetZeroTiltOffsetPacket extends ATCPR_Packet {

	public final float mZeroTiltOffsetDeg;

	public ATCPR_GetZeroTiltOffsetPacket(int rspCode, Decoder decoder) {
		super(310, rspCode);
		mZeroTiltOffsetDeg = decoder.sint16() / 100f;
	}

	public float getZeroTiltOffsetDeg() {
		return mZeroTiltOffsetDeg;
	}

	@Override
	public String toString() {
		return "ATCPR_GetZeroTiltOffsetPacket [" + mZeroTiltOffsetDeg + "]";
	}

}
