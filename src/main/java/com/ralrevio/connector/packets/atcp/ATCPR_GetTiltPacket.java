/*
 * Pairs the GET_TILT request byte 0x68, returned by encode, with its response. The response is a
 * signed 16-bit value scaled by 1/100, so raw -50 gives -0.5. The packet id is 260.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;

public class ATCPR_GetTiltPacket extends ATCPR_Packet {

	public final double mTilt;

	public ATCPR_GetTiltPacket(int rspCode, Decoder decoder) {
		super(260, rspCode);
		mTilt = decoder.sint16() / 100d;
	}

	public double getTilt() {
		return mTilt;
	}

	@Override
	public String toString() {
		return "ATCPR_GetTiltPacket [" + mTilt + "]";
	}

	public static byte encode() {
		return (byte) ATCP_OpCode.GET_TILT.getCode();
	}

}
