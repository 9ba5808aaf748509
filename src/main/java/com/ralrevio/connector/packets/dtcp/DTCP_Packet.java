package com.ralrevio.connector.packets.dtcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_Packet;

/**
 * Data transfer control point packets. The first byte is the opcode; the display sends only
 * responses (opcode 1, see DTCPR_Packet).
 */
public abstract class DTCP_Packet extends Packet {

	private static final String TAG = "DTCP_Packet";

	public DTCP_Packet(int packetType) {
		super(packetType);
	}

	/**
	 * Unsupported opcodes are logged and return null.
	 */
	public static Packet create(Decoder decoder) {
		final int opCode = decoder.uint8();
		if (opCode == 1) {
			return DTCPR_Packet.create(decoder);
		}
		Log.w(TAG, "create opCode not supported", opCode);
		return null;
	}
}
