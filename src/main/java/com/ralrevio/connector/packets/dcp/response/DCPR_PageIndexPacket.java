/*
 * Builds the requests that read or set the page the display shows, and decodes the page index from
 * the response.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response with the page shown (uint8). Read by [7, 0], set by [7, 1, page].
 */
public class DCPR_PageIndexPacket extends DCPR_Packet {

	public static final int OPCODE = 7;

	public final int pageIndex;

	public DCPR_PageIndexPacket(boolean success, Decoder decoder) {
		super(78, success);
		// -1 marks a failed response, where no page byte is read.
		pageIndex = success ? decoder.uint8() : -1;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public static byte[] encodeGetRequest() {
		return new byte[] { OPCODE, 0 };
	}

	public static byte[] encodeSetRequest(int pageIndex) {
		// The second byte chooses set (1) over read (0); the page keeps only its low 8 bits.
		return new byte[] { OPCODE, 1, (byte) pageIndex };
	}
}
