/*
 * Decodes the routes response: a uint8 request id, a uint32 update time in seconds and a uint8
 * status, read in that order. The result is an Rsp with opcode 0x131. It has the same six-byte
 * layout as the POI response, and a decoder exception is logged and yields null.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;

public abstract class BGetRoutesPacketV2 {

	public static final int OPCODE_RSP = 0x131;
	
	public static class Rsp extends BCfgPacket {
		
		public final int mRequestId;
		
		/**
		 * Update time in milliseconds, decoded from a uint32 seconds value
		 */
		public final long mUpdateTimeMs;
		
		/**
		 * True when the status byte is 0
		 */
		public final boolean mSuccess;
		
		public Rsp(int requestId, long updateTimeMs, boolean success) {
			super(OPCODE_RSP);
			this.mRequestId = requestId;
			this.mUpdateTimeMs = updateTimeMs;
			this.mSuccess = success;
		}

		@Override
		public String toString() {
			return "BGetRoutesPacketV2.Rsp [reqId=" + mRequestId + " updateTimeMs=" + mUpdateTimeMs + " success=" + mSuccess + "]";
		}
	}
	
	/**
	 * All six bytes must be present. With a shorter payload the decoder throws, and the exception
	 * becomes a logged null.
	 */
	public static Rsp decodeRsp(Decoder decoder) {
		try {
			int requestId = decoder.uint8();
			// The multiplication is done in long arithmetic. For example, 3,600 seconds becomes
			// 3,600,000 ms, and the uint32 maximum still fits after scaling.
			long updateTimeMs = decoder.uint32() * 1000L;
			boolean success = decoder.uint8() == 0;
			return new Rsp(requestId, updateTimeMs, success);
		} catch (Exception e) {
			Log.e("BGetRoutesPacketV2", "decodeReq Exception", e);
			return null;
		}
	}
	
}
