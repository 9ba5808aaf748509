/*
 * Decodes a muscle oxygen measurement page into an event count, notification and capability sets,
 * and three hemoglobin readings, each paired with a reading state. The constructor reads bytes in
 * order through one Decoder, unpacks four bytes of bit fields, and passes each raw field through a
 * static helper that classifies it. Scaled values are stored even when the state is not VALID, so
 * callers should check the state before trusting a number.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;

import java.util.HashSet;
import java.util.Set;

public class ANTMoxyMeasurementPage extends ANTDataPageMoxy {

    public enum Notification {
        UTC_TIME_SET(0),
        UTC_TIME_REQUIRED(1),
        UNKNOWN(0xFFFF);

        private final static Notification[] VALUES = values();

        private final int mCode;

        Notification(int code) {
            mCode = code;
        }

        /**
         * Unmatched codes map to UNKNOWN rather than null.
         */
        public static Notification fromCode(int code) {
            for (Notification value : VALUES) {
                if (value.mCode == code) {
                    return value;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Bit 0 flags ANT-FS support while bits 1 to 3 hold one interval code, which is why the
     * interval constants are even values.
     */
    public enum Capability {

        ANTFS(0x01),
        MEASUREMENT_INTERVAL_4HZ(0x02),
        MEASUREMENT_INTERVAL_2HZ(0x04),
        MEASUREMENT_INTERVAL_1HZ(0x06),
        MEASUREMENT_INTERVAL_HALF_HZ(0x08),
        UNKNOWN(0xFFFF);

        private final static Capability[] VALUES = values();

        private final int mCode;

        Capability(int code) {
            mCode = code;
        }

        public static Capability fromCode(int code) {
            for (Capability value : VALUES) {
                if (value.mCode == code) {
                    return value;
                }
            }
            return UNKNOWN;
        }
    }

    public enum ReadingState {
        VALID,
        AMBIENT_LIGHT_TOO_HIGH,
        INVALID
    }

    /**
     * The raw Sets hold Notification and Capability constants respectively.
     */
    public final int mEventCount;
    public final Set mNotifications;
    public final Set mCapabilities;
    public final double mTotalHemoglobinConcentration;
    public final ReadingState mTotalHemoglobinConcentrationReadingState;
    public final double mCurrentSaturatedHemoglobinPercent;
    public final ReadingState mCurrentSaturatedHemoglobinPercentReadingState;
    public final double mPreviousSaturatedHemoglobinPercent;
    public final ReadingState mPreviousSaturatedHemoglobinPercentReadingState;

    public ANTMoxyMeasurementPage(byte[] content) {
        Decoder decoder = new Decoder(content);

        // The page number was already used by ANTDataPageMoxy.create to pick this class, so it is
        // skipped here.
        decoder.uint8(); // pageNumber
        mEventCount = decoder.uint8();
        int notifications = decoder.uint8();
        mNotifications = toNotificationSet(notifications);
        int capabilities = decoder.uint8();
        mCapabilities = toCapabilitySet(capabilities);
        byte[] dataBytes = decoder.bytes(4);
        // The 32 bits are split into 12 bits of total concentration from offset 0, then 10 bits of
        // previous and 10 bits of current saturation.
        int mTotal = (int) Decode.unsignedBits(dataBytes, 0, 12);
        int mPrevSat = (int) Decode.unsignedBits(dataBytes, 12, 10);
        int mCurSat = (int) Decode.unsignedBits(dataBytes, 22, 10);

        mTotalHemoglobinConcentrationReadingState = toTotalHemoglobinConcentrationReadingState(mTotal);
        // Scaled by 0.01: raw 1234 gives 12.34.
        mTotalHemoglobinConcentration = mTotal * 0.01;

        mPreviousSaturatedHemoglobinPercentReadingState = toSaturatedHemoglobinPercentReadingState(mPrevSat);
        // Raw 650 gives 65.0.
        mPreviousSaturatedHemoglobinPercent = mPrevSat * 0.1; // 0.1 %

        mCurrentSaturatedHemoglobinPercentReadingState = toSaturatedHemoglobinPercentReadingState(mCurSat);
        mCurrentSaturatedHemoglobinPercent = mCurSat * 0.1; // 0.1 %
    }

    public static Set toNotificationSet(int byteNotifications) {
        Set set = new HashSet();

        // Checks bits 0 to 8; bit 0 maps to UTC_TIME_SET, bit 1 to UTC_TIME_REQUIRED and every
        // other set bit to UNKNOWN, which the set keeps only once. For 0x05 the result is
        // UTC_TIME_SET and UNKNOWN.
        for (int bitNr = 0; bitNr <= 8; bitNr++) {
            if ((byteNotifications & (1 << bitNr)) > 0) {
                Notification notification = Notification.fromCode(bitNr);
                set.add(notification);
            }
        }

        return set;
    }

    public static Set toCapabilitySet(int byteCapabilities) {
        Set set = new HashSet();

        int antfs = byteCapabilities & 0x01;
        if (antfs > 0) {
            Capability cap = Capability.fromCode(antfs);
            set.add(cap);
        }

        // The three interval bits are matched as one code, so 0x06 means 1 Hz rather than 4 Hz
        // plus 2 Hz; 0x0A, 0x0C and 0x0E map to UNKNOWN.
        int measurementInterval = byteCapabilities & 0x0E;
        if (measurementInterval > 0) {
            Capability cap = Capability.fromCode(measurementInterval);
            set.add(cap);
        }

        return set;
    }

    public static ReadingState toTotalHemoglobinConcentrationReadingState(int value) {
        // 4094 and 4095 are special markers in the 12-bit field; any other value rejected by
        // inRange(0, 4000) is also INVALID.
        if (value == 4094) {
            return ReadingState.AMBIENT_LIGHT_TOO_HIGH;

        } else if ((value == 4095) || !MessageUtils.inRange(value, 0, 4000)) {
            return ReadingState.INVALID;

        } else {
            return ReadingState.VALID;
        }
    }

    public static ReadingState toSaturatedHemoglobinPercentReadingState(int value) {
        // The 10-bit field uses the same scheme: 1022 means too much ambient light, while 1023 and
        // values rejected by inRange(0, 1000) are INVALID.
        if (value == 1022) {
            return ReadingState.AMBIENT_LIGHT_TOO_HIGH;

        } else if ((value == 1023) || !MessageUtils.inRange(value, 0, 1000)) {
            return ReadingState.INVALID;

        } else {
            return ReadingState.VALID;
        }
    }

    public Set getNotifications() {
        return mNotifications;
    }

    public ReadingState getTotalHemoglobinConcentrationReadingState() {
        return mTotalHemoglobinConcentrationReadingState;
    }

    public ReadingState getCurrentSaturatedHemoglobinPercentReadingState() {
        return mCurrentSaturatedHemoglobinPercentReadingState;
    }

    public double getTotalHemoglobinConcentration() {
        return mTotalHemoglobinConcentration;
    }

    public double getCurrentSaturatedHemoglobinPercent() {
        return mCurrentSaturatedHemoglobinPercent;
    }

    @Override
    public ANTMoxyPageType getANTDataPageMoxyType() {
        return ANTMoxyPageType.MEASUREMENT;
    }

    @Override
    public String toString() {
        return "ANTMoxyMeasurementPage{" +
                " totHemoConc=" + mTotalHemoglobinConcentration +
                " currentSatHemo=" + mCurrentSaturatedHemoglobinPercent +
                '}';
    }
}
