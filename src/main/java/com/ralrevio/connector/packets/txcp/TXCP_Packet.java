package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Base of the packets of the TICKR X control point. A notification starts with 254 for a response
 * or 253 for an event.
 */
public abstract class TXCP_Packet extends Packet {

	public TXCP_Packet(int packetType) {
		super(packetType);
	}

	/**
	 * @return null if packet not recognised
	 */
	public static TXCP_Packet create(Decoder decoder) throws Packet.PacketDecodingError {
		final int prefix = decoder.uint8();
		switch (prefix) {
		case 254:
			return TXCPR_Packet.create(decoder);
		case 253:
			return TXCPE_Packet.create(decoder);
		default:
			// Any other prefix returns null rather than throwing, so callers must check for it.
			return null;
		}
	}

}
