/*
 * Base for event packets and their factory: create reads one event code, maps it through
 * TXCP_EventCode and hands the same decoder to the matching subclass constructor, which consumes
 * the rest. Unknown codes and None yield null instead of an exception, while subclass constructors
 * may still throw PacketDecodingError. Each subclass passes its own fixed packet type to the base
 * constructor.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class TXCPE_Packet extends TXCP_Packet {

	public static final Logger L = new Logger("TXCPE_Packet");

	public TXCPE_Packet(int packetType) {
		super(packetType);
	}

	/**
	 * @return null if packet not recognised
	 */
	public static TXCPE_Packet create(Decoder decoder) throws Packet.PacketDecodingError {
		final int code = decoder.uint8();
		final TXCP_EventCode eventCode = TXCP_EventCode.fromCode(code);

		// An unmapped code is logged with its value and dropped; 50, for example, matches no
		// constant and returns null.
		if (eventCode == null) {
			L.e("create invalid event code", code);
			return null;
		}

		switch (eventCode) {
		case None:
			return null;

		case ActivityPart:
			return new TXCPE_ActivityPartPacket(decoder);

		case SummariesPart:
			return new TXCPE_SummariesPartPacket(decoder);

		case DumpPart:
			return new TXCPE_DumpPartPacket(decoder);

		case ActivityStarted:
			return new TXCPE_ActivityStartedPacket(decoder);

		case ActivityEnded:
			return new TXCPE_ActivityEndedPacket(decoder);

		// The cases above cover all six constants, so this branch is reached only if a constant is
		// added without a case.
		default:
			Logger.assert_(eventCode);
			return null;
		}
	}

	// ===========================================================
	// TXCP_EventCode
	// ===========================================================

	public enum TXCP_EventCode {
		None(0), ActivityStarted(2), ActivityEnded(3), //
		SummariesPart(100), ActivityPart(101), DumpPart(102);

		public static final TXCP_EventCode[] VALUES = TXCP_EventCode.values();

		private final int code;

		private TXCP_EventCode(int code) {
			this.code = code;
		}

		/**
		 * Linear scan over the cached VALUES, since values() would allocate a fresh array on each
		 * call; an unmatched code gives null.
		 */
		public static TXCP_EventCode fromCode(int code) {
			for (TXCP_EventCode value : VALUES) {
				if (value.code == code) {
					return value;
				}
			}
			return null;
		}
	}
}
