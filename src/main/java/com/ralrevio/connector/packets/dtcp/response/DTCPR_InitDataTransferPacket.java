package com.ralrevio.connector.packets.dtcp.response;

import com.ralrevio.common.codecs.Encoder;

/**
 * Response to starting a configuration transfer. The request is [3, data length uint32].
 */
public class DTCPR_InitDataTransferPacket extends DTCPR_Packet {

	public DTCPR_InitDataTransferPacket(boolean success) {
		super(85, success);
	}

	public static byte[] encodeRequest(byte[] data) {
		final Encoder encoder = new Encoder();
		encoder.uint8(3);
		encoder.uint32(data.length);
		return encoder.toByteArray();
	}
}
