/*
 * Represents a shutdown message of type 143 and supplies the one-byte request code.
 */
package com.ralrevio.connector.packets.wccp;

public class WCCP_ShutdownPacket extends WCCP_Packet {
	
	public WCCP_ShutdownPacket() {
		super(143);
	}
	
	//----------------------------------------------------------------------------------------
	
	/*	
	  	0x7, // shutdown
	 */
	public static byte encodeRequest() {
		// 7 is the same opcode that WCCP_Packet.create turns into this class.
		return 7;
	}

	//----------------------------------------------------------------------------------------

	@Override
	public String toString() {
		return "WCCPR_ShutdownPacket []";
	}

}
