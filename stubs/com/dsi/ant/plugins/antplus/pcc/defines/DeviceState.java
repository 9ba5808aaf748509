// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), a host program that no registry serves: only what
// the project calls, written from its callers.
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * State of the sensor behind a plugin connection, with the int values that the app switches on.
 */
public enum DeviceState {
    DEAD(-100),
    UNRECOGNIZED(-1),
    CLOSED(1),
    SEARCHING(2),
    TRACKING(3);

    private final int intValue;

    DeviceState(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
