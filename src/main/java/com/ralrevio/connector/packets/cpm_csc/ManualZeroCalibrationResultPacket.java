package com.ralrevio.connector.packets.cpm_csc;

import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.packets.Packet;

public class ManualZeroCalibrationResultPacket extends Packet implements ManualZeroCalibration.ManualZeroCalibrationResult {

	public final int mTorqueOffset;
	
	public final int mStrainTicks;
	
	public final int mTemperatureDegC;
	
	/**
	 * Only the torque offset is known here. Strain ticks and temperature are set to -1, so
	 * getTemperatureDegC always returns -1.
	 */
	public ManualZeroCalibrationResultPacket(int torqueOffset) {
		super(301);
		mTorqueOffset = torqueOffset;
		mStrainTicks = -1;
		mTemperatureDegC = -1;
	}
	
	@Override
	public int getTemperatureDegC() {
		return mTemperatureDegC;
	}
	
	@Override
	public String toString() {
		return "ManualZeroCalibrationResultPacket [" + mTorqueOffset + "]";
	}
}
