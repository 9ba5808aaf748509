/*
 * Decodes the hub-height-changed event body from one unsigned 16-bit value, so mHubHeight ranges
 * from 0 to 65535. The packet is tagged with id 263.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;

public class ATCPE_HubHeightChangedPacket extends ATCPE_Packet {

	public final int mHubHeight;

	public ATCPE_HubHeightChangedPacket(Decoder decoder, ATCP_EventCode eventCode) {
		super(263, eventCode);
		mHubHeight = decoder.uint16();
	}

	public int getHubHeight() {
		return mHubHeight;
	}

	@Override
	public String toString() {
		return "ATCPE_HubHeightChangedPacket [" + mHubHeight + "]";
	}

}
