package com.ralrevio.connector.packets.dtcp.response;

/**
 * Response to one 16-byte part of a configuration hash: success while the display's stored
 * configuration matches the hash so far.
 */
public class DTCPR_ConfigHashPacket extends DTCPR_Packet {

	public DTCPR_ConfigHashPacket(boolean success) {
		super(84, success);
	}
}
