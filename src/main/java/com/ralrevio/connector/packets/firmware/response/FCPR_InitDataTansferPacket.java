package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

/**
 * Response to starting a firmware transfer. It may add the bootloader's command version (uint8)
 * and whether it takes encrypted firmware (uint8, 1 yes); each is unknown when not sent.
 * <p>
 * The request is [3, base address uint32, encrypted flag, then the device info bytes read
 * before].
 */
public class FCPR_InitDataTansferPacket extends FCPR_Packet {

	public final Integer bootloaderCommandVersion;

	public final Boolean supportsEncryption;

	public FCPR_InitDataTansferPacket(boolean success, Decoder decoder) {
		super(33, success);
		bootloaderCommandVersion = success && decoder.remaining() >= 1 ? decoder.uint8() : null;
		supportsEncryption = success && decoder.remaining() >= 1 ? decoder.uint8() == 1 : null;
	}

	public boolean isBootloaderCommandVersionKnown() {
		return bootloaderCommandVersion != null;
	}

	public int getBootloaderCommandVersion() {
		return bootloaderCommandVersion;
	}

	public boolean isSupportsEncryptionKnown() {
		return supportsEncryption != null;
	}

	public boolean isSupportsEncryption() {
		return supportsEncryption;
	}

	public static byte[] encodeRequest(long baseAddress, byte encrypted, FCPR_ReadDeviceInfoPacket deviceInfo) {
		final Encoder encoder = new Encoder();
		encoder.uint8(3);
		encoder.uint32(baseAddress);
		encoder.uint8(encrypted);
		if (deviceInfo != null) encoder.bytes(deviceInfo.info);
		return encoder.toByteArray();
	}

	@Override
	public String toString() {
		return "FCPR_InitDataTansferPacket [" + (success ? "OK" : "FAILED") + " bootloaderCommandVersion="
				+ bootloaderCommandVersion + " supportsEncryption=" + supportsEncryption + "]";
	}
}
