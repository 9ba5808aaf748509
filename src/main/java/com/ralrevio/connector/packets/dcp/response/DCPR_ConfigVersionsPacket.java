package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response with the configuration versions the display supports: a count (uint8) and the versions (uint8 each). Requested by [3].
 */
public class DCPR_ConfigVersionsPacket extends DCPR_Packet {

	public static final int OPCODE = 3;

	public final int[] versions;

	public DCPR_ConfigVersionsPacket(boolean success, Decoder decoder) {
		super(80, success);
		int[] v = new int[0];
		if (success) {
			v = new int[decoder.uint8()];
			for (int i = 0; i < v.length; i++) v[i] = decoder.uint8();
		}
		versions = v;
	}

	public int[] getVersions() {
		return versions;
	}

	public static byte[] encodeRequest() {
		return new byte[] { OPCODE };
	}
}
