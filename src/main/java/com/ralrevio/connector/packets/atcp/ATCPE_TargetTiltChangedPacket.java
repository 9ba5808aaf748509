/*
 * Decodes the target-tilt-changed event from a signed 16-bit value divided by 100. Raw 250 becomes
 * 2.5 and raw -150 becomes -1.5. The packet id is 265.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;

public class ATCPE_TargetTiltChangedPacket extends ATCPE_Packet {

	public final double mTargetTilt;

	public ATCPE_TargetTiltChangedPacket(Decoder decoder, ATCP_EventCode eventCode) {
		super(265, eventCode);
		mTargetTilt = decoder.sint16() / 100d;
	}

	public double getTargetTilt() {
		return mTargetTilt;
	}

	@Override
	public String toString() {
		return "ATCPE_TargetTiltChangedPacket [" + mTargetTilt + "]";
	}

}
