package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response telling whether the display shows phone notifications (uint8, 1 is enabled).
 */
public class DCPR_NotificationDisplayPacket extends DCPR_Packet {

	public static final int OPCODE = 12;

	public final boolean enabled;

	public DCPR_NotificationDisplayPacket(boolean success, Decoder decoder) {
		super(192, success);
		enabled = success && decoder.uint8() == 1;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
