/*
 * Identifies ANT+ electronic shifting data pages by page number and gives each decoded page a type
 * fixed at construction. The subclass constructor passes its type to this base class, and the
 * factory looks the type up from the first payload byte.
 */
package com.ralrevio.connector.pages.antplus.shifting;

import com.ralrevio.connector.pages.ANTDataPage;

/**
 * Base class for all ANT+ Electronic Shifting data pages.
 */
@SuppressWarnings("unused")
public abstract class ANTDataPageShifting extends ANTDataPage {

    public enum ANTDataPageShiftingType {

        SHIFT_SYSTEM_STATUS(1),

        UNKNOWN(255);

        private static final ANTDataPageShiftingType[] VALUES = values();

        private final int mPageNumber;

        private ANTDataPageShiftingType(int pageNumber) {
            mPageNumber = pageNumber;
        }

        public final boolean equals(int pageNumber) {
            return pageNumber == mPageNumber;
        }

        /**
         * Scans the cached values in order; any number without its own constant, such as 7, yields
         * UNKNOWN, as does 255 itself.
         */
        public static ANTDataPageShiftingType fromPageNumber(int pageNumber) {
            for (ANTDataPageShiftingType type : VALUES) {
                if (type.equals(pageNumber)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public final ANTDataPageShiftingType mPageType;

    public ANTDataPageShifting(ANTDataPageShiftingType pageType) {
        mPageType = pageType;
    }

    public abstract ANTDataPageShiftingType getPageType();

}
