/*
 * Decodes an ANT+ common battery status page from its raw byte array, splitting packed bytes into
 * fields once in the constructor and keeping them as public final values. Byte 2 holds an optional
 * battery identifier, bytes 3 to 5 a cumulative operating time count, byte 6 the fractional
 * voltage and byte 7 the coarse voltage, battery status and time resolution bits. The getters turn
 * those raw counts into seconds and volts, while the public fields stay in raw units.
 */
package com.ralrevio.connector.pages.antplus;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;

/**
 * ANT+ Common Battery Status
 */
public class ANTDataPageCommonBattStatus extends ANTDataPageCommon {

    public final boolean mHasBatteryIdentifier;

    public final int mIdentifier;

    public final int mNumberOfBatteries;

    public final int mCumulativeOperatingTime;

    public final int mFractionalBatteryVoltage;

    public final int mCoarseBatteryVoltage;

    public final BatteryStatus mBatteryStatus;

    public final CumulativeOperatingTimeResolution mCumulativeOperatingTimeResolution;

    /**
     * Bit 7 of byte 7 selects how many seconds each tick of the operating time counter stands for:
     * set gives 2, clear gives 16.
     */
    public enum CumulativeOperatingTimeResolution {
        SIXTEEN_SECONDS(16), TWO_SECONDS(2);

        private final int mSeconds;

        CumulativeOperatingTimeResolution(int seconds) {
            mSeconds = seconds;
        }

        public int getResolutionSeconds() {
            return mSeconds;
        }

        public static CumulativeOperatingTimeResolution fromRaw(boolean b) {
            if (b) {
                return TWO_SECONDS;
            }
            return SIXTEEN_SECONDS;
        }
    }

    public ANTDataPageCommonBattStatus(byte[] content) {
        int byteIdentifier = (int) MessageUtils.numberFromBytes(content, 2, 1);

        // 0xFF marks an absent identifier, so both values become -1 instead of being read as 15
        // batteries with identifier 15.
        if (byteIdentifier == 0xFF) {
            mHasBatteryIdentifier = false;

            mNumberOfBatteries = -1;
            mIdentifier = -1;

        } else {
            mHasBatteryIdentifier = true;

            // The low nibble is the battery count and the high nibble the identifier; for 0x23
            // this gives 3 batteries and identifier 2.
            mNumberOfBatteries = MessageUtils.numberFromBits(byteIdentifier, 0x0F, 0);
            mIdentifier = MessageUtils.numberFromBits(byteIdentifier, 0xF0, 4);
        }

        mCumulativeOperatingTime = (int) MessageUtils.numberFromBytes(content, 3, 3);
        mFractionalBatteryVoltage = (int) MessageUtils.numberFromBytes(content, 6, 1);

        int byteStatus = (int) MessageUtils.numberFromBytes(content, 7, 1);

        // Byte 7 is fully used: bits 0 to 3 give whole volts, bits 4 to 6 the status code and bit
        // 7 the resolution flag.
        mCoarseBatteryVoltage = MessageUtils.numberFromBits(byteStatus, 0x0F, 0);
        mBatteryStatus = BatteryStatus.getValueFromInt(MessageUtils.numberFromBits(byteStatus,
                0x70, 4));
        mCumulativeOperatingTimeResolution =
                CumulativeOperatingTimeResolution.fromRaw(MessageUtils.booleanFromNumber(
                        MessageUtils.numberFromBits(byteStatus, 0x80, 7)));
    }

    /**
     * @return the number of batteries in the device (-1 if no battery identifier is present)
     */
    public int getNumberOfBatteries() {
        return mNumberOfBatteries;
    }

    /**
     * @return the battery identifier (-1 if no battery identifier is present)
     */
    public int getIdentifier() {
        return mIdentifier;
    }

    public int getCumulativeOperatingTimeResolutionSeconds() {
        return mCumulativeOperatingTimeResolution.getResolutionSeconds();
    }

    /**
     * @return the cumulative operating time in seconds
     */
    public int getCumulativeOperatingTimeSeconds() {
        // The counter is at most 3 bytes (16777215), so even at 16 seconds the product 268435440
        // stays within int range.
        return mCumulativeOperatingTime * getCumulativeOperatingTimeResolutionSeconds();
    }

    public boolean hasValidBatteryVoltage() {
        // A coarse nibble of 15 is the invalid marker.
        return mCoarseBatteryVoltage != 15;
    }

    /**
     * @return the battery voltage in Volts (-1 if the voltage is invalid)
     */
    public double getBatteryVoltage() {
        if (hasValidBatteryVoltage()) {
            // The fractional byte counts 1/256 V steps: coarse 3 with fractional 128 gives 3.5 V.
            return mCoarseBatteryVoltage + (mFractionalBatteryVoltage / 256d);
        } else {
            return -1;
        }
    }

    public BatteryStatus getBatteryStatus() {
        return mBatteryStatus;
    }

    @Override
    public String toString() {
        return "ANTDataPageCommonBattStatus [ numBatt=" + mNumberOfBatteries + " status=" +
                mBatteryStatus + "]";
    }
}
