/*
 * Decodes a program name string from a decoder into an immutable packet with packet code 177.
 */
package com.ralrevio.connector.packets.gymconn;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class GCProgramNamePacket extends Packet {
	public final String programName;

	public GCProgramNamePacket(Decoder decoder) {
		super(177);
		// Unlike the device name, the decoded text is kept untrimmed.
		this.programName = decoder.utf8();
	}

	public String getFEProgramName() {
		return programName;
	}

	@Override
	public String toString() {
		return "GCProgramNamePacket [programName=" + programName + "]";
	}
}
