/*
 * Decodes a device name string from a decoder into an immutable packet with packet code 5.
 */
package com.ralrevio.connector.packets.general;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class DeviceNamePacket extends Packet {
	public final String deviceName;
	
	public DeviceNamePacket(Decoder decoder) {
		super(5);
		// Leading and trailing whitespace is stripped, so padded names compare and display
		// cleanly.
		deviceName = decoder.utf8().trim();
	}

	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public String toString() {
		return "DeviceNamePacket ["+deviceName+"]";
	}
}
