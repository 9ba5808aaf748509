/*
 * Reply to a trainer mode read (packet type 55): one unsigned byte after the response header is
 * mapped to a BikeTrainerMode by BikeTrainerMode.fromCode, and toString reports both the mode and
 * the response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.Kickr.BikeTrainerMode;

public class CPMCPWR_ReadModePacket extends CPMCPWR_Packet {

	public final BikeTrainerMode bikeTrainerMode;
	
	public CPMCPWR_ReadModePacket(CPMCPWR_RspCode responseCode, Decoder decoder) {
		super(55, responseCode);
		bikeTrainerMode = BikeTrainerMode.fromCode(decoder.uint8());
	}
	
	/**
	 * @return the bikeTrainerMode
	 */
	public BikeTrainerMode getBikeTrainerMode() {
		return bikeTrainerMode;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadModePacket [bikeTrainerMode=" + bikeTrainerMode + ", getResponseCode()=" + getRspCode() + "]";
	}
	
}
