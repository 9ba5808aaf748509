package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.util.Convert;

/**
 * Response with the device info the firmware server is asked about: product id (2 bytes), vendor
 * id, hardware version, model number (2 bytes), device capabilities (2 bytes) and platform, 9
 * bytes in that order. Requested by [2].
 */
public class FCPR_ReadDeviceInfoPacket extends FCPR_Packet {

	public final byte[] info;

	public FCPR_ReadDeviceInfoPacket(boolean success, Decoder decoder) {
		super(34, success);
		info = success ? decoder.bytes(9) : new byte[9];
	}

	/** @param index 0 low byte, 1 high byte */
	public byte getProductId(int index) {
		return info[index];
	}

	public byte getVendorId() {
		return info[2];
	}

	public byte getHardwareVersion() {
		return info[3];
	}

	/** @param index 0 low byte, 1 high byte */
	public byte getModelNumber(int index) {
		return info[4 + index];
	}

	/** @param index 0 low byte, 1 high byte */
	public byte getDeviceCapabilities(int index) {
		return info[6 + index];
	}

	public byte getWahooBluePlatform() {
		return info[8];
	}

	public static byte[] encodeRequest() {
		return new byte[] { 2 };
	}

	@Override
	public String toString() {
		return "FCPR_ReadDeviceInfoPacket [" + (success ? "OK" : "FAILED") + " " + Convert.bytesToHexString(info) + "]";
	}
}
