package com.ralrevio.connector.pages.shimano;

import com.dsi.ant.message.MessageUtils;

/**
 * 0x02 - Gear Shifting Adjustment Page
 * <p>
 * Payload:
 * <ul>
 * <li>byte[0] - Page Number
 * <li>byte[1] - Remote Switch Input (Additional Data)
 * <li>byte[2] - Front Shifting Unit Current Adjustment Value
 * <li>byte[3] - Rear Shifting Unit Current Adjustment Value
 * </ul>
 * <p>
 * Additional Data:
 * <ul>
 * <li>byte[4] - Front Adjustment Limit 1 (+)
 * <li>byte[5] - Rear Adjustment Limit 1 (+)
 * <li>byte[6] - Front Adjustment Limit 2 (-)
 * <li>byte[7] - Rear Adjustment Limit 2 (-)
 * </ul>
 */
public class ANTDataPageShimGearShiftAdjustment extends ANTDataPageShim {

    public final RemoteSwitchInput mRemoteSwitchInput;

    public final ShimanoAdjustment mFrontAdjustment;

    public final ShimanoAdjustment mRearAdjustment;

    /**
     * Limit 2 (-) is passed before Limit 1 (+) for both units. Swapping the two arguments would
     * exchange the limits.
     */
    public ANTDataPageShimGearShiftAdjustment(byte[] payload) {
        mRemoteSwitchInput = new RemoteSwitchInput((int) MessageUtils.numberFromBytes(payload, 1, 1));

        int currentFront = (int) MessageUtils.numberFromBytes(payload, 2, 1);
        int currentRear = (int) MessageUtils.numberFromBytes(payload, 3, 1);
        int maxFront = (int) MessageUtils.numberFromBytes(payload, 4, 1);
        int maxRear = (int) MessageUtils.numberFromBytes(payload, 5, 1);
        int minFront = (int) MessageUtils.numberFromBytes(payload, 6, 1);
        int minRear = (int) MessageUtils.numberFromBytes(payload, 7, 1);

        // A current value of 0xFF leaves the unit's adjustment null, and that unit's limit bytes
        // are discarded.
        if (0xFF == currentFront) {
            mFrontAdjustment = null;
        } else {
            mFrontAdjustment = new ShimanoAdjustment(currentFront, minFront, maxFront, -127);
        }

        if (0xFF == currentRear) {
            mRearAdjustment = null;
        } else {
            mRearAdjustment = new ShimanoAdjustment(currentRear, minRear, maxRear, -127);
        }
    }

    /**
     * The adjustments may be null, so check these before dereferencing the fields.
     */
    public boolean hasFrontAdjustment() {
        return mFrontAdjustment != null;
    }

    public boolean hasRearAdjustment() {
        return mRearAdjustment != null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Gear Shifting Adjustment Page:");
        sb.append(" Remote Switch Input=");
        sb.append(mRemoteSwitchInput);
        // Units without an adjustment are left out of the text entirely.
        if (hasFrontAdjustment()) {
            sb.append(" Front Adjustment=");
            sb.append(mFrontAdjustment);
        }
        if (hasRearAdjustment()) {
            sb.append(" Rear Adjustment=");
            sb.append(mRearAdjustment);
        }

        return sb.toString();
    }

    @Override
    public ANTDataPageShimType getANTDataPageShimType() {
        return ANTDataPageShimType.GEAR_SHIFTING_ADJUSTMENT;
    }

}
