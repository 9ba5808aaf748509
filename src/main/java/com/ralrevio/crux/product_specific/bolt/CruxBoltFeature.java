package com.ralrevio.crux.product_specific.bolt;

/**
 * Features of the Bolt computer's app that depend on its version.
 */
public abstract class CruxBoltFeature {

    /**
     * Crash detection and emergency calls (ANGI).
     */
    public static final int ANGI = 32;

    /**
     * @param versionCode the app version code, 0 if it could not be parsed
     * @return true if the computer's app supports the feature: ANGI needs a known app version, on
     * every model; other features are not known here.
     */
    public static boolean isSupported(int feature, int boltType, int versionCode) {
        switch (feature) {
            case ANGI:
                return versionCode > 0;
            default:
                return false;
        }
    }

}
