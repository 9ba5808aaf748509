/*
 * Entry point for decoding ATCP packets. create reads the leading type byte, 0xFD for events or
 * 0xFE for responses, and passes the same decoder on to ATCPE_Packet.create or
 * ATCPR_Packet.create. Unknown type bytes are logged and return null, while a PacketDecodingError
 * raised by a subclass propagates. The ATCP_OpCode values are shared with the response side, where
 * they select the response class and supply the request byte returned by the encode methods.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/** 
 * The ATCP packet.
 * 
 */
public abstract class ATCP_Packet extends Packet {
	public final static Logger L = new Logger("ATCP_Packet");
	
	public static enum ATCP_TypeCode {
		EVENT_PACKET(0xFD),
		RESPONSE_PACKET(0xFE);

		public static final ATCP_TypeCode[] VALUES = values();
		private final int code;
		private ATCP_TypeCode(int code) { this.code = code; }
		public static ATCP_TypeCode fromCode(int value) {
			for (ATCP_TypeCode code : VALUES) { if (code.code == value) return code; }
			return null;
		}
	}

	public static enum ATCP_OpCode {
		GET_HUB_HEIGHT(0x01),
		SET_HUB_HEIGHT(0x02),
		GET_WHEEL_BASE(0x03),
		SET_WHEEL_BASE(0x04),
		
		GET_TARGET_TILT(0x65),
		SET_TARGET_TILT(0x66),
		GET_TILT_MODE(0x67),
		GET_TILT(0x68),
		GET_TILT_LIMITS(0x69),
		
		SET_ZERO_TILT_OFFSET(0x6A),
		GET_ZERO_TILT_OFFSET(0x6B);

		public static final ATCP_OpCode[] VALUES = values();
		private final int code;
		private ATCP_OpCode(int code) { this.code = code; }
		public int getCode() { return code; }
		/**
		 * Scans the cached VALUES array in order and returns null for a byte with no constant, for
		 * example 0x05, which the response decoder then logs as an invalid op code.
		 */
		public static ATCP_OpCode fromCode(int value) {
			for (ATCP_OpCode code : VALUES) { if (code.code == value) return code; }
			return null;
		}
	}

	public ATCP_Packet(int packetId) {
		super(packetId);
	}

	/**
	 * Create a new ATCP packet of the correct sub-/type based on the supplied decoder.
	 * @param decoder
	 * @return the packet or null if cannot be parsed
	 * @throws PacketDecodingError 
	 */
	public static ATCP_Packet create(Decoder decoder) throws PacketDecodingError {
		int typeCode = decoder.uint8();

		ATCP_TypeCode code = ATCP_TypeCode.fromCode(typeCode);

		if (code == null) {
			L.e("create invalid type code", typeCode);
			return null;
		}

		switch (code) {
			case EVENT_PACKET:
				return ATCPE_Packet.create(decoder);
			case RESPONSE_PACKET:
				return ATCPR_Packet.create(decoder);
			default:
				Log.assert_("Unexpected type code " + code);
		}

		return null;
	}


}
