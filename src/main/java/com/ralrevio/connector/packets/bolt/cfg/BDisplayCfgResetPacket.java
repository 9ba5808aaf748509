/*
 * Holds the single result byte of a display-config reset response in a packet with opcode 0xBC,
 * shown in text form through StdBlobResultCode.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;

public class BDisplayCfgResetPacket extends BCfgPacket {
	
	public static final int OPCODE_RSP = 0xBC;
	
	public final int blobResultCode;
	
	public BDisplayCfgResetPacket(int blobResultCode) {
		super(OPCODE_RSP);
		this.blobResultCode = blobResultCode;
	}

	public int getBlobResultCode() {
		return blobResultCode;
	}

	@Override
	public String toString() {
		return "BDisplayCfgResetPacket [" + StdBlobResultCode.toString(blobResultCode) + "]";
	}

	/**
	 * Unlike most decoders here, this has no try/catch, so an exception from the read propagates
	 * to the caller of BCfgPacket.create.
	 */
	public static BDisplayCfgResetPacket decodeRsp(Decoder decoder) {
		int blobResultCode = decoder.uint8();
		return new BDisplayCfgResetPacket(blobResultCode);
	}
	
}
