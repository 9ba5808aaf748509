/*
 * Encodes the set app UUID request and represents its reply, which carries the response code and
 * connection id.
 */
package com.ralrevio.connector.packets.wccp;

import com.ralrevio.common.codecs.Encoder;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Response to the set app UUID request (opcode 3).
 */
public class WCCPR_ConnectionAppUuidPacket extends WCCPR_Packet {

	public WCCPR_ConnectionAppUuidPacket(WCCPR_RspCode rspCode, int connectionId) {
		super(98, rspCode, connectionId);
	}

	//----------------------------------------------------------------------------------------

	public static byte[] encodeRequest(int connectionId, UUID uuid) {
		final Encoder encoder = new Encoder();
		encoder.uint8(3);
		encoder.uint8(connectionId);
		// ByteBuffer defaults to big-endian, so the UUID is sent as 16 bytes, most significant
		// first, in the order of its string form.
		final ByteBuffer bb = ByteBuffer.allocate(16);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		encoder.bytes(bb.array());
		return encoder.toByteArray();
	}

	@Override
	public String toString() {
		return "WCCPR_ConnectionAppUuidPacket [" + rspCode + " connectionId=" + connectionId + "]";
	}
}
