/*
 * Decodes a connection confirm message from a payload whose byte 0 is the connection id and byte 1
 * is a result code. The result code is mapped to the Result enum through a lookup filled once at
 * class load, keyed by each constant's code.
 */
package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class WCCP_ConnectionConfirmPacket extends Packet {

	/*
	  Accessory Application Connection Confirm Packet
	  Byte[s]		Data 					Notes
	  0				Connection ID	
	  1				Result Code         0 - unknown
	 									1 - success
	 									2 - user rejection
	 									3 - accessory app connected
	 */

	public static enum Result {
		
		UNKNOWN          (0x00),
		SUCCESS          (0x01),
		USER_REJECT      (0x02),
		APP_CONNECTED    (0x03),
		;
		
		private final static SparseArray<Result> CODE_LOOKUP = new SparseArray<Result>();
		
		private final byte code;

		private Result(int code) {
			this.code = (byte)code;
		}

		public byte getCode() {
			return code;
		}
		
		public static Result fromCode(int code) {
			Result result = CODE_LOOKUP.get(code);
			if (result != null) {
				return result;
			}
			// Codes outside 0 to 3, for example 7, fall back to UNKNOWN, so result is never null.
			return UNKNOWN;
		}
		
		static {
			for (Result result : Result.values()) {
				CODE_LOOKUP.put(result.getCode(), result);
			}
		}
	}
	
	//----------------------------------------------------------------------------------------

	public final int connectionId;
	
	public final Result result;

	public WCCP_ConnectionConfirmPacket(byte[] payload) {
		
		// 101 is the type id handed to Packet. WCCP_Packet.create reaches this constructor on wire
		// opcode 6.
		super(101);
		
		// The payload must hold at least two bytes, or the array access throws.
		connectionId = Decode.uint8(payload[0]);	
		result       = Result.fromCode(Decode.uint8(payload[1]));	
	}

	//----------------------------------------------------------------------------------------

	public int getConnectionId() {
		return connectionId;
	}

	public Result getResult() {
		return result;
	}

	//----------------------------------------------------------------------------------------
	
	@Override
	public String toString() {
		return "WCCP_ConnectionConfirmPacket [connectionId=" + connectionId
				+ ", result=" + result + "]";
	}

}
