/*
 * Decodes response packets whose payload starts with the request opcode and a response code, and
 * turns each into one of five typed subclasses. The nested enum maps raw response codes to
 * constants through a lookup that is filled once when the enum class loads. Any code the lookup
 * does not know maps to an error.
 */
package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;

public abstract class WCCPR_Packet extends WCCP_Packet {

	public static enum WCCPR_RspCode {
		
		NOT_SUPPORTED      (0x03),
		RESERVED           (0x00),
		SUCCESS            (0x01),
		UNKNOWN_OPCODE     (0x02),
		UNSPECIFIED_ERROR  (0x04),
		;
		
		private final static SparseArray<WCCPR_RspCode> CODE_LOOKUP = new SparseArray<WCCPR_RspCode>();
		
		private final byte code;

		private WCCPR_RspCode(int code) {
			this.code = (byte)code;
		}

		public byte getCode() {
			return code;
		}

		public boolean success() {
			return this == SUCCESS;
		}
		
		public static WCCPR_RspCode fromCode(int code) {
			WCCPR_RspCode rspCode = CODE_LOOKUP.get(code);
			if (rspCode != null) {
				return rspCode;
			}
			// Unknown codes, for example 0x09, read as UNSPECIFIED_ERROR rather than null, so
			// success() can be called on any result.
			return UNSPECIFIED_ERROR;
		}
		
		static {
			// Static initializers run in source order, so the constants and the empty lookup exist
			// before this loop fills it.
			for (WCCPR_RspCode rspCode : WCCPR_RspCode.values()) {
				CODE_LOOKUP.put(rspCode.getCode(), rspCode);
			}
		}
	}
	
	//----------------------------------------------------------------------------------------
	
	public final WCCPR_RspCode rspCode;
	
	public final int connectionId;

	public WCCPR_Packet(int opCode, WCCPR_RspCode rspCode, int connectionId) {
		super(opCode);
		this.rspCode = rspCode;
		this.connectionId = connectionId;
	}
	
	public int getConnectionId() {
		return connectionId;
	}

	public WCCPR_RspCode getRspCode() {
		return rspCode;
	}

	//----------------------------------------------------------------------------------------
	
	public static WCCPR_Packet create(byte[] payload) {
		final int opCode = Decode.uint8(payload[0]);

		final WCCPR_RspCode rspCode = WCCPR_RspCode.fromCode(Decode.uint8(payload[1]));
		
		final int connectionId;
		
		// The connection id byte is read only on success. Otherwise the id is -1 and the payload
		// needs only two bytes.
		if (rspCode.success()) {
			connectionId = Decode.uint8(payload[2]);
		} else {
			connectionId = -1;
		}
		
		switch (opCode) {
		case 2:
			return new WCCPR_ConnectionInitPacket(rspCode, connectionId);	
		case 3:
			return new WCCPR_ConnectionAppUuidPacket(rspCode, connectionId);
		case 5:
			return new WCCPR_ConnectionAppNamePacket(rspCode, connectionId);					
		case 4:
			return new WCCPR_ConnectionDeviceNamePacket(rspCode, connectionId);					
		case 6:
			return new WCCPR_ConnectionConfirmPacket(rspCode, connectionId);					
		}
		
		// Opcodes outside 2 to 6 yield null.
		return null;
	}
}
