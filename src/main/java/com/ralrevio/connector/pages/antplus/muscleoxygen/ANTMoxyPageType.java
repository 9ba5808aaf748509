/*
 * Maps muscle oxygen page numbers to page types; ANTDataPageMoxy.create uses it to choose a
 * decoder and ANTMoxyEncoder to write the command page number.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

public enum ANTMoxyPageType {

    MEASUREMENT(1),
    COMMANDS(16),
    UNKNOWN(255);

    private final static ANTMoxyPageType[] VALUES = values();

    private final int mPageNumber;

    ANTMoxyPageType(int pageNumber) {
        mPageNumber = pageNumber;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    /**
     * An int overload, not an override of Object.equals.
     */
    public final boolean equals(int pageNumber) {
        return pageNumber == mPageNumber;
    }

    public static ANTMoxyPageType fromPageNumber(int pageNumber) {
        // Numbers with no match, such as 2, resolve to UNKNOWN instead of null.
        ANTMoxyPageType pageType = UNKNOWN;

        for (ANTMoxyPageType type : VALUES) {
            if (type.equals(pageNumber)) {
                pageType = type;
                break;
            }
        }

        return pageType;
    }

}
