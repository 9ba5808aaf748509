package com.ralrevio.connector.pages;

/**
 * Base of the decoded ANT data pages. The first byte of every page is its page number, and the
 * number tells the kind of page (ANTDataPageType).
 */
public abstract class ANTDataPage {

    /**
     * Kinds of ANT data pages by page number: device specific pages (0x00-0x3F and 0x80-0xEF),
     * common pages (0x40-0x5F), reserved pages (0x60-0x7F) and manufacturer specific pages
     * (0xF0-0xFF). INVALID is a number that is no page number.
     */
    public static abstract class ANTDataPageType {

        public static final int DEVICE_SPECIFIC = 0;
        public static final int COMMON = 1;
        public static final int RESERVED = 2;
        public static final int MANUFACTURER_SPECIFIC = 3;
        public static final int INVALID = 4;

        public static int fromPageNumber(int pageNumber) {
            if (pageNumber < 0 || pageNumber > 0xFF) {
                return INVALID;
            } else if (pageNumber >= 0xF0) {
                return MANUFACTURER_SPECIFIC;
            } else if (pageNumber >= 0x80) {
                return DEVICE_SPECIFIC;
            } else if (pageNumber >= 0x60) {
                return RESERVED;
            } else if (pageNumber >= 0x40) {
                return COMMON;
            } else {
                return DEVICE_SPECIFIC;
            }
        }

        public static String toString(int pageType) {
            switch (pageType) {
                case DEVICE_SPECIFIC:
                    return "DEVICE_SPECIFIC";
                case COMMON:
                    return "COMMON";
                case RESERVED:
                    return "RESERVED";
                case MANUFACTURER_SPECIFIC:
                    return "MANUFACTURER_SPECIFIC";
                case INVALID:
                    return "INVALID";
                default:
                    return "UNKNOWN_" + pageType;
            }
        }
    }

}
