/*
 * Decodes a single appearance value from a decoder into an immutable packet with packet code 0.
 */
package com.ralrevio.connector.packets.general;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class AppearancePacket extends Packet {
	
	public final int appearance;

	public AppearancePacket(Decoder decoder) {
		super(0);
		// Consumes exactly two bytes, read as an unsigned 16-bit value.
		appearance = decoder.uint16();
	}

	@Override
	public String toString() {
		return "AppearancePacket ["+appearance+"]";
	}

}
