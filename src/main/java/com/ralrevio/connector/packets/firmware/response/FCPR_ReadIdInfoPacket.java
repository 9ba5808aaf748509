package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response with the device's serial number (uint32) and, when present, its panel id (uint8).
 * Requested by [12].
 */
public class FCPR_ReadIdInfoPacket extends FCPR_Packet {

	public final Long serialNumber;

	public final Integer panelId;

	public FCPR_ReadIdInfoPacket(boolean success, Decoder decoder) {
		super(308, success);
		serialNumber = success && decoder.remaining() >= 4 ? decoder.uint32() : null;
		panelId = success && decoder.remaining() >= 1 ? decoder.uint8() : null;
	}

	/** @return null if not sent */
	public Long getSerialNumber() {
		return serialNumber;
	}

	/** @return null if not sent */
	public Integer getPanelId() {
		return panelId;
	}

	public static byte[] encodeRequest() {
		return new byte[] { 12 };
	}

	@Override
	public String toString() {
		return "FCPR_ReadIdInfoPacket [" + (success ? "OK" : "FAILED") + " serial=" + serialNumber + " panel=" + panelId + "]";
	}
}
