/*
 * Command codes that ANTMoxyEncoder writes into the second byte of a muscle oxygen command page.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

public enum ANTMoxyCommandId {

    SET_TIME(0),
    START_SESSION(1),
    STOP_SESSION(2),
    LAP(3),
    UNKNOWN(0xFFFF);

    private final static ANTMoxyCommandId[] VALUES = values();

    private final int mCode;

    ANTMoxyCommandId(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

}
