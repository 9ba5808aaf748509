package com.ralrevio.connector.packets.firmware.response;

/**
 * Response to a firmware data packet.
 */
public class FCPR_DataPacket extends FCPR_Packet {

	public FCPR_DataPacket(boolean success) {
		super(23, success);
	}
}
