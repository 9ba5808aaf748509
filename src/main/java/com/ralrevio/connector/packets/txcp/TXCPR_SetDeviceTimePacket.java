package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Response to a set device time request (op code 2).
 */
public class TXCPR_SetDeviceTimePacket extends TXCPR_Packet {

	public TXCPR_SetDeviceTimePacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(134, rspCode);
	}

	/**
	 * The op code, then the time as uint32 seconds, as the get device time response carries it.
	 */
	public static byte[] encodeRequest(TimeInstant time) {
		Encoder encoder = new Encoder();
		encoder.uint8(2);
		encoder.uint32((long) time.asSecondsSinceRef());
		return encoder.toByteArray();
	}

	@Override
	public String toString() {
		return "TXCPR_SetDeviceTimePacket [" + getRspCode() + "]";
	}

}
