/*
 * Handles the activity-type query: encodeReq supplies the single request byte and decodeRsp turns
 * the reply after its header into a packet holding the reported activity type.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;

public class TXCPR_GetActivityTypePacket extends TXCPR_Packet {

	public static final Logger L = new Logger("TXCPR_GetActivityTypePacket");

	public final ActivityType activityType;

	public TXCPR_GetActivityTypePacket(TXCP_RspCode rspCode, ActivityType activityType) {
		super(124, rspCode);
		this.activityType = activityType;
	}

	// ===========================================================
	// Encoding
	// ===========================================================

	public static byte encodeReq() {
		// 11 is the opcode TXCPR_Packet.create routes back to decodeRsp.
		return 11;
	}

	/**
	 * The type code is read whatever the response code; a code ActivityType.fromCode cannot map is
	 * logged and yields null, so a packet built by this method never holds a null type.
	 */
	public static TXCPR_GetActivityTypePacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
		final int activityTypeCode = decoder.uint8();
		final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
		if (activityType == null) {
			L.e("decodeRsp invalid activityTypeCode", activityTypeCode);
			return null;
		}
		return new TXCPR_GetActivityTypePacket(rspCode, activityType);
	}

	// ===========================================================
	// Getter Methods
	// ===========================================================

	public ActivityType getActivityType() {
		return activityType;
	}

	// ===========================================================
	// Object
	// ===========================================================

	@Override
	public String toString() {
		return "TXCPR_GetActivityTypePacket [" + activityType + " " + getRspCode() + "]";
	}
}
