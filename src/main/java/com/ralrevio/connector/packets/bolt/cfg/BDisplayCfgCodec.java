/*
 * Decodes the display-config blob transfer. Requests carry one blob part parsed by BlobUtils.
 * Responses report a request id, a sequence number and a blob result code. Both are wrapped as
 * BCfgPacket instances with opcode 166, so code that must tell them apart has to look at the
 * class. Failed decoding yields null.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;

public abstract class BDisplayCfgCodec {
	
	public static final Logger L = new Logger("BDisplayCfgCodec");
	
	/**
	 * isLast marks the final part of the blob: false for opcode 3, true for opcode 4. Returns null
	 * when the blob part cannot be decoded.
	 */
	public static SendPacketReq decodeSendPacketReq(Decoder decoder, boolean isLast) {
		// The second argument is always true here, while isLast is passed through unchanged from
		// the opcode chosen in BCfgPacket.create.
		IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
		if (blobPacket != null) {
        	return new SendPacketReq(blobPacket);
		} else {
			L.e("decodeSendPacketReq decodePacketFromRaw FAILED");
		}
        
        return null;
	}
	
	/**
	 * Three unsigned bytes are read in order: request id, sequence and result code. A decoder
	 * exception, such as one from a short buffer, is logged by its message and turned into null.
	 */
	public static SendPacketRsp decodeSendPacketRsp(Decoder decoder) {
		try {
			int requestId = decoder.uint8();
			int sequence = decoder.uint8();
			int blobResultCode = decoder.uint8();
			
			return new SendPacketRsp(requestId, sequence, blobResultCode);
		} catch (Exception e) {
			L.e("decodeRsp Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Each IBlobPacket accessor forwards to the wrapped part, so this packet can go straight to
	 * code that handles blob parts. decodeSendPacketReq only builds one with a non-null part.
	 */
	public static class SendPacketReq extends BCfgPacket implements IBlobPacket  {
		
		public final IBlobPacket blobPacket;

		public SendPacketReq(IBlobPacket blobPacket) {
			super(166);
			this.blobPacket = blobPacket;
		}
		
		@Override
		public byte[] getData() {
			return blobPacket.getData();
		}

		@Override
		public Integer getBlobId() {
			return blobPacket.getBlobId();
		}

		@Override
		public int getSequence() {
			return blobPacket.getSequence();
		}

		@Override
		public boolean isLast() {
			return blobPacket.isLast();
		}

		@Override
		public String toString() {
			// toString omits the blob id, sequence and data.
			return "BDisplayCfgCodec.SendPacketReq []";
		}
		
		
	}
		
	/**
	 * This uses the same opcode as SendPacketReq.
	 */
	public static class SendPacketRsp extends BCfgPacket {
		
		public final int requestId;
		
		public final int sequence;
		
		public final int blobResultCode;

		public SendPacketRsp(int requestId, int sequence, int blobResultCode) {
			super(166);
			this.requestId = requestId;
			this.sequence = sequence;
			this.blobResultCode = blobResultCode;
		}

		public int getRequestId() {
			return requestId;
		}

		public int getBlobResultCode() {
			return blobResultCode;
		}

		@Override
		public String toString() {
			// The result code is shown through StdBlobResultCode rather than as a raw number.
			return "BDisplayCfgPacket.StdBlobRsp [reqId=" + requestId + " " + StdBlobResultCode.toString(blobResultCode) + " seq=" + sequence + "]";
		}
		
		
	}

}
