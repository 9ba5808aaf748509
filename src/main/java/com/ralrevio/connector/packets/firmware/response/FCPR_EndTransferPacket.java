package com.ralrevio.connector.packets.firmware.response;

/**
 * Response to the end of a firmware transfer.
 */
public class FCPR_EndTransferPacket extends FCPR_Packet {

	public FCPR_EndTransferPacket(boolean success) {
		super(31, success);
	}
}
