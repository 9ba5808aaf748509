/*
 * Decodes the current-tilt event from one signed 16-bit value scaled by 1/100, so raw -325 gives
 * -3.25. The packet id is 266.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;

public class ATCPE_TiltChangedPacket extends ATCPE_Packet {

	public final double mTilt;

	public ATCPE_TiltChangedPacket(Decoder decoder, ATCP_EventCode eventCode) {
		super(266, eventCode);
		mTilt = decoder.sint16() / 100d;
	}

	public double getTilt() {
		return mTilt;
	}

	@Override
	public String toString() {
		return "ATCPE_TiltChangedPacket [" + mTilt + "]";
	}

}
