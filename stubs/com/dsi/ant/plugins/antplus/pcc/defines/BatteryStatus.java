// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), a host program that no registry serves: only what
// the project calls, written from its callers.
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * Battery status of a sensor, with the codes of the ANT+ common battery status page (bits 4-6 of byte 7).
 */
public enum BatteryStatus {
    NEW(1),
    GOOD(2),
    OK(3),
    LOW(4),
    CRITICAL(5),
    UNRECOGNIZED(-1);

    private final int intValue;

    BatteryStatus(int intValue) {
        this.intValue = intValue;
    }

    /**
     * A code that names no status gives UNRECOGNIZED.
     */
    public static BatteryStatus getValueFromInt(int intValue) {
        for (BatteryStatus status : values()) {
            if (status.intValue == intValue) {
                return status;
            }
        }
        return UNRECOGNIZED;
    }
}
