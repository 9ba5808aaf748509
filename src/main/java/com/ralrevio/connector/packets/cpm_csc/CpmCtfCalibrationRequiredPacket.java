package com.ralrevio.connector.packets.cpm_csc;

import com.ralrevio.connector.packets.Packet;

/**
 * Raised when a crank torque frequency power meter needs a zero calibration before it can give
 * torque. It carries no data.
 */
public class CpmCtfCalibrationRequiredPacket extends Packet {

    public CpmCtfCalibrationRequiredPacket() {
        super(233);
    }

    @Override
    public String toString() {
        return "CpmCtfCalibrationRequiredPacket []";
    }

}
