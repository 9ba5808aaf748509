/*
 * Decodes a Shimano page by reading its number from the first payload byte, resolving that number
 * to a page type and handing the whole payload to the matching page subclass, which reports its
 * own type back. The type enum also supplies page numbers for encoding, as the slave status
 * encoder does through getPageNumber.
 */
package com.ralrevio.connector.pages.shimano;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.pages.ANTDataPage;

/**
 * Base class for all Shimano data pages.
 * <ul>
 * <li>0x00 - Battery Level and Number of Speeds Data Page
 * <li>0x02 - Gear Shifting Adjustment Data Page
 * <li>0x03 - Suspension Status Data Page
 * <li>0x04 - Switch Status Data Page
 * <li>0x11 - Bike Status Data Page
 * <li>0x80 - ANT Slave Status Data Page
 * </ul>
 */
public abstract class ANTDataPageShim extends ANTDataPage {

    public static final Logger L = new Logger("ANTDataPageShim");

    public enum ANTDataPageShimType {

        BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS(0x00),

        GEAR_SHIFTING_ADJUSTMENT(0x02),

        SUSPENSION_STATUS(0x03),

        SWITCH_STATUS(0x04),

        BIKE_STATUS(0x11),

        ANT_SLAVE_STATUS(0x80),

        /**
         * No single byte value can equal 0xFFFF, so no page number matches this constant directly;
         * UNKNOWN is only reached through the fallback in fromPageNumber.
         */
        UNKNOWN(0xFFFF);

        private static final ANTDataPageShimType[] VALUES = values();

        private final int mPageNumber;

        private ANTDataPageShimType(int pageNumber) {
            mPageNumber = pageNumber;
        }

        public final boolean equals(int pageNumber) {
            return pageNumber == mPageNumber;
        }

        public static ANTDataPageShimType fromPageNumber(int pageNumber) {
            for (ANTDataPageShimType type : VALUES) {
                if (type.equals(pageNumber)) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        public int getPageNumber() {
            return mPageNumber;
        }
    }

    /**
     * The payload needs at least one byte or payload[0] throws ArrayIndexOutOfBoundsException; the
     * chosen constructor then reads its own fields from the same array. An unlisted page such as
     * 0x05 is logged and yields null, so callers must handle a null page.
     */
    public static ANTDataPageShim create(byte[] payload) {
        int dataPageNum = Decode.uint8(payload[0]);
        ANTDataPageShimType type = ANTDataPageShimType.fromPageNumber(dataPageNum);
        switch (type) {
        case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
            return new ANTDataPageShimBattSpeeds(payload);
        case GEAR_SHIFTING_ADJUSTMENT:
            return new ANTDataPageShimGearShiftAdjustment(payload);
        case SUSPENSION_STATUS:
            return new ANTDataPageShimSuspensionStatus(payload);
        case SWITCH_STATUS:
            return new ANTDataPageShimSwitchStatus(payload);
        case BIKE_STATUS:
            return new ANTDataPageShimBikeStatus(payload);
        case ANT_SLAVE_STATUS:
            return new ANTDataPageShimAntSlaveStatus(payload);
        case UNKNOWN:
            L.w("create unknown pageNumber", dataPageNum);
            return null;
        // Only reached if a constant is added to the enum without a matching case here.
        default:
            Logger.assert_(type);
            return null;
        }
    }

    public abstract ANTDataPageShimType getANTDataPageShimType();

}
