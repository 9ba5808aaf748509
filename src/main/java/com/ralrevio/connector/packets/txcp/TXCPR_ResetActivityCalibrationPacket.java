/*
 * Builds the reset activity calibration request and decodes its reply into a packet holding the
 * activity type that was reset. encodeReq writes opcode 23 and the type's code. decodeRsp reads
 * one byte back, maps it with ActivityType.fromCode and builds the packet only when the code is
 * known.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;

/**
 * Response to a reset activity calibration request (op code 23): the activity type whose
 * calibration was reset.
 */
public class TXCPR_ResetActivityCalibrationPacket extends TXCPR_Packet {

	public static final Logger L = new Logger("TXCPR_ResetActivityCalibrationPacket");

	public final ActivityType activityType;

	public TXCPR_ResetActivityCalibrationPacket(TXCP_RspCode rspCode, ActivityType activityType) {
		super(129, rspCode);
		this.activityType = activityType;
	}

	public static byte[] encodeReq(ActivityType activityType) {
		Encoder encoder = new Encoder();
		encoder.uint8(23);
		encoder.uint8(activityType.getCode());
		return encoder.toByteArray();
	}

	/**
	 * The response code arrives already decoded, and only the activity type byte is read here.
	 */
	public static TXCPR_ResetActivityCalibrationPacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
		final int activityTypeCode = decoder.uint8();
		final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
		// An unknown code is logged and gives null rather than a packet, so callers must check the
		// result.
		if (activityType == null) {
			L.e("decodeRsp invalid activityTypeCode", activityTypeCode);
			return null;
		}
		return new TXCPR_ResetActivityCalibrationPacket(rspCode, activityType);
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	@Override
	public String toString() {
		return "TXCPR_ResetActivityCalibrationPacket [" + activityType + " " + getRspCode() + "]";
	}

}
