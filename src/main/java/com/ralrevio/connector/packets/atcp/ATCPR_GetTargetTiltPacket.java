/*
 * Pairs the GET_TARGET_TILT request byte 0x65, returned by encode, with its response. The
 * response's signed 16-bit value is divided by 100, so raw 400 reads as 4.0. The packet id is 258.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;

public class ATCPR_GetTargetTiltPacket extends ATCPR_Packet {

	public final double mTargetTilt;

	public ATCPR_GetTargetTiltPacket(int rspCode, Decoder decoder) {
		super(258, rspCode);
		mTargetTilt = decoder.sint16() / 100d;
	}

	public double getTargetTilt() {
		return mTargetTilt;
	}

	@Override
	public String toString() {
		return "ATCPR_GetTargetTiltPacket [" + mTargetTilt + "]";
	}

	public static byte encode() {
		return (byte) ATCP_OpCode.GET_TARGET_TILT.getCode();
	}

}
