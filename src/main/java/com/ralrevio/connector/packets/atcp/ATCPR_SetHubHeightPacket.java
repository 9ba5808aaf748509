/*
 * Decodes the SET_HUB_HEIGHT response, which carries a hub height as one unsigned 16-bit value
 * from 0 to 65535. The packet id is 255.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;

public class ATCPR_SetHubHeightPacket extends ATCPR_Packet {

	public final int mHubHeight;

	public ATCPR_SetHubHeightPacket(int rspCode, Decoder decoder) {
		super(255, rspCode);
		mHubHeight = decoder.uint16();
	}

	public int getHubHeight() {
		return mHubHeight;
	}

	@Override
	public String toString() {
		return "ATCPR_SetHubHeightPacket [" + mHubHeight + "]";
	}

}
