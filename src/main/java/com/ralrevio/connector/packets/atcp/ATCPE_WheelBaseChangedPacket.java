/*
 * Decodes the wheel-base-changed event as one unsigned 16-bit value from 0 to 65535. The value is
 * held in mWheelBaseMm and returned by getWheelBase, and the packet id is 264.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;

public class ATCPE_WheelBaseChangedPacket extends ATCPE_Packet {

	public final int mWheelBaseMm;

	public ATCPE_WheelBaseChangedPacket(Decoder decoder, ATCP_EventCode eventCode) {
		super(264, eventCode);
		mWheelBaseMm = decoder.uint16();
	}

	public int getWheelBase() {
		return mWheelBaseMm;
	}

	@Override
	public String toString() {
		return "ATCPE_WheelBaseChangedPacket [" + mWheelBaseMm + "]";
	}

}
