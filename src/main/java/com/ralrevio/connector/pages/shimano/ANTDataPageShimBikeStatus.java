package com.ralrevio.connector.pages.shimano;

import com.dsi.ant.message.MessageUtils;

/**
 * 0x11 - Bike Status Page
 * <p>
 * Payload:
 * <ul>
 * <li>byte[0] = Page Number
 * <li>byte[1] = n/a
 * <li>byte[2] = Number of speeds on the front shifting unit
 * <li>byte[3] = Number of speeds on the rear shifting unit
 * <li>byte[4] = n/a
 * <li>byte[5] = n/a
 * <li>byte[6] = n/a
 * <li>byte[7] = n/a
 * </ul>
 */
public class ANTDataPageShimBikeStatus extends ANTDataPageShim {

    public final ShiftingFeatureStatus mFrontShiftingStatus;
    
    public final int mMaxFrontSpeeds;

    public final ShiftingFeatureStatus mRearShiftingStatus;

    public final int mMaxRearSpeeds;

    /**
     * The same byte is used both as the speed count and as the input to ShiftingFeatureStatus. The
     * count fields therefore hold the raw byte even when the status is not valid, so check the
     * status before using a count.
     */
    public ANTDataPageShimBikeStatus(byte[] payload) {
        mMaxFrontSpeeds = (int) MessageUtils.numberFromBytes(payload, 2, 1);
        mFrontShiftingStatus = ShiftingFeatureStatus.fromRawValue(mMaxFrontSpeeds);

        mMaxRearSpeeds = (int) MessageUtils.numberFromBytes(payload, 3, 1);
        mRearShiftingStatus = ShiftingFeatureStatus.fromRawValue(mMaxRearSpeeds);
    }
    
    public ShiftingFeatureStatus getFrontShiftingStatus() {
        return mFrontShiftingStatus;
    }

    public int getMaxFrontSpeeds() {
        return mMaxFrontSpeeds;
    }

    public ShiftingFeatureStatus getRearShiftingStatus() {
        return mRearShiftingStatus;
    }

    public int getMaxRearSpeeds() {
        return mMaxRearSpeeds;
    }

    @Override
    public String toString() {
        return "ANTDataPageShimBikeStatus [frontShift=" + mFrontShiftingStatus
                + " rearShift=" + mRearShiftingStatus
                + " maxFrontSpd=" + mMaxFrontSpeeds
                + " maxRearSpd=" + mMaxRearSpeeds
                + "]";
    }

    @Override
    public ANTDataPageShimType getANTDataPageShimType() {
        return ANTDataPageShimType.BIKE_STATUS;
    }

}
