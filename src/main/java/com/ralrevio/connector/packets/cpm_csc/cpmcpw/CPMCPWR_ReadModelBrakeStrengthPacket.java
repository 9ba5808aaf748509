/*
 * Reply to a model brake strength read (packet type 195), plus the builder for its request. The
 * reply payload is an unsigned 32-bit value divided by one million, so 2500000 reads as 2.5.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

public class CPMCPWR_ReadModelBrakeStrengthPacket extends CPMCPWR_Packet {
	public static final Logger L = new Logger("CPMCPWR_ReadModelBrakeStrengthPacket");

	public final double reportedModelBrakeStrength;
	
	public CPMCPWR_ReadModelBrakeStrengthPacket(CPMCPWR_RspCode responseCode, Decoder decoder) {
		super(195, responseCode);
		reportedModelBrakeStrength = decoder.uint32() / 1e6;
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_ReadModelBrakeStrengthPacket [" + getRspCode() + "]";
	}

	/**
	 * The request is the opcode byte followed by the multiplier written as a single uint8, so
	 * values outside 0..255 do not fit that field.
	 */
	public static byte[] encodeRequest(int UI_Brake_Strength_Multiplier) {
		L.i("encodeRequest", UI_Brake_Strength_Multiplier);
		final Encoder encoder = new Encoder();
		encoder.uint8(CPMCPW_OpCode.TRAINER_READ_MODEL_BRAKE_STRENGTH.getCode());
		encoder.uint8(UI_Brake_Strength_Multiplier);
		return encoder.toByteArray();
	}
	
	/**
	 * @return the reportedModelBrakeStrength
	 */
	public double getReportedModelBrakeStrength() {
		return reportedModelBrakeStrength;
	}


}
