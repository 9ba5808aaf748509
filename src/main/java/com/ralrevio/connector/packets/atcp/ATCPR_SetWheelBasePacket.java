/*
 * Decodes the SET_WHEEL_BASE response as one unsigned 16-bit value from 0 to 65535, exposed
 * through getWheelBaseMm. The packet id is 257.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;

public class ATCPR_SetWheelBasePacket extends ATCPR_Packet {

	public final int mWheelBaseMm;

	public ATCPR_SetWheelBasePacket(int rspCode, Decoder decoder) {
		super(257, rspCode);
		mWheelBaseMm = decoder.uint16();
	}

	public int getWheelBaseMm() {
		return mWheelBaseMm;
	}

	@Override
	public String toString() {
		return "ATCPR_SetWheelBasePacket [" + mWheelBaseMm + "]";
	}

}
