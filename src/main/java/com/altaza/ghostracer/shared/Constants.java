/*
 * Shared constants: preference keys, a notification id, the integer activity codes CYCLING and
 * RUNNING, and the labels of the data fields.
 */
package com.altaza.ghostracer.shared;

public class Constants {
    public static final String KEY_PRO = "key_pro";
    public static final String KEY_PRO_TIMESTAMP = "key_pro_time_stamp";
    public static final String LAP_END = "lap_end";
    public static final int NOTIFICATION_RUNNING = 1;

    // Activity types
    public static final int CYCLING = 0;
    public static final int RUNNING = 1;

    /**
     * 21 labels, from "Time" at index 0 to "Avg. Heart Rate" at index 20.
     */
    public static final String DATASTRINGS[] = { "Time", "Distance", "Speed", "Avg. Speed", "Altitude", "Gradient", "Heart Rate", "Cadence", "Power", "Pace", "Avg. Pace", "Start/Finish", "Next Ghost", "Finish", "Time +/-", "Distance +/-", "Speed +/-", "Clock 24hr", "Ghost Name", "Clock 12hr", "Avg. Heart Rate"};


}
