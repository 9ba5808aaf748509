/*
 * Decodes the reply to request opcode 10 into a "major.minor" bootloader version string;
 * FCPR_Packet.create builds it.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response with the bootloader version (uint8 major, uint8 minor).
 */
public class FCPR_BootloadVersionPacket extends FCPR_Packet {

	public final String version;

	public FCPR_BootloadVersionPacket(boolean success, Decoder decoder) {
		super(26, success);
		// Needs success and two bytes. Bytes 2 then 5 give "2.5"; otherwise the version stays
		// null.
		version = success && decoder.remaining() >= 2 ? decoder.uint8() + "." + decoder.uint8() : null;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return "FCPR_BootloadVersionPacket [" + (success ? "OK" : "FAILED") + " " + version + "]";
	}
}
