/*
 * Pairs the GET_WHEEL_BASE request byte 0x03, returned by encode, with its response. The response
 * is one unsigned 16-bit wheel base from 0 to 65535. The packet id is 256.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;

public class ATCPR_GetWheelBasePacket extends ATCPR_Packet {

	public final int mWheelBase;

	public ATCPR_GetWheelBasePacket(int rspCode, Decoder decoder) {
		super(256, rspCode);
		mWheelBase = decoder.uint16();
	}

	public int getWheelBase() {
		return mWheelBase;
	}

	@Override
	public String toString() {
		return "ATCPR_GetWheelBasePacket [" + mWheelBase + "]";
	}

	public static byte encode() {
		return (byte) ATCP_OpCode.GET_WHEEL_BASE.getCode();
	}

}
