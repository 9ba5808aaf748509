/*
 * Interface for packets that may carry crank revolution counts, their ticks and a tick rate.
 */
package com.ralrevio.connector.packets.cpm_csc;

public interface CrankRevsPacket {

	public boolean hasCrankRevs();
	
	public int getCrankRevsTicks();
	
	public int getCrankRevs();
	
	public int getCrankRevsTicksPerSecond();

}
