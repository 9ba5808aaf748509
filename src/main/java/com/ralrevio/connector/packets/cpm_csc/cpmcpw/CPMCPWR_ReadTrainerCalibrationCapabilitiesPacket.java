/*
 * Reply listing which calibration types the trainer supports and which it currently requires
 * (packet type 57), read in that order as two 16-bit bitmasks. isSupported and isRequired each
 * test one bit per CalibrationType through isBitSet. encodeRequest builds the one-byte request.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.CalibrationStatus;
import com.ralrevio.connector.capabilities.CalibrationStatus.CalibrationType;

public class CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket extends CPMCPWR_Packet implements CalibrationStatus.Data {

	public final int supported;
	
	public final int required;

	public CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket(CPMCPWR_RspCode responseCode, Decoder decoder) {
		super(57, responseCode);

		supported = decoder.uint16();
		required = decoder.uint16();
	}

	public boolean isRequired(CalibrationType calType) {
		return isBitSet(calType, required);
	}

	public boolean isSupported(CalibrationType calType) {
		return isBitSet(calType, supported);
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket [" + getRspCode() + "]";
	}

	/**
	 * Bit 0 is wheel circumference and bit 6 is temperature slope, with the other types in
	 * between; higher bits of the 16-bit masks are ignored. For example, a mask of 0x0A means
	 * SYSTEM_DRAG_SPINDOWN plus MANUAL_ZERO. Any other type is passed to Logger.assert_ and
	 * reported as false.
	 */
	public final boolean isBitSet(CalibrationType calType, int bitmask) {
		switch (calType) {
		case WHEEL_CIRCUMFERENCE:
			return (bitmask & 0x01) > 0;
		case SYSTEM_DRAG_SPINDOWN:
			return (bitmask & 0x02) > 0;
		case BRAKE_STRENGTH_SPINDOWN:
			return (bitmask & 0x04) > 0;
		case MANUAL_ZERO:
			return (bitmask & 0x08) > 0;
		case FACTORY_CALIBRATION:
			return (bitmask & 0x10) > 0;
		case SLOPE:
			return (bitmask & 0x20) > 0;
		case TEMPERATURE_SLOPE:
			return (bitmask & 0x40) > 0;
		default:
			Logger.assert_(calType);
			return false;
		}
	}

	public static byte[] encodeRequest() {
		final Encoder encoder = new Encoder();
		encoder.uint8(CPMCPW_OpCode.TRAINER_READ_CALIBRATION_CAPABILITIES.getCode());
		return encoder.toByteArray();
	}
}
