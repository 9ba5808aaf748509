/*
 * Decodes the SET_ZERO_TILT_OFFSET response from a signed 16-bit value divided by 100f into a
 * float, so raw -75 gives -0.75. The packet id is 309.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;

public class ATCPR_SetZeroTiltOffsetPacket extends ATCPR_Packet {

	public final float mZeroTiltOffsetDeg;

	public ATCPR_SetZeroTiltOffsetPacket(int rspCode, Decoder decoder) {
		super(309, rspCode);
		mZeroTiltOffsetDeg = decoder.sint16() / 100f;
	}

	public float getZeroTiltOffsetDeg() {
		return mZeroTiltOffsetDeg;
	}

	@Override
	public String toString() {
		return "ATCPR_SetZeroTiltOffsetPacket [" + mZeroTiltOffsetDeg + "]";
	}

}
