/*
 * Decodes the sensor-config response: a uint8 request id, a uint16 sensor id and a uint8 status,
 * four bytes in total. The result is an Rsp with opcode 0x10F, and success is true only for status
 * 0. A decoder exception is logged and yields null.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public abstract class BGetSensorCfgPacketV2 {
	
	public static final Logger L = new Logger("BGetSensorCfgPacketV2");

	public static final int OPCODE_RSP = 0x10F;
	
	public static class Rsp extends BCfgPacket {

		public final int requestId;
		
		public final int sensorId;
		
		/**
		 * True when the status byte is 0
		 */
		public final boolean success;
		
		public Rsp(int requestId, int sensorId, boolean success) {
			super(OPCODE_RSP);
			this.requestId = requestId;
			this.sensorId = sensorId;
			this.success = success;
		}

		@Override
		public String toString() {
			return "BGetSensorCfgPacketV2.Rsp [requestId=" + requestId + ", sensorId=" + sensorId + ", success=" + success + "]";
		}
	}
	
	public static Rsp decodeRsp(Decoder decoder) {
		try {
			int requestId = decoder.uint8();
			// The sensor id is unsigned, with a range of 0–65535. Its byte order is whatever the
			// Decoder uses.
			int sensorId = decoder.uint16();
			boolean success = decoder.uint8() == 0;
			return new Rsp(requestId, sensorId, success);
		} catch (Exception e) {
			L.e("decodeReq Exception", e);
			return null;
		}
	}

}
