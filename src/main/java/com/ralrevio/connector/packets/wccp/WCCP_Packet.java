/*
 * Entry point for decoding this packet family: it reads one opcode byte, takes all remaining bytes
 * as the payload, then picks the packet type from the opcode.
 */
package com.ralrevio.connector.packets.wccp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

public abstract class WCCP_Packet extends Packet {
	
	private static final String TAG = "WCCP_Packet";

	public WCCP_Packet(int opCode) {
		super(opCode);
	}

	public static Packet create(Decoder decoder) {

		final int opCode = decoder.uint8();
		
		final byte[] payload = decoder.copyRemaining();
		
		switch (opCode) {
		case 1:
			return WCCPR_Packet.create(payload);
        case 6:
        	return new WCCP_ConnectionConfirmPacket(payload);
        case 9:
            return new WCCP_PingPacket();
        case 7:
            return new WCCP_ShutdownPacket();
        default:
			// Unsupported opcodes are logged and return null, which callers must handle.
			Log.w(TAG, "create opCode not supported", opCode);			
			return null;			
		}
	}
}
