package com.ralrevio.crux.product_specific.kickr_bike;

/**
 * Kind of shifter the bike finds on each of its ports; NONE when nothing is plugged in.
 */
public abstract class CruxKickrBikeShifterVariant {

    public static final int NONE = 0;
    public static final int UNKNOWN = 255;

    public static String toString(int code) {
        switch (code) {
            case NONE:
                return "NONE";
            case UNKNOWN:
                return "UNKNOWN";
            default:
                return "SHIFTER_" + code;
        }
    }

}
