/*
 * Three locations: opposite swaps A_SIDE and B_SIDE and maps UNKNOWN to itself, so its trailing
 * throw is reached by no constant.
 */
package com.ralrevio.connector.firmware;

public enum FirmwareLocation {

    A_SIDE,
    
    B_SIDE,
    
    UNKNOWN;
    
    public FirmwareLocation opposite() {
        switch (this) {
        case A_SIDE:
            return B_SIDE;
        case B_SIDE:
            return A_SIDE;
        case UNKNOWN:
            return UNKNOWN;
        }
        throw new AssertionError(this);
    }

}
