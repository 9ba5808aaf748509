/*
 * Sets the brake strength factor and reads back the value the trainer reports (packet type 53);
 * both directions use an unsigned 16-bit count of thousandths.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

public class CPMCPWR_SetBrakeStrengthFactorPacket extends CPMCPWR_Packet {

	public final double reportedBrakeStrengthFactor;
	
	public CPMCPWR_SetBrakeStrengthFactorPacket(CPMCPWR_RspCode responseCode, Decoder decoder) {
		super(53, responseCode);
		reportedBrakeStrengthFactor = decoder.uint16() / 1000d;
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetBrakeStrengthFactorPacket [getRspCode()=" + getRspCode() + ": " + reportedBrakeStrengthFactor + "]";
	}

	public static byte[] encodeReq(double brakeStrengthFactor) {
		final Encoder encoder = new Encoder();
		encoder.uint8(CPMCPW_OpCode.TRAINER_SET_BRAKE_STRENGTH_FACTOR.getCode());
		// 1.25 is sent as 1250; the cast truncates toward zero, so 1.2349 becomes 1234.
		encoder.uint16((int) (brakeStrengthFactor * 1000));
		return encoder.toByteArray();
	}
	
}
