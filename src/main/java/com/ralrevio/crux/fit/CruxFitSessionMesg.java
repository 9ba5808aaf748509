/*
 * Exposes one session record held by a native object as typed, nullable Java values for
 * ICruxFitSessionMesg. Each getter reads a raw integer through a native accessor keyed by mCppObj,
 * then passes it to a CruxFitValid helper. That helper maps the format's invalid sentinel to null
 * and otherwise applies any scale and offset. Sport and sub-sport codes are turned into library
 * enums, and the running-cadence getters reuse the plain cadence ones. The handle is bound in the
 * constructor and released through onDestroyCppObj.
 */
package com.ralrevio.crux.fit;

import com.garmin.fit.DateTime;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.ralrevio.crux.CruxObject;

public class CruxFitSessionMesg extends CruxFitPeriodMesg implements ICruxFitSessionMesg {

    /**
     * The handle passed in is stored through initCppObj and later released by crux_free in
     * onDestroyCppObj.
     */
    public CruxFitSessionMesg(long cppObj) {
        super();
        initCppObj(cppObj);
    }

    @Override
    public Float getAvgAltitude() {
        // Scale 5 and offset 500, so a raw 3000 gives 3000 / 5 - 500 = 100.0. The max and min
        // altitude getters use the same formula.
        return CruxFitValid.uint16(get_avg_altitude(mCppObj, 0), 5, 500);
    }

    @Override
    public Short getAvgCadence() {
        return CruxFitValid.uint8(get_avg_cadence(mCppObj, 0));
    }

    @Override
    public Float getAvgGrade() {
        // Divided by 100, so a raw -250 becomes -2.5. Only the raw value 0x7FFF yields null.
        return CruxFitValid.sint16(get_avg_grade(mCppObj, 0), 100);
    }

    @Override
    public Short getAvgHeartRate() {
        return CruxFitValid.uint8(get_avg_heart_rate(mCppObj, 0));
    }

    @Override
    public Integer getAvgPower() {
        return CruxFitValid.uint16(get_avg_power(mCppObj, 0));
    }

    @Override
    public Short getAvgRunningCadence() {
        // Reads the same stored value as getAvgCadence, so both report identical results;
        // getMaxRunningCadence likewise mirrors getMaxCadence.
        return getAvgCadence();
    }

    @Override
    public Float getAvgSaturatedHemoglobinPercent(int type) {
        // Divided by 10 with no offset, so a raw 654 gives 65.4. The type argument is passed
        // straight through to the native accessor.
        return CruxFitValid.uint16(get_avg_saturated_hemoglobin_percent(mCppObj, 0, type), 10, 0);
    }

    @Override
    public Float getAvgSpeed() {
        // Divided by 1000, so a raw 5500 gives 5.5; the same scale applies to getMaxSpeed.
        return CruxFitValid.uint16(get_avg_speed(mCppObj, 0), 1000, 0);
    }

    @Override
    public Byte getAvgTemperature() {
        return CruxFitValid.sint8(get_avg_temperature(mCppObj, 0));
    }

    @Override
    public Float getAvgTotalHemoglobinConc(int type) {
        // Divided by 100 with no offset, so a raw 1234 gives 12.34.
        return CruxFitValid.uint16(get_avg_total_hemoglobin_conc(mCppObj, 0, type), 100, 0);
    }

    @Override
    public Float getIntensityFactor() {
        // Divided by 1000, so a raw 850 gives 0.85.
        return CruxFitValid.uint16(get_intensity_factor(mCppObj), 1000, 0);
    }

    @Override
    public Integer getLeftRightBalance() {
        return CruxFitValid.uint16(get_left_right_balance(mCppObj, 0));
    }

    @Override
    public Float getLevBatteryConsumption() {
        final int lev_battery_consumption = get_lev_battery_consumption(mCppObj);
        // Divided by 2 after the invalid check: a raw 7 gives 3.5, while 0xFF gives null.
        return CruxFitValid.uint8(lev_battery_consumption, 2f);
    }

    @Override
    public Float getMaxAltitude() {
        return CruxFitValid.uint16(get_max_altitude(mCppObj, 0), 5, 500);
    }

    @Override
    public Short getMaxCadence() {
        return CruxFitValid.uint8(get_max_cadence(mCppObj, 0));
    }

    @Override
    public Short getMaxHeartRate() {
        return CruxFitValid.uint8(get_max_heart_rate(mCppObj, 0));
    }

    @Override
    public Float getMaxNegGrade() {
        return CruxFitValid.sint16(get_max_neg_grade(mCppObj, 0), 100);
    }

    @Override
    public Float getMaxPosGrade() {
        return CruxFitValid.sint16(get_max_pos_grade(mCppObj, 0), 100);
    }

    @Override
    public Integer getMaxPower() {
        return CruxFitValid.uint16(get_max_power(mCppObj, 0));
    }

    @Override
    public Short getMaxRunningCadence() {
        return getMaxCadence();
    }

    @Override
    public Float getMaxSaturatedHemoglobinPercent(int type) {
        return CruxFitValid.uint16(get_max_saturated_hemoglobin_percent(mCppObj, 0, type), 10, 0);
    }

    @Override
    public Float getMaxSpeed() {
        return CruxFitValid.uint16(get_max_speed(mCppObj, 0), 1000, 0);
    }

