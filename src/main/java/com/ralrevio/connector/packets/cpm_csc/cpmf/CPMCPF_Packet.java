/*
 * Decodes a 32-bit feature flag word into twenty booleans, one for each of bits 0 to 19, under
 * packet code 0xDC. Bits 20 and above are read but not stored. Two flags have accessor methods;
 * the rest are reached through public final fields, and toString prints all twenty.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmf;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.math.BigInteger;

public class CPMCPF_Packet extends Packet {

    public final boolean mPedalPowerBalance;

    public final boolean mAccumulatedTorque;

    public final boolean mWheelRevolutionData;

    public final boolean mCrankRevolutionData;

    public final boolean mExtremeMagnitudes;

    public final boolean mExtremeAngles;

    public final boolean mTopAndBottomDeadSpotAngles;

    public final boolean mAccumulatedEnergy;

    public final boolean mOffsetCompensationIndicator;

    public final boolean mOffsetCompensation;

    public final boolean mCyclingPowerMeasurementCharacteristicContentMasking;

    public final boolean mMultipleSensorLocations;

    public final boolean mCrankLengthAdjustment;

    public final boolean mChainLengthAdjustment;

    public final boolean mChainWeightAdjustment;

    public final boolean mSpanLengthAdjustment;

    public final boolean mSensorMeasurementContext;

    public final boolean mInstantaneousMeasurementDirection;

    public final boolean mFactoryCalibrationDate;

    public final boolean mEnhancedOffsetCompensation;

    public CPMCPF_Packet(Decoder dec) {
        super(0xDC);

        // BigInteger lets each flag be tested by bit index; for a non-negative value, testBit(n)
        // equals (value >> n) & 1. For example, flags 0x1008 set only bit 3 (crank revolution
        // data) and bit 12 (crank length adjustment).
        BigInteger flags = BigInteger.valueOf(dec.uint32());
        mPedalPowerBalance = flags.testBit(0);
        mAccumulatedTorque = flags.testBit(1);
        mWheelRevolutionData = flags.testBit(2);
        mCrankRevolutionData = flags.testBit(3);
        mExtremeMagnitudes = flags.testBit(4);
        mExtremeAngles = flags.testBit(5);
        mTopAndBottomDeadSpotAngles = flags.testBit(6);
        mAccumulatedEnergy = flags.testBit(7);
        mOffsetCompensationIndicator = flags.testBit(8);
        mOffsetCompensation = flags.testBit(9);
        mCyclingPowerMeasurementCharacteristicContentMasking = flags.testBit(10);
        mMultipleSensorLocations = flags.testBit(11);
        mCrankLengthAdjustment = flags.testBit(12);
        mChainLengthAdjustment = flags.testBit(13);
        mChainWeightAdjustment = flags.testBit(14);
        mSpanLengthAdjustment = flags.testBit(15);
        mSensorMeasurementContext = flags.testBit(16);
        mInstantaneousMeasurementDirection = flags.testBit(17);
        mFactoryCalibrationDate = flags.testBit(18);
        mEnhancedOffsetCompensation = flags.testBit(19);
    }

    /**
     * This checks bit 9 only; bit 19, stored in mEnhancedOffsetCompensation, is not consulted.
     */
    public boolean isOffsetCompensationSupported() {
        return mOffsetCompensation;
    }

    /**
     * This reports bit 12 of the flag word.
     */
    public boolean isSetCrankLengthSupported() {
        return mCrankLengthAdjustment;
    }

    /**
     * The output prints every decoded flag in bit order, from 0 to 19, under short labels.
     */
    @Override
    public String toString() {
        return "CPMCPF_Packet [pedPwrBal=" + mPedalPowerBalance + " accumTorque=" + mAccumulatedTorque + " wheelRevData="
                + mWheelRevolutionData + " crankRevData=" + mCrankRevolutionData + " extremeMag=" + mExtremeMagnitudes
                + " extremeAng=" + mExtremeAngles + " topBottDeadSpot=" + mTopAndBottomDeadSpotAngles + " accumEnergy="
                + mAccumulatedEnergy + " offsetCompIndic=" + mOffsetCompensationIndicator + " offsetComp=" + mOffsetCompensation
                + " cpmmMasking=" + mCyclingPowerMeasurementCharacteristicContentMasking + " multiLoc=" + mMultipleSensorLocations
                + " crankLenAdj=" + mCrankLengthAdjustment + " chainLenAdj=" + mChainLengthAdjustment + " chainWeightAdj="
                + mChainWeightAdjustment + " spanLenAdj=" + mSpanLengthAdjustment + " measContext=" + mSensorMeasurementContext
                + " measDir=" + mInstantaneousMeasurementDirection + " calibDate=" + mFactoryCalibrationDate + " offsetComp="
                + mEnhancedOffsetCompensation + "]";
    }
}
