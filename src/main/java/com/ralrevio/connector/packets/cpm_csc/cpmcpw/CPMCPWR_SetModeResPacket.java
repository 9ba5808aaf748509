/*
 * Reply to, and request builder for, resistance mode (packet type 60). Resistance is a 0..1
 * fraction carried inverted on a 14-bit scale, so 1.0 is sent as 0 and 0 is sent as 16383.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetModeResPacket extends CPMCPWR_Packet {

	public final float resistance;
	
	public CPMCPWR_SetModeResPacket(CPMCPWR_RspCode responseCode, Decoder decoder) {
		super(60, responseCode);
		if (decoder.remaining() > 0) {
			int resistance14bit = decoder.uint16();
			// Decoding applies the same inversion, so 4095 reads back as about 0.75; an empty
			// payload gives -1, which hasResistance treats as absent.
			resistance = 1f - (resistance14bit / 16383f);
		} else {
			resistance = -1;
		}
	}

	public boolean hasResistance() {
		return resistance >= 0;
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetModeResPacket [resistance=" + resistance + ", getRspCode()=" + getRspCode() + "]";
	}

	public float getResistance() {
		return resistance;
	}

	public static byte[] encodeRequest(float value) {
		int newResistanceFact = (int) ((1f - value) * 16383f); // inverts slope
		newResistanceFact = WFUtility.USHORT(newResistanceFact);

		// The bytes are the opcode, then the low byte and the high byte of the scaled value.
		return new byte[] { CPMCPW_OpCode.TRAINER_SET_RESISTANCE_MODE.getCode(), (byte) newResistanceFact, (byte) (newResistanceFact >> 8) };
	}
	
}