    @Override
    public Byte getMaxTemperature() {
        return CruxFitValid.sint8(get_max_temperature(mCppObj, 0));
    }

    @Override
    public Float getMaxTotalHemoglobinConc(int type) {
        return CruxFitValid.uint16(get_max_total_hemoglobin_conc(mCppObj, 0, type), 100, 0);
    }

    @Override
    public Float getMinAltitude() {
        return CruxFitValid.uint16(get_min_altitude(mCppObj, 0), 5, 500);
    }

    @Override
    public Short getMinHeartRate() {
        return CruxFitValid.uint8(get_min_heart_rate(mCppObj, 0));
    }

    @Override
    public Float getMinSaturatedHemoglobinPercent(int type) {
        return CruxFitValid.uint16(get_min_saturated_hemoglobin_percent(mCppObj, 0, type), 10, 0);
    }

    @Override
    public Float getMinTotalHemoglobinConc(int type) {
        return CruxFitValid.uint16(get_min_total_hemoglobin_conc(mCppObj, 0, type), 100, 0);
    }

    @Override
    public Integer getNormalizedPower() {
        return CruxFitValid.uint16(get_normalized_power(mCppObj, 0));
    }

    @Override
    public Integer getNumLaps() {
        return CruxFitValid.uint16(get_num_laps(mCppObj));
    }

    @Override
    public Sport getSport() {
        int sport = getSportCode();
        // The invalid enum code 0xFF short-circuits to null before the enum lookup; any other code
        // is cast to short for Sport.getByValue.
        if (sport == CruxFitValid.INVALID_ENUM) {
            return null;
        }
        return Sport.getByValue((short) sport);
    }

    /**
     * Returns the raw code with no check, so callers of this method see 0xFF where getSport would
     * return null.
     */
    @Override
    public int getSportCode() {
        return get_sport(mCppObj);
    }

    @Override
    public SubSport getSubSport() {
        int subSport = getSubSportCode();
        if (subSport == CruxFitValid.INVALID_ENUM) {
            return null;
        }
        return SubSport.getByValue((short) subSport);
    }

    @Override
    public int getSubSportCode() {
        return get_sub_sport(mCppObj);
    }

    @Override
    public Integer getThresholdPower() {
        return CruxFitValid.uint16(get_threshold_power(mCppObj));
    }

    @Override
    public Float getTimeInHrZone(int i) {
        // Stored in thousandths, so a raw 65000 gives 65.0. The unsigned mask inside uint32 keeps
        // large counts positive, and only -1 maps to null.
        return CruxFitValid.uint32(get_time_in_hr_zone(mCppObj, 0, i), 1000f);
    }

    @Override
    public Float getTimeInPowerZone(int i) {
        return CruxFitValid.uint32(get_time_in_power_zone(mCppObj, 0, i), 1000f);
    }

    @Override
    public DateTime getTimestamp() {
        long time_stamp = get_time_stamp(mCppObj);
        return new DateTime(time_stamp);
    }

    @Override
    public Integer getTotalAscent() {
        return CruxFitValid.uint16(get_total_ascent(mCppObj, 0));
    }

    @Override
    public Integer getTotalCalories() {
        return CruxFitValid.uint16(get_total_calories(mCppObj, 0));
    }

    @Override
    public Integer getTotalDescent() {
        return CruxFitValid.uint16(get_total_descent(mCppObj, 0));
    }

    @Override
    public Float getTotalDistance() {
        // Divided by 100, so a raw 123456 gives 1234.56.
        return CruxFitValid.uint32(get_total_distance(mCppObj, 0), 100f);
    }

    @Override
    public Float getTotalElapsedTime() {
        return CruxFitValid.uint32(get_total_elapsed_time(mCppObj, 0), 1000f);
    }

    @Override
    public Float getTotalTimerTime() {
        return CruxFitValid.uint32(get_total_timer_time(mCppObj, 0), 1000f);
    }

    @Override
    public Long getTotalWork() {
        // Returned as an unsigned Long, so a raw int of -2 becomes 4294967294; only -1
        // (0xFFFFFFFF) maps to null.
        return CruxFitValid.uint32(get_total_work(mCppObj, 0));
    }

    @Override
    public Float getTrainingStressScore() {
        final int training_stress_score = get_training_stress_score(mCppObj);
        // Divided by 10, so a raw 855 gives 85.5.
        return CruxFitValid.uint16(training_stress_score, 10, 0);
    }

    //
    // ICruxFitSessionMesg
    //

    @Override
    public Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields() {
        return null;
    }

    //
    // CruxObject
    //

    @Override
    public String TAG() {
        return "CruxFitSessionMesg";
    }

    @Override
    public void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    //
    // Natives
    //

    private native static int get_intensity_factor(long cppObj);

    /**
     * These accessors take only the handle, unlike the field reads above that also pass a second
     * argument.
     */
    private native static int get_lev_battery_consumption(long cppObj);

    private native static int get_num_laps(long cppObj);

    private native static int get_sport(long cppObj);

    private native static int get_sub_sport(long cppObj);

    private native static long get_time_stamp(long cppObj);

    private native static int get_threshold_power(long cppObj);

    private native static int get_training_stress_score(long cppObj);

}
