package com.ralrevio.connector.packets.dcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_Packet;

/**
 * Display control point packets. The first byte is the opcode: 1 is a response to a request
 * (see DCPR_Packet), 2 is the display state the display notifies on its own.
 */
public abstract class DCP_Packet extends Packet {

	private static final String TAG = "DCP_Packet";

	public DCP_Packet(int packetType) {
		super(packetType);
	}

	/**
	 * Unsupported opcodes are logged and return null.
	 */
	public static Packet create(Decoder decoder) {
		final int opCode = decoder.uint8();
		switch (opCode) {
		case 1:
			return DCPR_Packet.create(decoder);
		case 2:
			return new DCP_DisplayStatePacket(decoder);
		default:
			Log.w(TAG, "create opCode not supported", opCode);
			return null;
		}
	}
}
