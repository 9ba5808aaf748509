/*
 * Declares trainer tilt and geometry reporting. Each value callback carries a
 * KickrAdvancedEventType that says whether it is an event or the success or failure of a get or
 * set. Values include tilt mode, current and target tilt, tilt limits, hub height and wheel base.
 * A further callback reports device availability.
 */
package com.ralrevio.connector.capabilities;

public interface KickrAdvanced {

    public enum KickrAdvancedEventType {

        EVENT,

        SET_SUCCESS,

        SET_FAILED,

        GET_SUCCESS,

        GET_FAILED,
    }

    public enum TiltMode {

        UNLOCKED(0),

        LOCKED(1),

        UNKNOWN(255),

        ;

        public static final TiltMode[] VALUES = TiltMode.values();

        private final int code;

        TiltMode(int code) {
            this.code = code;
        }

        /**
         * Linear scan that returns null for unmatched codes. UNKNOWN has the explicit code 255, so
         * fromCode(255) gives UNKNOWN and fromCode(2) gives null.
         */
        public static TiltMode fromCode(int code) {
            for (TiltMode tiltMode : VALUES) {
                if (tiltMode.code == code) return tiltMode;
            }
            return null;
        }
    }

    public interface Listener {

        public void onTiltMode(KickrAdvancedEventType eventType, KickrAdvanced.TiltMode mode);

        public void onTilt(KickrAdvancedEventType eventType, Double degrees);

        public void onTargetTilt(KickrAdvancedEventType eventType, Double degrees);

        /**
         * Reports the lower and upper tilt bounds together in degrees.
         */
        public void onTiltLimits(KickrAdvancedEventType eventType, Double minDegrees, Double maxDegrees);

        /**
         * Hub height and wheel base are given in millimetres.
         */
        public void onHubHeight(KickrAdvancedEventType eventType, Integer mm);

        public void onWheelBase(KickrAdvancedEventType eventType, Integer mm);

        public void onDeviceAvailability(boolean isAvailable);

    }

}
