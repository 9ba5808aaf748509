/*
 * Gives names for logging to the four alarm codes a tyre pressure reading can carry. Any other
 * code prints as ALARM_ followed by the number, so 9 prints as ALARM_9.
 */
package com.ralrevio.crux.sensor;

/**
 * Alarm state a tyre pressure sensor reports with each reading.
 */
public abstract class CruxTyrePressureAlarmState {

    public static final int NONE = 0;
    public static final int LOW_PRESSURE = 1;
    public static final int HIGH_PRESSURE = 2;
    public static final int INVALID = 3;

    public static String toString(int code) {
        switch (code) {
            case NONE:
                return "NONE";
            case LOW_PRESSURE:
                return "LOW_PRESSURE";
            case HIGH_PRESSURE:
                return "HIGH_PRESSURE";
            case INVALID:
                return "INVALID";
            default:
                return "ALARM_" + code;
        }
    }

}
