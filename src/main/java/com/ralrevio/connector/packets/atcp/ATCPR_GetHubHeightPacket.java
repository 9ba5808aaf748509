/*
 * Pairs the GET_HUB_HEIGHT request with its response. encode yields the single op code byte 0x01
 * to send, and the constructor reads the reply's unsigned 16-bit hub height. The packet id is 254.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;

public class ATCPR_GetHubHeightPacket extends ATCPR_Packet {

	public final int mHubHeightMm;

	public ATCPR_GetHubHeightPacket(int rspCode, Decoder decoder) {
		super(254, rspCode);
		mHubHeightMm = decoder.uint16();
	}

	public int getHubHeight() {
		return mHubHeightMm;
	}

	@Override
	public String toString() {
		return "ATCPR_GetHubHeightPacket [" + mHubHeightMm + "]";
	}

	public static byte encode() {
		return (byte) ATCP_OpCode.GET_HUB_HEIGHT.getCode();
	}

}
