/*
 * Serves as a base for FIT messages that summarise a period of activity. Every metric getter
 * returns null, and the zone counts are fixed at five heart-rate zones and one power zone, so a
 * subclass overrides only the getters it can fill. The public static native accessors take a
 * handle and a message pointer and return plain ints, leaving any conversion to boxed values to
 * the caller. Instances hold a native pointer that onDestroyCppObj releases with crux_free.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

/**
 * Base class for message types with period data.
 */
public class CruxFitPeriodMesg extends CruxObject implements ICruxFitPeriodMesg {
    private final static String TAG = "CruxFitPeriodMesg";

    /**
     * Reported by getNumTimeInHrZone, so callers iterate heart-rate zone indices 0 to 4.
     */
    private final static int TIME_IN_HR_ZONE_COUNT = 5;
    /**
     * Reported by getNumTimeInPowerZone, so only power zone index 0 is advertised.
     */
    private final static int TIME_IN_POWER_ZONE_COUNT = 1;

    @Override
    public String TAG() {
        return TAG;
    }

    /**
     * Frees the message pointer held in mCppObj through crux_free.
     */
    @Override
    public void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    // region JNI
    // -------------------------------------------------------------------------------
    // JNI

    public native static int get_avg_altitude(long cppObject, long mesg);

    /**
     * These accessors return a primitive int, so an absent value cannot be signalled as null at
     * this level; a getter that wraps them must decide what counts as missing.
     */
    public native static int get_avg_cadence(long cppObject, long mesg);

    public native static int get_avg_grade(long cppObject, long mesg);

    public native static int get_avg_heart_rate(long cppObject, long mesg);

    public native static int get_avg_power(long cppObject, long mesg);

    public native static int get_left_right_balance(long cppObject, long mesg);

    public native static int get_max_altitude(long cppObject, long mesg);

    public native static int get_max_cadence(long cppObject, long mesg);

    public native static int get_max_heart_rate(long cppObject, long mesg);

    public native static int get_max_neg_grade(long cppObject, long mesg);

    public native static int get_max_pos_grade(long cppObject, long mesg);

    public native static int get_max_power(long cppObject, long mesg);

    public native static int get_max_speed(long cppObject, long mesg);

    public native static int get_min_altitude(long cppObject, long mesg);

    public native static int get_min_heart_rate(long cppObject, long mesg);

    public native static int get_normalized_power(long cppObject, long mesg);

    /**
     * index selects one zone; this class advertises only index 0.
     */
    public native static int get_time_in_power_zone(long cppObject, long mesg, int index);

    /**
     * index runs from 0 to getNumTimeInHrZone() - 1, which is 0 to 4 here.
     */
    public native static int get_time_in_hr_zone(long cppObject, long mesg, int index);

    public native static int get_total_ascent(long cppObject, long mesg);

    public native static int get_total_calories(long cppObject, long mesg);

    public native static int get_total_descent(long cppObject, long mesg);

    public native static int get_total_distance(long cppObject, long mesg);

    public native static int get_total_elapsed_time(long cppObject, long mesg);

    public native static int get_total_timer_time(long cppObject, long mesg);

    public native static int get_total_work(long cppObject, long mesg);

    public native static int get_avg_speed(long cppObject, long fitSession);

    public native static int get_avg_temperature(long cppObject, long fitSession);

    public native static int get_max_temperature(long cppObject, long fitSession);

    /**
     * The hemoglobin accessors each take an index that selects one element of the field.
     */
    public native static int get_avg_saturated_hemoglobin_percent(long cppObject, long fitSession,
                                                                   int index);

    public native static int get_avg_total_hemoglobin_conc(long cppObject, long fitSession,
                                                            int index);

   
    public native static int get_max_saturated_hemoglobin_percent(long cppObject, long fitSession,
                                                                   int index);

    public native static int get_max_total_hemoglobin_conc(long cppObject, long fitSession,
                                                            int index);
    

    public native static int get_min_saturated_hemoglobin_percent(long cppObject, long fitSession,
                                                                   int index);

    public native static int get_min_total_hemoglobin_conc(long cppObject, long fitSession,
                                                            int index);
    
    /**
     * The grade and hemoglobin getters are null defaults; the int argument of the hemoglobin ones
     * is ignored here.
     */
    @Override
    public Float getAvgGrade() {
		return null;
	}

    @Override
	public Float getMaxNegGrade() {
		return null;
	}

	@Override
	public Float getMaxPosGrade() {
		return null;
	}

	@Override
	public Float getAvgTotalHemoglobinConc(int unused) {
		return null;
	}

	@Override
	public Float getMaxTotalHemoglobinConc(int unused) {
		return null;
	}

	@Override
	public Float getMinTotalHemoglobinConc(int unused) {
		return null;
	}

	@Override
	public Float getAvgSaturatedHemoglobinPercent(int unused) {
		return null;
	}

	@Override
	public Float getMaxSaturatedHemoglobinPercent(int unused) {
		return null;
	}

	@Override
	public Float getMinSaturatedHemoglobinPercent(int unused) {
		return null;
	}

    // endregion

    @Override
    public Short getAvgHeartRate() {
        // Null means this base class supplies no value; every getter down to getTotalWork follows
        // the same rule until a subclass overrides it.
        return null;
    }

    @Override
    public Short getAvgRunningCadence() {
        return null;
    }

    @Override
    public Float getAvgSpeed() {
        return null;
    }

    @Override
    public Byte getAvgTemperature() {
        return null;
    }

    @Override
    public Float getMaxSpeed() {
        return null;
    }

    @Override
    public Byte getMaxTemperature() {
        return null;
    }

    @Override
    public Float getTotalElapsedTime() {
        return null;
    }

    @Override
    public Float getTotalTimerTime() {
        return null;
    }

    @Override
    public int getNumTimeInHrZone() {
        // The count is fixed and does not depend on the message, even though getTimeInHrZone
        // returns null for each index in this class.
        return TIME_IN_HR_ZONE_COUNT;
    }

    @Override
    public Float getTimeInHrZone(int index) {
        return null;
    }

    @Override
    public int getNumTimeInPowerZone() {
        // Fixed at one power zone no matter what the message holds.
        return TIME_IN_POWER_ZONE_COUNT;
    }

    @Override
    public Float getTimeInPowerZone(int index) {
        return null;
    }

    @Override
    public Integer getAvgPower() {
        return null;
    }

    @Override
    public Integer getLeftRightBalance(){
        return null;
    }

    @Override
    public Float getMaxAltitude() {
        return null;
    }

    @Override
    public Short getMaxCadence() {
        return null;
    }

    @Override
    public Short getMaxHeartRate() {
        return null;
    }

    @Override
    public Short getMaxRunningCadence() {
        return null;
    }

    @Override
    public Integer getMaxPower() {
        return null;
    }

    @Override
    public Float getMinAltitude() {
        return null;
    }

    @Override
    public Short getMinHeartRate() {
        return null;
    }

    @Override
    public Integer getNormalizedPower() {
        return null;
    }

    @Override
    public Integer getTotalAscent() {
        return null;
    }

    @Override
    public Integer getTotalCalories() {
        return null;
    }

    @Override
    public Integer getTotalDescent() {
        return null;
    }

    @Override
    public Float getTotalDistance() {
        return null;
    }

    @Override
    public Float getAvgAltitude() {
        return null;
    }

    @Override
    public Short getAvgCadence() {
        return null;
    }

    @Override
    public Long getTotalWork() {
        return null;
    }
}
