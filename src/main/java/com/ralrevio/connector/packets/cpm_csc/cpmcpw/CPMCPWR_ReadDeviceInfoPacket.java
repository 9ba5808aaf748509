/*
 * Reply carrying the device serial number and ANT ID (packet type 90), read as an unsigned 32-bit
 * value followed by an unsigned 16-bit value.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.KickrDeviceInfo;

public class CPMCPWR_ReadDeviceInfoPacket extends CPMCPWR_Packet implements KickrDeviceInfo {

	/**
	 * A long, because an unsigned 32-bit serial can exceed the int range.
	 */
	public final long serialNumber;
	
	public final int antId;
	
	public CPMCPWR_ReadDeviceInfoPacket(CPMCPWR_RspCode responseCode, Decoder decoder) {
		super(90, responseCode);
		serialNumber = decoder.uint32();
		antId = decoder.uint16();
	}

	public static byte[] encodeRequest(final int antId) {
		// Sends the ANT ID as two bytes, low byte first, and drops bits above 16; 0x12345 goes out
		// as 0x45, 0x23.
		return new byte[] { CPMCPW_OpCode.READ_DEVICE_INFO.getCode(), (byte) antId, (byte) (antId >> 8) };
	}
	
	/**
	 * @return the serialNumber
	 */
	public long getSerialNumber() {
		return serialNumber;
	}
	
	/**
	 * @return the antId
	 */
	@Override
	public int getAntId() {
		return antId;
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_ReadDeviceInfoPacket [serialNumber=" + serialNumber + ", antId=" + antId + "]";
	}
	
}
