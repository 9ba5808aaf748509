package com.ralrevio.connector.packets.firmware.response;

/**
 * Response to the request to restart in DFU mode, [9].
 */
public class FCPR_GoToDfuModePacket extends FCPR_Packet {

	public FCPR_GoToDfuModePacket(boolean success) {
		super(32, success);
	}
}
