package com.ralrevio.connector.packets.fec;

import com.ralrevio.common.codecs.Decoder;

/**
 * Calibration in progress page: the calibration's status and conditions, the current temperature
 * and the speed (0.001 m/s) the rider must reach before the spin down, null when not given.
 */
public class FECCalibrationInProgressPacket extends FECPacket {

    public final int mStatus;
    public final int mConditions;
    public final Double mTargetSpeed;

    public FECCalibrationInProgressPacket(Decoder decoder) {
        super(237);
        mStatus = decoder.uint8();
        mConditions = decoder.uint8();
        decoder.uint8(); // current temperature
        int targetSpeed = decoder.uint16();
        mTargetSpeed = (targetSpeed != 0xFFFF) ? targetSpeed / 1000.0 : null;
    }

    /**
     * @return the target speed in m/s, or null.
     */
    public Double getTargetSpeed() {
        return mTargetSpeed;
    }

    @Override
    public String toString() {
        return "FECCalibrationInProgressPacket [status=" + mStatus + " conditions=" + mConditions + " target=" + mTargetSpeed + "]";
    }

}
