package com.ralrevio.connector.packets.fec;

import com.ralrevio.common.codecs.Decoder;

/**
 * Specific trainer data page: cadence (rpm, 0xFF when invalid), instantaneous power (W, 12 bits,
 * 0xFFF when invalid) and the trainer status bits, of which bit 1 asks for a resistance (spin
 * down) calibration.
 */
public class FECSpecificTrainerDataPacket extends FECPacket {

    public final int mEventCount;
    public final Integer mCadenceRpm;
    public final int mAccumPowerW;
    public final Integer mPowerW;
    public final int mTrainerStatus;

    public FECSpecificTrainerDataPacket(Decoder decoder) {
        super(238);
        mEventCount = decoder.uint8();
        int cadence = decoder.uint8();
        mCadenceRpm = (cadence != 0xFF) ? cadence : null;
        mAccumPowerW = decoder.uint16();
        int powerLsb = decoder.uint8();
        int powerMsbStatus = decoder.uint8();
        int power = powerLsb | ((powerMsbStatus & 0x0F) << 8);
        mPowerW = (power != 0xFFF) ? power : null;
        mTrainerStatus = powerMsbStatus >> 4;
    }

    public Integer getCadenceRpm() {
        return mCadenceRpm;
    }

    public Integer getPowerW() {
        return mPowerW;
    }

    public boolean isResistanceCalibrationRequired() {
        return (mTrainerStatus & 0x02) != 0;
    }

    @Override
    public String toString() {
        return "FECSpecificTrainerDataPacket [cadence=" + mCadenceRpm + " power=" + mPowerW + " status=" + mTrainerStatus + "]";
    }

}
