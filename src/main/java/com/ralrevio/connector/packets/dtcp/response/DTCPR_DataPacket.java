package com.ralrevio.connector.packets.dtcp.response;

/**
 * Response to a data packet or a page updates packet.
 */
public class DTCPR_DataPacket extends DTCPR_Packet {

	public DTCPR_DataPacket(boolean success) {
		super(87, success);
	}
}
