/*
 * Holds four connection-parameter values as an immutable packet with packet code 180. The static
 * decode method reads four unsigned 16-bit values in a fixed order. It scales the two interval
 * values into milliseconds and returns null instead of throwing when reading fails, so callers
 * must check for null.
 */
package com.ralrevio.connector.packets.general;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class PeriphPrefConnParamPacket extends Packet {
	public static final Logger L = new Logger("PeriphPrefConnParamPacket");

	public final float minConnIntervalMs;

	public final float maxConnIntervalMs;

	public final int slaveLat;

	public final int timeoutMutliplier;

	public PeriphPrefConnParamPacket(float minConnIntervalMs,
			float maxConnIntervalMs, int slaveLat, int timeoutMutliplier) {
		super(180);
		this.minConnIntervalMs = minConnIntervalMs;
		this.maxConnIntervalMs = maxConnIntervalMs;
		this.slaveLat = slaveLat;
		this.timeoutMutliplier = timeoutMutliplier;
	}
	
	/**
	 * Reads exactly eight bytes in this order: minimum interval, maximum interval, latency,
	 * timeout multiplier.
	 */
	public static PeriphPrefConnParamPacket decode(Decoder decoder) {
		try {
			// Raw interval units are multiplied by 1.25 to give milliseconds, for example raw 24
			// becomes 30.0 ms and raw 6 becomes 7.5 ms.
			float minConnInterval = decoder.uint16() * 1.25f;
		    float maxConnInterval = decoder.uint16() * 1.25f;
		    int slaveLat = decoder.uint16();
		    int timeoutMutliplier = decoder.uint16();
			return new PeriphPrefConnParamPacket(minConnInterval, maxConnInterval, slaveLat, timeoutMutliplier);
		} catch (Exception e) {
			L.e("decode Exception", e);
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PeriphPrefConnParamPacket [minConnIntervalMs=");
		builder.append(minConnIntervalMs);
		builder.append(", maxConnIntervalMs=");
		builder.append(maxConnIntervalMs);
		builder.append(", slaveLat=");
		builder.append(slaveLat);
		builder.append(", timeoutMutliplier=");
		builder.append(timeoutMutliplier);
		builder.append("]");
		return builder.toString();
	}
	
	
}
