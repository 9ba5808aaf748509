/*
 * Decodes and holds a motion acceleration count event of type 102, built either from known values
 * with timestamps or read from a Decoder in wire order. The decoder constructor reads a flags
 * byte, the time and count, the three axis values, and then up to three optional fields whose
 * presence the flags decide. Absent optional fields stay null. Their getters turn null into 0, so
 * callers use the has methods to tell a missing field from a real zero.
 */
package com.ralrevio.connector.packets.txmac;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXMAC_Packet extends Packet {
	
	/*	
	Connector Event 102 – Motion Acceleration Count
	Byte 0: Flags
		bit 0	tap count included in packet
		bit 1	ground contact time included in packet
		bit 2	vertical oscillation included in packet
	*/
	
	public final int ma_x;
	public final int ma_y;
	public final int ma_z;
	public final int motionCount;
	public final int motionCountTime1024;
	public final Integer gctMs;
	public final Integer tapCount;
	public final Integer verticalOsc;
	
	public TXMAC_Packet(long timeMs, long receiveTimeMs, int ma_x, int ma_y, int ma_z, 
			int motionCount, int motionCountTime1024, Integer gctMs, Integer tapCount, Integer verticalOsc) {
		super(102, timeMs, receiveTimeMs);
		
		this.ma_x = ma_x;
		this.ma_y = ma_y;
		this.ma_z = ma_z;
		this.motionCount = motionCount;
		this.motionCountTime1024 = motionCountTime1024;
		this.gctMs = gctMs;
		this.tapCount = tapCount;
		this.verticalOsc = verticalOsc;
	}
	
	public TXMAC_Packet(Decoder decoder) {
		super(102);

		int flags = decoder.uint8();
		
		motionCountTime1024 = decoder.uint16();
		motionCount = decoder.uint8();
		
		ma_x = decoder.uint24();
		ma_y = decoder.uint24();
		ma_z = decoder.uint24();
		
		// Optional fields follow in flag bit order: bit 0 is the tap count, bit 1 the ground
		// contact time and bit 2 the vertical oscillation. With flags 0x05, the tap count and
		// vertical oscillation are read and gctMs stays null.
		if ((flags & 0x01) > 0) {
			tapCount = decoder.uint8();
		} else {
			tapCount = null;
		}
		if ((flags & 0x02) > 0) {
			gctMs = decoder.uint16();
		} else {
			gctMs = null;
		}
		if ((flags & 0x04) > 0) {
			verticalOsc = decoder.uint16();
		} else {
			verticalOsc = null;
		}			
	}

	//----------------------------------------------------------------------------------------
	
	public int getGctMs() {
		// This returns 0 when the field is absent, for example with flags 0x05. Call hasGct to
		// tell that case from a measured 0.
		return gctMs != null ? gctMs : 0;
	}
	
	public int getMa_x() {
		return ma_x;
	}

	public int getMa_y() {
		return ma_y;
	}

	public int getMa_z() {
		return ma_z;
	}

	public int getMotionCount() {
		return motionCount;
	}

	public int getMotionCountTime1024() {
		return motionCountTime1024;
	}

	public int getTapCount() {
		return tapCount != null ? tapCount : 0;
	}
	
	public int getVerticalOsc() {
		return verticalOsc != null ? verticalOsc : 0;
	}

	public boolean hasGct() {
		return gctMs != null;
	}

	public boolean hasTapCount() {
		return tapCount != null;
	}
	
	public boolean hasVerticalOsc() {
		return verticalOsc != null;
	}
	
	
	//----------------------------------------------------------------------------------------

	@Override
	public String toString() {
		return "TXMAC_Packet [ma_x=" + ma_x + ", ma_y=" + ma_y + ", ma_z=" + ma_z
				+ ", motionCount=" + motionCount + ", motionCountTime1024="
				+ motionCountTime1024 + ", gctMs=" + gctMs + ", tapCount="
				+ tapCount + ", verticalOsc=" + verticalOsc + "]";
	}

}
