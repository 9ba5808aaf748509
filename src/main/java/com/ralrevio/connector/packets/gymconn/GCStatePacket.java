/*
 * Decodes a one-byte equipment state code into an FEState.FEStateCode, held in an immutable packet
 * with packet code 175.
 */
package com.ralrevio.connector.packets.gymconn;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEState;
import com.ralrevio.connector.capabilities.fitequip.FEState.FEStateCode;
import com.ralrevio.connector.packets.Packet;

public class GCStatePacket extends Packet {
	public final FEState.FEStateCode stateCode;	
	
	public GCStatePacket(Decoder decoder) {
		super(175);
		// One unsigned byte is read and mapped through fromCode; the result is stored without a
		// null check, unlike GCTypePacket.create.
		this.stateCode = FEState.FEStateCode.fromCode(decoder.uint8());
	}

	public FEState.FEStateCode getFEState() {
		return stateCode;
	}

	@Override
	public String toString() {
		return "GCStatePacket [stateCode=" + stateCode.toString() + "]";
	}
}
