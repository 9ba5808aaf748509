/*
 * Holds a one-byte sensor location code as an immutable packet with packet code 179. The static
 * decode method reads the byte, and on any exception it logs and returns null instead of
 * propagating.
 */
package com.ralrevio.connector.packets.general;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

public class SensorLocationPacket extends Packet {
	public final int sensorLocation;
		
	public SensorLocationPacket(int sensorLocation) {
		super(179);
		this.sensorLocation = sensorLocation;
	}
	@Override
	public String toString() {
		return "SensorLocationPacket [" + sensorLocation + "]";
	}
	
	public static SensorLocationPacket decode(Decoder decoder) {
				
		try {
			// Only one unsigned byte is consumed, so the code ranges from 0 to 255 and is not
			// validated against known locations.
			int sensorLocation = decoder.uint8();			
			return new SensorLocationPacket(sensorLocation);			
		} catch (Exception e) {
			Log.e("SensorLocationPacket", "decode Exception", e);
			e.printStackTrace();			
			return null;
		}
	}
	
}
