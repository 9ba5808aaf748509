package com.ralrevio.connector.pages.shimano;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

import java.util.EnumSet;
import java.util.Set;

/**
 * 0x80 - ANT Slave Status Page
 * <p>
 * Payload:
 * <li>byte[0] = Page Number
 * <li>byte[1-4] = bit field - which data types included in data pages 0x00, 0x03, 0x11 (a cleared bit marks the
 * data type as stale):
 * <ul>
 * <li>[0] Battery Indicator
 * <li>[1] System Status
 * <li>[2] Number of Units Connected to a Switch
 * <li>[4] Front Speeds (Current)
 * <li>[5] Rear Speeds (Current)
 * <li>[6] Front Speeds (Max)
 * <li>[7] Rear Speeds (Max)
 * <li>[8] Front Adjustment (Current)
 * <li>[9] Rear Adjustment (Current)
 * <li>[10] Front Adjustment (Max)
 * <li>[11] Rear Adjustment (Max)
 * <li>[12] Front Adjustment (min)
 * <li>[13] Rear Adjustment (min)
 * <li>[15] Suspension Position
 * <li>[16] Switch Command Number
 * <li>[17-31] Reserved
 * </ul>
 * <li>byte[5] = 0xFF Reserved
 * <li>byte[6] = 0xFF Reserved
 * <li>byte[7] = 0xFF Reserved
 */
@SuppressWarnings("unused")
public class ANTDataPageShimAntSlaveStatus extends ANTDataPageShim {

    /**
     * Holds only the types whose bit is cleared. An empty set means every listed type is current.
     */
    public final Set<BikeDataType> mStaleBikeDataTypes = EnumSet.noneOf(BikeDataType.class);

    public ANTDataPageShimAntSlaveStatus(byte[] payload) {
        Decoder decoder = new Decoder(payload);
        decoder.uint8();

        // Bytes 1-4 are read as one 32-bit field.
        long dataTypes = decoder.uint32();
        // Only bits with a constant are tested, so bits 3 and 14 and the reserved bits 17-31 are
        // ignored whatever their value.
        for (BikeDataType bdt : EnumSet.allOf(BikeDataType.class)) {
            // A cleared bit marks the type stale and a set bit marks it current.
            if ((dataTypes & bdt.getFlag()) == 0) {
                mStaleBikeDataTypes.add(bdt);
            }
        }

        // The reserved trailing bytes are consumed and their values discarded.
        decoder.uint8();
        decoder.uint8();
        decoder.uint8();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (BikeDataType bdt : mStaleBikeDataTypes) {
            sb.append(bdt);
            sb.append(" ");
        }
        return "ANTDataPageShimAntSlaveStatus [" + sb.toString() + "]";
    }

    @Override
    public ANTDataPageShimType getANTDataPageShimType() {
        return ANTDataPageShimType.ANT_SLAVE_STATUS;
    }

    public enum BikeDataType {

        BATTERY_INDICATOR(0b00000000000000000000000000000001),

        SYSTEM_STATUS(0b00000000000000000000000000000010),

        NUMBER_OF_UNITS_CONNECTED_TO_A_SWITCH(0b00000000000000000000000000000100),

        FRONT_SPEEDS_CURRENT(0b00000000000000000000000000010000),

        REAR_SPEEDS_CURRENT(0b00000000000000000000000000100000),

        FRONT_SPEEDS_MAX(0b00000000000000000000000001000000),

        REAR_SPEEDS_MAX(0b00000000000000000000000010000000),

        FRONT_ADJUSTMENT_CURRENT(0b00000000000000000000000100000000),

        REAR_ADJUSTMENT_CURRENT(0b00000000000000000000001000000000),

        FRONT_ADJUSTMENT_MAX(0b00000000000000000000010000000000),

        REAR_ADJUSTMENT_MAX(0b00000000000000000000100000000000),

        FRONT_ADJUSTMENT_MIN(0b00000000000000000001000000000000),

        REAR_ADJUSTMENT_MIN(0b00000000000000000010000000000000),

        SUSPENSION_POSITION(0b00000000000000001000000000000000),

        SWITCH_COMMAND_NUMBER(0b00000000000000010000000000000000);

        private final int mFlag;

        private BikeDataType(int flag) {
            mFlag = flag;
        }

        public int getFlag() {
            return mFlag;
        }
    }

    /**
     * Inverse of the constructor. It starts with all 32 bits set, which marks every type current
     * and the reserved bits set, then clears one bit per stale type. An empty set gives
     * 0xFFFFFFFF, and stale {BATTERY_INDICATOR, SYSTEM_STATUS} gives 0xFFFFFFFC.
     */
    public static byte[] encodePayload(Set<BikeDataType> bikeDataTypesStale) {
        Encoder encoder = new Encoder();
        long dataTypes = 0xFFFFFFFFL;

        for (BikeDataType bdt : bikeDataTypesStale) {
            // The int ~flag is sign-extended to long, but the 0xFFFFFFFFL start masks off the
            // upper half. For example, ~1 leaves 0xFFFFFFFE.
            dataTypes &= ~bdt.getFlag();
        }

        // Layout is eight bytes: the page number, the 32-bit field, then three 0xFF reserved
        // bytes.
        encoder.uint8(ANTDataPageShimType.ANT_SLAVE_STATUS.getPageNumber());
        encoder.uint32(dataTypes);
        encoder.uint8(0xFF);
        encoder.uint8(0xFF);
        encoder.uint8(0xFF);
        return encoder.toByteArray();
    }
}
