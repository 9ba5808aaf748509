/*
 * Holds an equipment type code as an immutable packet with packet code 174. The static create
 * method decodes it from one byte and rejects unknown codes.
 */
package com.ralrevio.connector.packets.gymconn;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEType;
import com.ralrevio.connector.capabilities.fitequip.FEType.FETypeModelCode;
import com.ralrevio.connector.packets.Packet;

public class GCTypePacket extends Packet {
	public final FEType.FETypeModelCode typeCode;

	public GCTypePacket(FEType.FETypeModelCode typeCode) {
		super(174);
		this.typeCode = typeCode;
	}

	public FEType.FETypeModelCode getFEType() {
		return typeCode;
	}

	@Override
	public String toString() {
		return "GCTypePacket [typeCode=" + typeCode.toString() + "]";
	}

	/**
	 * Reads one unsigned byte and returns null when fromCode yields no type for it, so callers
	 * never receive a packet with a null type code.
	 */
	public static GCTypePacket create(Decoder decoder) {
		FEType.FETypeModelCode typeCode = FEType.FETypeModelCode.fromCode(decoder
		        .uint8());
		if (typeCode == null) {
			return null;
		}
		return new GCTypePacket(typeCode);
	}
}
