/*
 * Reply to a read of the trainer's brake strength factor (packet type 70). The constructor reads
 * one unsigned 16-bit value and divides it by 1000, so 1500 on the wire becomes 1.5. encodeRequest
 * returns only the opcode byte.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPWR_ReadBrakeStrengthFactorPacket extends CPMCPWR_Packet {

	public final double reportedBrakeStrengthFactor;
	
	public CPMCPWR_ReadBrakeStrengthFactorPacket(CPMCPWR_RspCode responseCode, Decoder decoder) {
		super(70, responseCode);
		reportedBrakeStrengthFactor = decoder.uint16() / 1000d;
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_ReadBrakeStrengthFactorPacket [getRspCode()=" + getRspCode() + ": " + reportedBrakeStrengthFactor + "]";
	}

	public static byte encodeRequest() {
		return CPMCPW_OpCode.TRAINER_READ_BRAKE_STRENGTH_FACTOR.getCode();
	}
	
	/**
	 * @return the reportedBrakeStrengthFactor
	 */
	public double getReportedBrakeStrengthFactor() {
		return reportedBrakeStrengthFactor;
	}

}
