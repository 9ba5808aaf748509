/*
 * Maps a bike power component code to a pedal side.
 */
package com.ralrevio.connector.pages.antplus.bikepower;

public enum ANTPlusBikePowerComponentType {

    RIGHT_PEDAL(0x00),
    LEFT_PEDAL(0x01),
    UNKNOWN(-1);

    private static final ANTPlusBikePowerComponentType[] VALUES = values();

    private final int mCode;

    ANTPlusBikePowerComponentType(int code) {
        mCode = code;
    }

    /**
     * Scans all constants for a matching code; only -1 yields UNKNOWN, and any other unmatched
     * code returns null, so callers must check for null.
     */
    public static ANTPlusBikePowerComponentType fromCode(int code) {
        for (ANTPlusBikePowerComponentType value : VALUES) {
            if (value.mCode == code) {
                return value;
            }
        }
        return null;
    }
}
