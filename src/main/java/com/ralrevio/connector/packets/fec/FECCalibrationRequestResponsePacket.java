package com.ralrevio.connector.packets.fec;

import com.ralrevio.common.codecs.Decoder;

/**
 * Calibration response page: which calibration succeeded, the temperature (0.5 °C steps from
 * -25 °C), the zero offset and the spin down time (ms). Each value is null when the trainer marks
 * it invalid (all ones).
 */
public class FECCalibrationRequestResponsePacket extends FECPacket {

    public final boolean mZeroOffsetCalibration;
    public final boolean mSpinDownCalibration;
    public final Double mTemperature;
    public final Integer mZeroOffset;
    public final Integer mSpinDownTime;

    public FECCalibrationRequestResponsePacket(Decoder decoder) {
        super(236);
        int calibrationId = decoder.uint8();
        mZeroOffsetCalibration = (calibrationId & 0x40) != 0;
        mSpinDownCalibration = (calibrationId & 0x80) != 0;
        decoder.uint8(); // reserved
        int temperature = decoder.uint8();
        mTemperature = (temperature != 0xFF) ? temperature * 0.5 - 25 : null;
        int zeroOffset = decoder.uint16();
        mZeroOffset = (zeroOffset != 0xFFFF) ? zeroOffset : null;
        int spinDownTime = decoder.uint16();
        mSpinDownTime = (spinDownTime != 0xFFFF) ? spinDownTime : null;
    }

    public boolean isSpinDownCalibration() {
        return mSpinDownCalibration;
    }

    public Double getTemperature() {
        return mTemperature;
    }

    public Integer getZeroOffset() {
        return mZeroOffset;
    }

    public Integer getSpinDownTime() {
        return mSpinDownTime;
    }

    @Override
    public String toString() {
        return "FECCalibrationRequestResponsePacket [spinDown=" + mSpinDownCalibration + " temp=" + mTemperature + " offset="
                + mZeroOffset + " time=" + mSpinDownTime + "]";
    }

}
