package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;

/**
 * Response to a set activity calibration request (op code 22): the activity type and the part of
 * the calibration data that was set, as for the get request.
 */
public class TXCPR_SetActivityCalibrationPacket extends TXCPR_Packet {

	public static final Logger L = new Logger("TXCPR_SetActivityCalibrationPacket");

	public final ActivityType activityType;

	public final int part;

	public TXCPR_SetActivityCalibrationPacket(TXCP_RspCode rspCode, ActivityType activityType, int part) {
		super(131, rspCode);
		this.activityType = activityType;
		this.part = part;
	}

	/**
	 * The op code, the activity type code and the part index, then the part's data.
	 */
	public static byte[] encodeReq(ActivityType activityType, int part, byte[] data) {
		Encoder encoder = new Encoder();
		encoder.uint8(22);
		encoder.uint8(activityType.getCode());
		encoder.uint8(part);
		encoder.bytes(data);
		return encoder.toByteArray();
	}

	public static TXCPR_SetActivityCalibrationPacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
		final int activityTypeCode = decoder.uint8();
		final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
		if (activityType == null) {
			L.e("decodeRsp invalid activityTypeCode", activityTypeCode);
			return null;
		}
		final int part = decoder.uint8();
		return new TXCPR_SetActivityCalibrationPacket(rspCode, activityType, part);
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	public int getPart() {
		return part;
	}

	@Override
	public String toString() {
		return "TXCPR_SetActivityCalibrationPacket [" + activityType + " " + part + " " + getRspCode() + "]";
	}

}
