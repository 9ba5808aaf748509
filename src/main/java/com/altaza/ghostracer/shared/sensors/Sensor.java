/*
 * Reading codes passed as the sensor argument to SensorListener. They differ from the Device type
 * codes: elevation is 7 here but 8 in Device.
 */
package com.altaza.ghostracer.shared.sensors;

public class Sensor {

    public static final int UNKOWN = 0;
    public static final int HEARTRATE = 1;
    public static final int BIKE_CADENCE = 2;
    public static final int BIKE_SPEED = 3;
    public static final int POWER = 4;
    public static final int RFLKT = 5;
    public static final int TEMPERATURE = 6;
    public static final int ELEVATION = 7;
    public static final int RUNNING_CADENCE = 8;
    public static final int RUNNING_SPEED = 9;


}
