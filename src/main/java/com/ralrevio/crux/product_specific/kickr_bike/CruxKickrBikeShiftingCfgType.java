package com.ralrevio.crux.product_specific.kickr_bike;

/**
 * Shifting configuration of the bike, as its configuration reports it; UNKNOWN when the configuration carries none.
 */
public abstract class CruxKickrBikeShiftingCfgType {

    public static final int UNKNOWN = 255;

    public static String toString(int code) {
        switch (code) {
            case UNKNOWN:
                return "UNKNOWN";
            default:
                return "SHIFTING_CFG_" + code;
        }
    }

}
