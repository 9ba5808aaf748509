/*
 * Builds the request for one part of an activity type's calibration data and decodes the reply.
 * encodeReq writes opcode 21, the type code and the part number; TXCPR_Packet.create routes a
 * reply with opcode 21 to decodeRsp, which reads the type and part back and keeps the remaining
 * bytes only on success.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;

import java.util.Arrays;

public class TXCPR_GetActivityCalibrationPacket extends TXCPR_Packet {

	public static final Logger L = new Logger("TXCPR_GetActivityCalibrationPacket");

	public final ActivityType activityType;

	public final int part;

	public final byte[] data;

	/**
	 * data may be null, since decodeRsp passes null whenever the response code is not Success.
	 */
	public TXCPR_GetActivityCalibrationPacket(TXCP_RspCode rspCode, ActivityType activityType, int part, byte[] data) {
		super(123, rspCode);
		this.activityType = activityType;
		this.part = part;
		this.data = data;
	}

	// ===========================================================
	// Encoding / Decoding
	// ===========================================================

	public static TXCPR_GetActivityCalibrationPacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
		final int activityTypeCode = decoder.uint8();
		final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
		if (activityType == null) {
			L.e("decode invalid activityTypeCode", activityTypeCode);
			return null;
		}
		final int part = decoder.uint8();
		final byte[] data = rspCode.success() ? decoder.copyRemaining() : null;
		return new TXCPR_GetActivityCalibrationPacket(rspCode, activityType, part, data);
	}

	/**
	 * For part 2 the encoder receives 21, the type's code, then 2, in that order.
	 */
	public static byte[] encodeReq(ActivityType activityType, int part) {
		Encoder encoder = new Encoder();
		encoder.uint8(21);
		encoder.uint8(activityType.getCode());
		encoder.uint8(part);
		return encoder.toByteArray();
	}

	// ===========================================================
	// Getter Methods
	// ===========================================================

	public ActivityType getActivityType() {
		return activityType;
	}

	public byte[] getData() {
		return data;
	}

	public int getPart() {
		return part;
	}

	// ===========================================================
	// Object
	// ===========================================================

	@Override
	public String toString() {
		return "TXCPR_GetActivityCalibrationPacket [" + activityType + " " + part + " " + Arrays.toString(data) + " " + getRspCode() + "]";
	}

}
