package com.ralrevio.crux.sensor;

/**
 * Where a sensor is mounted, by the code the sensor data carries. UNKNOWN when the sensor does not say.
 */
public abstract class CruxSensorLocation {

    public static final int FRONT_WHEEL = 4;
    public static final int REAR_WHEEL = 12;
    public static final int UNKNOWN = 255;

    public static String toString(int code) {
        switch (code) {
            case FRONT_WHEEL:
                return "FRONT_WHEEL";
            case REAR_WHEEL:
                return "REAR_WHEEL";
            case UNKNOWN:
                return "UNKNOWN";
            default:
                return "LOCATION_" + code;
        }
    }

}
