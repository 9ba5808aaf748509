/*
 * Encodes the set activity type request, which is opcode 12 followed by the type's code. It also
 * decodes the reply, which echoes the requested type and then reports the type the device now has.
 * Both codes are mapped through ActivityType.fromCode, and comparing the two shows whether the
 * device switched to the requested type.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;

/**
 * Response to a set activity type request (op code 12): the requested type, then the type the
 * device now has.
 */
public class TXCPR_SetActivityTypePacket extends TXCPR_Packet {

	public static final Logger L = new Logger("TXCPR_SetActivityTypePacket");

	/**
	 * Echo of the type named in the request; compare it with actualActivityType to see whether the
	 * change took.
	 */
	public final ActivityType requestedActivityType;

	public final ActivityType actualActivityType;

	public TXCPR_SetActivityTypePacket(TXCP_RspCode rspCode, ActivityType requestedActivityType, ActivityType actualActivityType) {
		super(132, rspCode);
		this.requestedActivityType = requestedActivityType;
		this.actualActivityType = actualActivityType;
	}

	public static byte[] encodeReq(ActivityType activityType) {
		Encoder encoder = new Encoder();
		encoder.uint8(12);
		encoder.uint8(activityType.getCode());
		return encoder.toByteArray();
	}

	/**
	 * Both bytes are read before either is checked, so the decoder always advances two bytes, even
	 * when the result is null.
	 */
	public static TXCPR_SetActivityTypePacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
		final int requestedCode = decoder.uint8();
		final int actualCode = decoder.uint8();
		final ActivityType requested = ActivityType.fromCode(requestedCode);
		final ActivityType actual = ActivityType.fromCode(actualCode);
		// An unknown activity type code is logged and yields null instead of a packet.
		if (requested == null || actual == null) {
			L.e("decodeRsp invalid activityTypeCode", requestedCode, actualCode);
			return null;
		}
		return new TXCPR_SetActivityTypePacket(rspCode, requested, actual);
	}

	public ActivityType getRequestedActivityType() {
		return requestedActivityType;
	}

	public ActivityType getActualActivityType() {
		return actualActivityType;
	}

	@Override
	public String toString() {
		return "TXCPR_SetActivityTypePacket [" + requestedActivityType + " " + actualActivityType + " " + getRspCode() + "]";
	}

}
