package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Encoder;

/**
 * Response to a spindown (brake off) request; it carries only a response code.
 */
public class CPMCPWR_InitSpindownPacket extends CPMCPWR_Packet {

	public CPMCPWR_InitSpindownPacket(CPMCPWR_RspCode responseCode) {
		super(52, responseCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_InitSpindownPacket [" + getRspCode() + "]";
	}

	/**
	 * The request is the op code alone.
	 */
	public static byte[] encodeRequest() {
		final Encoder encoder = new Encoder();
		encoder.uint8(CPMCPW_OpCode.TRAINER_INIT_SPINDOWN.getCode());
		return encoder.toByteArray();
	}
}
