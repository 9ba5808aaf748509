package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

/**
 * The Advanced Tilt Control Protocol response packet.
 * <p> 
 * ATCP_Response = { uint8 packet_type = 0xFE uint8 command_op_code uint8 rsp_code }
 * 
 */
public abstract class ATCPR_Packet extends ATCP_Packet {
	public final static Logger L = new Logger("ATCPR_Packet");

	public static abstract class ATCP_RspCode {
		/**
		 * The device responded with success ({@link #ATCP_SUCCESS} success code).
		 * @param rspCode
		 * @return true if success.
		 */
		public static boolean success(int rspCode) {
			// Only 0x01 counts as success. Every other value, including 0, is a failure.
			return rspCode == ATCP_SUCCESS;
		}
		
		/** The device responded with the ATCP_SUCCESS success code = {@value} */
		public static final int ATCP_SUCCESS 				= 0x01;
	}

	public final int mResponseCode;

	public ATCPR_Packet(int packetId, int rspCode) {
		super(packetId);
		mResponseCode = rspCode;
	}

	/** @return the mResponseCode */
	public int getRspCode() {
		return mResponseCode;
	}

	/** @return true if the response code is nominal success code */
	public boolean success() {
		return ATCP_RspCode.success(mResponseCode);
	}
	
	/**
	 * Expects the decoder just past the 0xFE type byte. Returns null for an unknown op code and
	 * leaves the response code byte unread.
	 */
	public static ATCPR_Packet create(Decoder decoder) throws PacketDecodingError {
		int opCode = decoder.uint8();

		ATCP_OpCode code = ATCP_OpCode.fromCode(opCode);
		if (code == null) {
			L.e("create invalid op code", opCode);
			return null;
		}
		
		// Read before dispatch because every response subtype takes the response code first and
		// decodes its own payload after it.
		int rspCode = decoder.uint8();
		
		switch (code) {
			case GET_HUB_HEIGHT:
				return new ATCPR_GetHubHeightPacket(rspCode, decoder);
			case SET_HUB_HEIGHT:
				return new ATCPR_SetHubHeightPacket(rspCode, decoder);
			case GET_WHEEL_BASE:
				return new ATCPR_GetWheelBasePacket(rspCode, decoder);
			case SET_WHEEL_BASE:
				return new ATCPR_SetWheelBasePacket(rspCode, decoder);
			case GET_TARGET_TILT:
				return new ATCPR_GetTargetTiltPacket(rspCode, decoder);
			case SET_TARGET_TILT:
				return new ATCPR_SetTargetTiltPacket(rspCode, decoder);
			case GET_TILT_MODE:
				return new ATCPR_GetTiltModePacket(rspCode, decoder);
			case GET_TILT:
				return new ATCPR_GetTiltPacket(rspCode, decoder);
			case GET_TILT_LIMITS:
	            return new ATCPR_GetTiltLimitsPacket(rspCode, decoder);
			case SET_ZERO_TILT_OFFSET:
				return new ATCPR_SetZeroTiltOffsetPacket(rspCode, decoder);
			case GET_ZERO_TILT_OFFSET:
				return new ATCPR_GetZeroTiltOffsetPacket(rspCode, decoder);
			// Reached only if an op code constant is added without a case here.
			default:
				Logger.assert_("Unexpected op code " + code);
                return null;
		}
	}
}
