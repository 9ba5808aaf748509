package com.ralrevio.connector.packets.dtcp.response;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;

/**
 * A data transfer control point response: the opcode of the request it answers (uint8) and a
 * result (uint8, 1 is success). Requests: 3 init transfer, 5 data, 6 end transfer, 10 config
 * hash, 13 page updates.
 */
public abstract class DTCPR_Packet extends DTCP_Packet {

	private static final String TAG = "DTCPR_Packet";

	public final boolean success;

	public DTCPR_Packet(int packetType, boolean success) {
		super(packetType);
		this.success = success;
	}

	public boolean successful() {
		return success;
	}

	/**
	 * Request opcodes with no response packet are logged and return null.
	 */
	public static DTCPR_Packet create(Decoder decoder) {
		final int requestOpCode = decoder.uint8();
		final boolean success = decoder.uint8() == 1;
		switch (requestOpCode) {
		case 3:
			return new DTCPR_InitDataTransferPacket(success);
		case 5:
		case 13:
			return new DTCPR_DataPacket(success);
		case 6:
			return new DTCPR_EndTransferPacket(success);
		case 10:
			return new DTCPR_ConfigHashPacket(success);
		default:
			Log.w(TAG, "create request opCode not supported", requestOpCode);
			return null;
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + (success ? "OK" : "FAILED") + "]";
	}
}
