/*
 * Represents an incoming ping of type 142 and holds the fixed bytes sent back to answer it.
 */
package com.ralrevio.connector.packets.wccp;

public class WCCP_PingPacket extends WCCP_Packet {
	
	/*
	  	0x8E ping
	 */
	
	public WCCP_PingPacket() {
		super(142);
	}
	
	//----------------------------------------------------------------------------------------
	
	// Response opcode, ping opcode, success result code
	public final static byte[] PING_RSP = new byte[]{
		1,
		9,
		WCCPR_Packet.WCCPR_RspCode.SUCCESS.getCode(),
	};
	
	/**
	 * The same shared array is returned on every call, so callers must not modify it.
	 */
	public static byte[] encodePingRsp() {
		return PING_RSP;
	}

	//----------------------------------------------------------------------------------------

	@Override
	public String toString() {
		return "WCCP_PingPacket []";
	}

}
