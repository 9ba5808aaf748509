/*
 * Interface for packets that may carry wheel revolution counts, their ticks and a tick rate;
 * unlike the crank count, the wheel count is a long.
 */
package com.ralrevio.connector.packets.cpm_csc;

public interface WheelRevsPacket {

	public boolean hasWheelRevs();
	
	public int getWheelRevsTicks();
	
	public long getWheelRevs();
	
	public int getWheelRevsTicksPerSecond();
	
}
