package com.ralrevio.connector.packets.dtcp.response;

import com.ralrevio.common.codecs.Encoder;

/**
 * Response to ending a configuration transfer. The request is [6, CRC-16 of the data uint16].
 */
public class DTCPR_EndTransferPacket extends DTCPR_Packet {

	public DTCPR_EndTransferPacket(boolean success) {
		super(86, success);
	}

	public static byte[] encodeRequest(int dataCrc) {
		final Encoder encoder = new Encoder();
		encoder.uint8(6);
		encoder.uint16(dataCrc);
		return encoder.toByteArray();
	}
}
