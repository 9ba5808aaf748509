package com.ralrevio.connector.packets.firmware;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

/**
 * Firmware control point packets. The first byte is the opcode; the device sends only responses
 * (opcode 1, see FCPR_Packet).
 */
public abstract class FCP_Packet extends Packet {

	private static final String TAG = "FCP_Packet";

	public FCP_Packet(int packetType) {
		super(packetType);
	}

	/**
	 * Unsupported opcodes are logged and return null.
	 */
	public static Packet create(Decoder decoder) {
		final int opCode = decoder.uint8();
		if (opCode == 1) {
			return FCPR_Packet.create(decoder);
		}
		Log.w(TAG, "create opCode not supported", opCode);
		return null;
	}
}
