/*
 * Pairs the GET_TILT_MODE request byte 0x67, returned by encode, with its response. The response's
 * single unsigned byte is mapped to a KickrAdvanced.TiltMode. The packet id is 262.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.KickrAdvanced;
import com.ralrevio.connector.capabilities.KickrAdvanced.TiltMode;

public class ATCPR_GetTiltModePacket extends ATCPR_Packet {

	public final KickrAdvanced.TiltMode mTiltMode;

	public ATCPR_GetTiltModePacket(int rspCode, Decoder decoder) throws PacketDecodingError {
		super(262, rspCode);
		int tiltModeCode = decoder.uint8();
		
		KickrAdvanced.TiltMode mode = KickrAdvanced.TiltMode.fromCode(tiltModeCode);
	
		// A code with no matching TiltMode throws PacketDecodingError, so any constructed response
		// has a non-null mode.
		if (mode == null) {
            throw new PacketDecodingError("Invalid tiltModeCode " + tiltModeCode);
        }
	
		mTiltMode = mode;
	}

	public KickrAdvanced.TiltMode getTiltMode() {
		return mTiltMode;
	}

	@Override
	public String toString() {
		return "ATCPR_GetTiltModePacket [" + mTiltMode + "]";
	}

	public static byte encode() {
		return (byte) ATCP_OpCode.GET_TILT_MODE.getCode();
	}

}
