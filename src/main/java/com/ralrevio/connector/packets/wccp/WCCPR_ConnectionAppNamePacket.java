/*
 * Encodes the set app name request and represents its reply, which holds only the response code
 * and connection id.
 */
package com.ralrevio.connector.packets.wccp;

import com.ralrevio.common.codecs.Encoder;

import java.nio.charset.StandardCharsets;

/**
 * Response to the set app name request (opcode 5).
 */
public class WCCPR_ConnectionAppNamePacket extends WCCPR_Packet {

	public WCCPR_ConnectionAppNamePacket(WCCPR_RspCode rspCode, int connectionId) {
		super(97, rspCode, connectionId);
	}

	//----------------------------------------------------------------------------------------

	public static byte[] encodeRequest(int connectionId, String name) {
		final Encoder encoder = new Encoder();
		encoder.uint8(5);
		encoder.uint8(connectionId);
		// The name goes out as raw UTF-8 bytes with no length or terminator, so it runs to the end
		// of the request; "Run" adds 3 bytes.
		encoder.bytes(name.getBytes(StandardCharsets.UTF_8));
		return encoder.toByteArray();
	}

	@Override
	public String toString() {
		return "WCCPR_ConnectionAppNamePacket [" + rspCode + " connectionId=" + connectionId + "]";
	}
}
