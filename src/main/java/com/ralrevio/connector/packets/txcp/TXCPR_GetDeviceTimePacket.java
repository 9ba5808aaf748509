/*
 * Decodes the device-time reply; only a successful reply is read, and deviceTime is null
 * otherwise.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;

public class TXCPR_GetDeviceTimePacket extends TXCPR_Packet {

	public final TimeInstant deviceTime;

	public TXCPR_GetDeviceTimePacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(127, rspCode);

		if (success()) {
			// The raw seconds value goes through TimeInstant.fromSecondsSinceRef, the same
			// conversion used for activity start times.
			deviceTime = TimeInstant.fromSecondsSinceRef(decoder.uint32());
		}
		else {
			deviceTime = null;
		}
	}

	@Override
	public String toString() {
		return "TXCPR_GetDeviceTimePacket [deviceTime=" + deviceTime + ", getRspCode()=" + getRspCode() + "]";
	}

}
