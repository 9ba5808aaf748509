/*
 * Decodes the Shimano battery-and-speeds page into the remote switch input, the front and rear
 * gear codes with their feature status, a clamped battery percentage and a system status, each
 * read from a fixed byte offset in the constructor. getGearIndex turns a gear code into a
 * zero-based index only when that gear's status is VALID.
 */
package com.ralrevio.connector.pages.shimano;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GearSelection.GearType;

/**
 * 0x00 - Battery Level and Number of Speeds Data Page
 * <p>
 * Payload:
 * <li>byte[0] = Page Number
 * <li>byte[1] = Remote Switch Input (Additional Data)
 * <p>
 * Additional Data:
 * <li>byte[2] = Current Gear at the Front Shifting Unit - 0xFF - Unknown
 * <li>byte[3] = Current Gear at the Rear Shifting Unit - 0xFF - Unknown
 * <li>byte[4] = Battery Level
 * <li>byte[5] = System Status
 */
public class ANTDataPageShimBattSpeeds extends ANTDataPageShim {

    public enum SystemStatus {

        NORMAL(0x00),

        ADJUSTING(0x01),

        RESETTING(0x02),

        INVALID(0xFF);

        private static final SystemStatus[] VALUES = values();

        private final int mRawValue;

        private SystemStatus(int rawValue) {
            mRawValue = rawValue;
        }

        public final boolean equals(int rawValue) {
            return rawValue == mRawValue;
        }

        /**
         * Any raw value without its own constant, such as 0x07, maps to INVALID just as 0xFF does.
         */
        public static SystemStatus fromRawValue(int rawValue) {
            for (SystemStatus status : VALUES) {
                if (status.equals(rawValue)) {
                    return status;
                }
            }
            return INVALID;
        }
    }

    public final RemoteSwitchInput mRemoteSwitchInput;

    /**
     * Keeps the raw byte next to its status because getGearIndex needs the number once the status
     * says the gear is usable.
     */
    public final int mFrontGearCode;

    public final ShiftingFeatureStatus mFrontGearStatus;

    public final int mRearGearCode;

    public final ShiftingFeatureStatus mRearGearStatus;

    public final int mBatteryLevelPercent;

    public final SystemStatus mSystemStatus;

    public ANTDataPageShimBattSpeeds(byte[] payload) {
        mRemoteSwitchInput = new RemoteSwitchInput((int) MessageUtils.numberFromBytes(payload, 1, 1));

        mFrontGearCode = (int) MessageUtils.numberFromBytes(payload, 2, 1);
        mFrontGearStatus = ShiftingFeatureStatus.fromRawValue(mFrontGearCode);
        mRearGearCode = (int) MessageUtils.numberFromBytes(payload, 3, 1);
        mRearGearStatus = ShiftingFeatureStatus.fromRawValue(mRearGearCode);

        // readBatteryLevel is static, so the same clamping applies whether or not a full page
        // object is built.
        mBatteryLevelPercent = readBatteryLevel(payload);
        mSystemStatus = SystemStatus.fromRawValue((int) MessageUtils.numberFromBytes(payload, 5, 1));
    }

    /**
     * Gear codes are one-based: a VALID front code of 3 returns index 2. An unusable status, or a
     * gear type other than FRONT or REAR, returns -1.
     */
    public int getGearIndex(GearType gearType) {
        ShiftingFeatureStatus gearStatus;
        int gearCode;

        switch (gearType) {
        case FRONT:
            gearStatus = mFrontGearStatus;
            gearCode = mFrontGearCode;
            break;
        case REAR:
            gearStatus = mRearGearStatus;
            gearCode = mRearGearCode;
            break;
        default:
            Logger.assert_(gearType);
            return -1;
        }

        return gearStatus == ShiftingFeatureStatus.VALID ? (gearCode - 1) : -1;
    }

    /**
     * Reads byte 4 and reports any value outside 0–100 as 0, so 150 becomes 0 while 85 stays 85; a
     * result of 0 can therefore also mean the byte was out of range.
     */
    public static int readBatteryLevel(byte[] payload) {
        int batteryLevelPercent = (int) MessageUtils.numberFromBytes(payload, 4, 1);
        return batteryLevelPercent < 0 || batteryLevelPercent > 100 ? 0 : batteryLevelPercent;
    }

    public int getBatteryLevelPercent() {
        return mBatteryLevelPercent;
    }

    @Override
    public String toString() {
        return "ANTDataPageShimBattSpeeds [sys=" + mSystemStatus + 
                " frontShift=" + mFrontGearStatus + " rearShift=" + mRearGearStatus + 
                " frontSpd=" + mFrontGearCode + " rearSpd=" + mRearGearCode +
                " switchIn=" + mRemoteSwitchInput + 
                " batt=" + mBatteryLevelPercent + 
                "]";
    }

    @Override
    public ANTDataPageShimType getANTDataPageShimType() {
        return ANTDataPageShimType.BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS;
    }

}
