/*
 * Decodes the SET_TARGET_TILT response from a signed 16-bit value divided by 100, so raw -200
 * gives -2.0. The packet id is 259.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;

public class ATCPR_SetTargetTiltPacket extends ATCPR_Packet {

	public final double mTargetTilt;

	public ATCPR_SetTargetTiltPacket(int rspCode, Decoder decoder) {
		super(259, rspCode);
		mTargetTilt = decoder.sint16() / 100d;
	}

	public double getTargetTilt() {
		return mTargetTilt;
	}

	@Override
	public String toString() {
		return "ATCPR_SetTargetTiltPacket [" + mTargetTilt + "]";
	}

}
