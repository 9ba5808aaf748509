/*
 * Declares trainer mode control and simulation settings. BikeTrainerMode maps integer codes to
 * modes through a SparseArray built and checked for duplicates at class load. Listener callbacks
 * report whether getting or setting the mode, wheel circumference and simulation grade, rolling
 * resistance, wind speed and wind resistance succeeded.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public interface Kickr {

    public enum BikeTrainerMode {

        ERG(2),

        FTP(5),

        NONE(0),

        RESISTANCE(4),

        SIM(3),

        STANDARD(1),

        ;

        public static final BikeTrainerMode[] VALUES = BikeTrainerMode.values();

        private static SparseArray<BikeTrainerMode> CODE_LOOKUP = new SparseArray<BikeTrainerMode>();

        static {
            for (BikeTrainerMode kickrMode : BikeTrainerMode.VALUES) {
                // A repeated code fails class initialisation with this error rather than replacing
                // an entry.
                if (CODE_LOOKUP.indexOfKey(kickrMode.code) >= 0) throw new AssertionError("Non unique code " + kickrMode.code);
                CODE_LOOKUP.put(kickrMode.code, kickrMode);
            }
        }

        private final int code;

        private BikeTrainerMode(int code) {
            this.code = code;
        }

        /**
         * Returns null for codes with no mode, so fromCode(3) gives SIM and fromCode(9) gives
         * null.
         */
        public static BikeTrainerMode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

    }

    public interface Listener {

        public void onGetBikeTrainerModeResponse(boolean isSuccess, BikeTrainerMode mode);

        public void onSetWheelCircumferenceResponse(boolean isSuccess);

        public void onSetBikeTrainerModeResponse(boolean isSuccess, BikeTrainerMode mode);

        public void onSetSimModeGradeResponse(boolean isSuccess);

        public void onSetSimModeRollingResistanceResponse(boolean isSuccess);

        public void onSetSimModeWindSpeedResponse(boolean isSuccess);

        public void onSetSimModeWindResistanceResponse(boolean isSuccess);

    }

}
