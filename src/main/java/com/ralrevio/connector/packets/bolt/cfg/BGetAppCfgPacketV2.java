/*
 * Decodes the app-config response: a request id byte, then a status byte that is reduced to a
 * success flag. The Rsp packet uses opcode 0x10E. A decoder exception is logged and yields null.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public abstract class BGetAppCfgPacketV2 {
	
	public static final Logger L = new Logger("BGetAppCfgPacketV2");

	public static final int OPCODE_RSP = 0x10E;
	
	public static class Rsp extends BCfgPacket {

		public final int requestId;
		
		/**
		 * True when the status byte is 0
		 */
		public final boolean success;
		
		public Rsp(int requestId, boolean success) {
			super(OPCODE_RSP);
			this.requestId = requestId;
			this.success = success;
		}

		@Override
		public String toString() {
			return "BGetAppCfgPacketV2.Rsp [requestId=" + requestId + " success=" + success + "]";
		}
	}
	
	public static Rsp decodeRsp(Decoder decoder) {
		try {
			int requestId = decoder.uint8();
			// Status 0 gives true, while status 1 or 255 gives false. The specific nonzero status
			// is not kept.
			boolean success = decoder.uint8() == 0;
			return new Rsp(requestId, success);
		} catch (Exception e) {
			L.e("decodeReq Exception", e);
			return null;
		}
	}

}
