/*
 * Immutable packet holding one crank speed in revolutions per minute, passed to the Packet base as
 * type 40; toString prints the value followed by "rpm".
 */
package com.ralrevio.connector.packets.cpm_csc;

import com.ralrevio.connector.packets.Packet;

public class CrankSpeedPacket extends Packet {
	
	public final double crankSpeedRpm; // rpm
	
	public CrankSpeedPacket(double crankSpeedRpm) {
		super(40);
		this.crankSpeedRpm = crankSpeedRpm;
	}
	
	public double getCrankSpeedRpm() {
		return crankSpeedRpm;
	}
	
	@Override
	public String toString() {
		return "CrankSpeedPacket [" + crankSpeedRpm + "rpm]";
	}

}
