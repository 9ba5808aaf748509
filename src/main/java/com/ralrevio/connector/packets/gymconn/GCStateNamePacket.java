/*
 * Decodes a state name string from a decoder into an immutable packet with packet code 176.
 */
package com.ralrevio.connector.packets.gymconn;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class GCStateNamePacket extends Packet {
	public final String stateName;

	public GCStateNamePacket(Decoder decoder) {
		super(176);
		// The decoded text is stored exactly as read, without trimming.
		this.stateName = decoder.utf8();
	}

	public String getFEStateName() {
		return stateName;
	}

	@Override
	public String toString() {
		return "GCStateNamePacket [stateName=" + stateName + "]";
	}
}
