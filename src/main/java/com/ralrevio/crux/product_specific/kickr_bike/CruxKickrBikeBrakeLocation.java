package com.ralrevio.crux.product_specific.kickr_bike;

/**
 * Which lever works the front brake on the bike, as its configuration reports it; UNKNOWN when the configuration carries none.
 */
public abstract class CruxKickrBikeBrakeLocation {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int UNKNOWN = 255;

    public static String toString(int code) {
        switch (code) {
            case LEFT:
                return "LEFT";
            case RIGHT:
                return "RIGHT";
            case UNKNOWN:
                return "UNKNOWN";
            default:
                return "BRAKE_LOCATION_" + code;
        }
    }

}
