package com.ralrevio.crux.data_types;

import com.ralrevio.common.log.LogCounter;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class representing a radar target.
 */
public class CruxBikeRadarTarget extends CruxObject {
    private static final String TAG = CruxBikeRadarTarget.class.getSimpleName();

    @Override // CruxObject
    public String TAG() {
        return TAG;
    }

    @Override // CruxObject
    public void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    //
    // CruxRadarTargetThreatLevel
    //

    public static class CruxBikeRadarTargetThreatLevel {
        /**
         * UNKNOWN is numerically the largest level, so it cannot be compared with '>' like the
         * others.
         */
        public static final int UNKNOWN = 0xFF;
        public static final int NO_THREAT = 0x00;
        public static final int VEHICLE_APPROACH = 0x01;
        public static final int VEHICLE_FAST_APPROACH = 0x02;

        @SuppressWarnings("WeakerAccess")
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBikeRadarTargetThreatLevelEnum {
        }
    }

    //
    // CruxRadarTargetThreatSide
    // Defines the side where the threat is originating from
    //

    public static class CruxBikeRadarTargetThreatSide {
        public static final int UNKNOWN = 0xFF;
        public static final int BEHIND = 0x00;
        public static final int RIGHT = 0x01;
        public static final int LEFT = 0x02;

        @SuppressWarnings("WeakerAccess")
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxRadarTargetThreatSideEnum {
        }
    }

    /**
     * Maximum range in m
     */
    public final static float MAX_RANGE_M = 196.875f;

    /**
     * Resolves the highest known threat level among the radar targets.
     *
     * @param radarTargets Array of CruxBikeRadarTarget
     * @return Highest known threat level, NO_THREAT if the array is empty, or UNKNOWN if no level is known
     */
    @CruxBikeRadarTargetThreatLevel.CruxBikeRadarTargetThreatLevelEnum
    public static int resolveThreatLevel(Array radarTargets) {

        // radarTargets must be non-null and hold only CruxBikeRadarTarget, or the cast below
        // throws.
        if (radarTargets.isEmpty()) {
            return CruxBikeRadarTargetThreatLevel.NO_THREAT;
        }

        int threatLevel = CruxBikeRadarTargetThreatLevel.UNKNOWN;

        for (Object obj : radarTargets) {
            CruxBikeRadarTarget target = (CruxBikeRadarTarget) obj;
            int level = target.getThreatLevel();
            // Any level replaces UNKNOWN. After that, only a higher known level replaces the
            // current one. Example: UNKNOWN, 0x01, 0x00, 0xFF gives 0x01. All UNKNOWN gives
            // UNKNOWN.
            if (threatLevel == CruxBikeRadarTargetThreatLevel.UNKNOWN) {
                threatLevel = level;
            } else if ((level != CruxBikeRadarTargetThreatLevel.UNKNOWN) && (level > threatLevel)) {
                threatLevel = level;
            }
        }

        return threatLevel;
    }

    /**
     * Counts created radar targets
     */
    private static LogCounter sLogCounter = new LogCounter(TAG, 50);

    /**
     * Construct from C obj
     */
    public CruxBikeRadarTarget(long cObj) {
        sLogCounter.increment();
        // Each instance owns its own native object built from the C object handle.
        initCppObj(create_cpp_obj(cObj));
    }

    /**
     * @return Threat level of target, one of the CruxBikeRadarTargetThreatLevel values
     */
    @CruxBikeRadarTargetThreatLevel.CruxBikeRadarTargetThreatLevelEnum
    public int getThreatLevel() {
        return get_threat_level(mCppObj);
    }

    /**
     * @return Side where the threat is originating from: 0: Behind - 1: Right (OverTaking) - 2: Left (OverTaking)
     */
    @CruxBikeRadarTargetThreatSide.CruxRadarTargetThreatSideEnum
    public int getSide() {
        // Returns one of the CruxBikeRadarTargetThreatSide values, with UNKNOWN as 0xFF.
        return get_side(mCppObj);
    }

    /**
     * @return Range in metres of the target.
     */
    public float getRangeM() {
        return get_range_m(mCppObj);
    }

    /**
     * @return Relative speed of the target to the bike.
     */
    public float getRelSpeedMps() {
        return get_rel_speed_mps(mCppObj);
    }

    @Override // CruxObject
    public String toString() {
        return "CruxBikeRadarTarget [" +
                "threatLevel=" + getThreatLevel() +
                " side=" + getSide() +
                " rangeM=" + getRangeM() +
                " relSpeedMps=" + getRelSpeedMps() +
                "]";
    }

    //
    // JNI
    //

    private native long create_cpp_obj(long cObj);

    private native void destroy_cpp_obj(long cppObj);

    private native int get_threat_level(long cppObj);

    private native int get_side(long cppObj);

    private native float get_range_m(long cppObj);

    private native float get_rel_speed_mps(long cppObj);

}
