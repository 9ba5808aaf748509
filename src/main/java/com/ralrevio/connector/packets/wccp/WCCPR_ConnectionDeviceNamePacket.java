/*
 * Encodes the set device name request and represents its reply, which holds the response code and
 * connection id.
 */
package com.ralrevio.connector.packets.wccp;

import com.ralrevio.common.codecs.Encoder;

import java.nio.charset.StandardCharsets;

/**
 * Response to the set device name request (opcode 4).
 */
public class WCCPR_ConnectionDeviceNamePacket extends WCCPR_Packet {

	public WCCPR_ConnectionDeviceNamePacket(WCCPR_RspCode rspCode, int connectionId) {
		super(100, rspCode, connectionId);
	}

	//----------------------------------------------------------------------------------------

	public static byte[] encodeRequest(int connectionId, String name) {
		final Encoder encoder = new Encoder();
		encoder.uint8(4);
		encoder.uint8(connectionId);
		// The name's UTF-8 bytes fill the rest of the request with no length prefix; a non-ASCII
		// character such as "é" takes two bytes.
		encoder.bytes(name.getBytes(StandardCharsets.UTF_8));
		return encoder.toByteArray();
	}

	@Override
	public String toString() {
		return "WCCPR_ConnectionDeviceNamePacket [" + rspCode + " connectionId=" + connectionId + "]";
	}
}
