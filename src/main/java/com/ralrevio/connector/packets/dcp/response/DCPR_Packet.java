/*
 * Decodes the header shared by all display control point responses and dispatches on the request
 * opcode to the subclass that reads the rest. Each subclass declares an OPCODE constant that
 * serves both its request encoder and the switch below. Each constructor receives the success
 * flag, and the ones that read data do so only on success.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

/**
 * A display control point response: the opcode of the request it answers (uint8), a result
 * (uint8, 1 is success), then the data of that response.
 */
public abstract class DCPR_Packet extends DCP_Packet {

	private static final String TAG = "DCPR_Packet";

	public static final int RESULT_SUCCESS = 1;

	public final boolean success;

	public DCPR_Packet(int packetType, boolean success) {
		super(packetType);
		this.success = success;
	}

	public boolean successfull() {
		return success;
	}

	/**
	 * Request opcodes with no response packet are logged and return null.
	 */
	public static DCPR_Packet create(Decoder decoder) {
		final int requestOpCode = decoder.uint8();
		// Any result byte other than 1 counts as failure. The result is read before dispatch so
		// the decoder sits at the response data when the subclass constructor runs.
		final boolean success = decoder.uint8() == RESULT_SUCCESS;
		// A new response type needs its OPCODE added here. Two responses sharing an OPCODE value
		// would not compile as case labels.
		switch (requestOpCode) {
		case DCPR_ConfigVersionsPacket.OPCODE:
			return new DCPR_ConfigVersionsPacket(success, decoder);
		case DCPR_BacklightPacket.OPCODE:
			return new DCPR_BacklightPacket(success, decoder);
		case DCPR_DatePacket.OPCODE:
			return new DCPR_DatePacket(success);
		case DCPR_DateDisplayOptionsPacket.OPCODE:
			return new DCPR_DateDisplayOptionsPacket(success, decoder);
		case DCPR_PageIndexPacket.OPCODE:
			return new DCPR_PageIndexPacket(success, decoder);
		case DCPR_ColorInvertedPacket.OPCODE:
			return new DCPR_ColorInvertedPacket(success, decoder);
		case DCPR_AutoPageScrollPacket.OPCODE:
			return new DCPR_AutoPageScrollPacket(success);
		case DCPR_SleepOnDisconnectPacket.OPCODE:
			return new DCPR_SleepOnDisconnectPacket(success);
		case DCPR_PlaySoundPacket.OPCODE:
			return new DCPR_PlaySoundPacket(success);
		case DCPR_NotificationDisplayPacket.OPCODE:
			return new DCPR_NotificationDisplayPacket(success, decoder);
		default:
			Log.w(TAG, "create request opCode not supported", requestOpCode);
			return null;
		}
	}

	@Override
	public String toString() {
		// Shows the subclass name and the result only, not the response data.
		return getClass().getSimpleName() + " [" + (success ? "OK" : "FAILED") + "]";
	}
}
