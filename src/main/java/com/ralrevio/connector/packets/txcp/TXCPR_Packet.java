/*
 * Base for response packets and their factory. Every response starts with an opcode and a response
 * code; create reads both, rejects an unknown response code with null, and then dispatches on the
 * opcode to a subclass constructor or static decodeRsp, passing the same decoder so the subclass
 * reads only its own payload. Subclasses consult success() to decide which fields follow.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class TXCPR_Packet extends TXCP_Packet {

	public static final Logger L = new Logger("TXCPR_Packet");

	/**
	 * Never null when built through create, since an unmapped code returns before any subclass is
	 * made.
	 */
	public final TXCP_RspCode rspCode;

	public TXCPR_Packet(int packetType, TXCP_RspCode rspCode) {
		super(packetType);
		this.rspCode = rspCode;
	}

	public TXCP_RspCode getRspCode() {
		return rspCode;
	}

	public boolean success() {
		return rspCode.success();
	}

	/**
	 * @return null if packet not recognised
	 */
	public static TXCPR_Packet create(Decoder decoder) throws Packet.PacketDecodingError {
		final int opCode = decoder.uint8();
		final int rspCodeInt = decoder.uint8();

		// The response code is checked before the opcode, so a reply with a bad response code is
		// dropped even if its opcode is known; the decoder is then left just past the two header
		// bytes.
		final TXCP_RspCode rspCode = TXCP_RspCode.fromCode(rspCodeInt);

		if (rspCode == null) {
			L.e("create invalid rsp code", rspCodeInt);
			return null;
		}

		// Cases calling a static decodeRsp can return null for a bad payload, and create passes
		// that null on.
		switch (opCode) {
		case 1:
			return new TXCPR_GetDeviceTimePacket(rspCode, decoder);
		case 2:
			return new TXCPR_SetDeviceTimePacket(rspCode, decoder);

		case 11:
			return TXCPR_GetActivityTypePacket.decodeRsp(rspCode, decoder);
		case 12:
			return TXCPR_SetActivityTypePacket.decodeRsp(rspCode, decoder);

		case 21:
			return TXCPR_GetActivityCalibrationPacket.decodeRsp(rspCode, decoder);
		case 22:
			return TXCPR_SetActivityCalibrationPacket.decodeRsp(rspCode, decoder);
		case 23:
			return TXCPR_ResetActivityCalibrationPacket.decodeRsp(rspCode, decoder);

		case 31:
			return new TXCPR_GetCurrentSummaryPacket(rspCode, decoder);
		case 32:
			return new TXCPR_StopActivityPacket(rspCode, decoder);
		case 33:
			return new TXCPR_EraseActivitiesPacket(rspCode, decoder);

		case 41:
			return new TXCPR_GetSummariesPacket(rspCode, decoder);
		case 42:
			return new TXCPR_GetActivityPacket(rspCode, decoder);

		case 51:
			return new TXCPR_GetAppConfigPacket(rspCode, decoder);
		case 52:
			return new TXCPR_SetAppConfigPacket(rspCode, decoder);
		case 53:
			return new TXCPR_ResetAppConfigPacket(rspCode, decoder);

		case 61:
			return new TXCPR_VibratePacket(rspCode, decoder);

		case 71:
			return new TXCPR_GetDumpPacket(rspCode, decoder);

		case 252:
			return new TXCPR_AbortOperationPacket(rspCode, decoder);

		// An opcode with no case, such as 99, goes to Logger.assert_ and then a null return.
		default:
			Logger.assert_(opCode);
			return null;
		}
	}

	// ===========================================================
	// TXCP_RspCode
	// ===========================================================

	public enum TXCP_RspCode {
		Success(1), //
		OpCodeNotSupported(2), //
		InvalidParameter(3), //
		OperationFailed(4), //
		BusyPerformingOperation(5);

		/**
		 * Cached once because values() builds a new array on every call.
		 */
		public static final TXCP_RspCode[] VALUES = TXCP_RspCode.values();

		private final int code;

		private TXCP_RspCode(int code) {
			this.code = code;
		}

		/**
		 * Only code 1 counts as success; codes 2 to 5 all report failure.
		 */
		public boolean success() {
			return this == Success;
		}

		public static TXCP_RspCode fromCode(int code) {
			for (TXCP_RspCode value : VALUES) {
				if (value.code == code) {
					return value;
				}
			}
			return null;
		}
	}
}
