package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.codecs.Encoder;

/**
 * Response to the self test command that stores a device's serial number and ANT id. The request
 * is [11, serial number uint32, ANT id uint16].
 */
public class FCPR_SelfTestCommandPacket extends FCPR_Packet {

	public FCPR_SelfTestCommandPacket(boolean success) {
		super(35, success);
	}

	public static byte[] encodeRequest(long serialNumber, long antId) {
		final Encoder encoder = new Encoder();
		encoder.uint8(11);
		encoder.uint32(serialNumber);
		encoder.uint16((int) antId);
		return encoder.toByteArray();
	}
}
