/*
 * Wraps one cloned native record message, a single timestamped sample of a FIT activity, and
 * exposes its fields as boxed values. Each getter reads a raw int from the native message and
 * passes it to a CruxFitValid helper named for the field's FIT base type, adding the FIT profile's
 * scale and offset for that field where it has one. The isActive flag comes from the parser: true
 * for message number 20 and false for 65280. Coordinates stay as signed integers here and are
 * converted to degrees by the parser.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.crux.CruxObject;

public class CruxFitRecordMesg extends CruxObject implements ICruxFitRecordMesg {
    private final static String TAG = "CruxFitRecordMesg";

    /**
     * Set once in the constructor from the message number; never read from the native message.
     */
    private boolean mIsActive;

    public CruxFitRecordMesg(long fitMesg, boolean isActive) {
        initCppObj(fitMesg);
        mIsActive = isActive;
    }

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    // region JNI
    // -------------------------------------------------------------------------------
    // JNI
    private native static int get_altitude(long cppObject);

    private native static int get_battery_soc(long cppObject);

    private native static int get_cadence(long cppObject);

    private native static int get_grade(long cppObject);

    private native static int get_distance(long cppObject);

    private native static int get_gps_accuracy(long cppObject);

    private native static int get_heart_rate(long cppObject);

    private native static int get_left_pedal_smoothness(long cppObject);

    private native static int get_right_pedal_smoothness(long cppObject);

    private native static int get_combined_pedal_smoothness(long cppObject);

    private native static int get_left_torque_effectiveness(long cppObject);

    private native static int get_right_torque_effectiveness(long cppObject);

    private native static int get_left_right_balance(long cppObject);

    private native static int get_position_lat(long cppObject);

    private native static int get_position_long(long cppObject);

    private native static int get_power(long cppObject);

    private native static int get_speed(long cppObject);

    private native static int get_stance_time(long cppObject);

    private native static int get_vertical_oscillation(long cppObject);

    private native static int get_temp(long cppObject);

    private native static long get_timestamp(long cppObject);

    private native static int get_saturated_hemoglobin_percent(long cppObject);

    private native static int get_total_hemoglobin_conc(long cppObject);

    // endregion

    @Override
    public boolean isActive() {
        return mIsActive;
    }

    @Override
    public Float getAltitude() {
        // 5.0 and 500.0 are the FIT profile's scale and offset for altitude, which lets the field
        // hold heights below sea level in an unsigned value.
        return CruxFitValid.uint16(get_altitude(mCppObj), 5.0, 500.0);
    }

    @Override
    public Float getBatterySoc() {
        // Battery state and the pedal and torque fields all use the FIT scale of 2.
        return CruxFitValid.uint8(get_battery_soc(mCppObj), 2F);
    }

    @Override
    public Short getCadence() {
        return CruxFitValid.uint8(get_cadence(mCppObj));
    }

    @Override
    public Float getDistance() {
        // Distance is the only unsigned 32-bit field here, with the FIT scale of 100.
        return CruxFitValid.uint32(get_distance(mCppObj), 100f);
    }

    @Override
    public Float getGrade() {
        // Grade is read as signed 16-bit so downhill values stay negative.
        return CruxFitValid.sint16(get_grade(mCppObj), 100f);
    }

    @Override
    public Short getGpsAccuracy() {
        return CruxFitValid.uint8(get_gps_accuracy(mCppObj));
    }

    @Override
    public Short getHeartRate() {
        return CruxFitValid.uint8(get_heart_rate(mCppObj));
    }

    @Override
    public Float getLeftPedalSmoothness() {
        return CruxFitValid.uint8(get_left_pedal_smoothness(mCppObj), 2F);
    }

    @Override
    public Float getRightPedalSmoothness() {
        return CruxFitValid.uint8(get_right_pedal_smoothness(mCppObj), 2F);
    }

    @Override
    public Float getCombinedPedalSmoothness() {
        return CruxFitValid.uint8(get_combined_pedal_smoothness(mCppObj), 2F);
    }

    @Override
    public Float getLeftTorqueEffectiveness() {
        return CruxFitValid.uint8(get_left_torque_effectiveness(mCppObj), 2F);
    }

    @Override
    public Float getRightTorqueEffectiveness() {
        return CruxFitValid.uint8(get_right_torque_effectiveness(mCppObj), 2F);
    }

    @Override
    public Short getLeftRightBalance() {
        return CruxFitValid.uint8(get_left_right_balance(mCppObj));
    }

    @Override
    public Integer getPositionLat() {
        // Position stays in raw signed 32-bit form; CruxFitParser.notifyLocation converts both
        // coordinates to degrees and needs both non-null.
        return CruxFitValid.sint32(get_position_lat(mCppObj));
    }

    @Override
    public Integer getPositionLong() {
        return CruxFitValid.sint32(get_position_long(mCppObj));
    }

    @Override
    public Integer getPower() {
        return CruxFitValid.uint16(get_power(mCppObj));
    }

    @Override
    public Float getSaturatedHemoglobinPercent() {
        // The hemoglobin, speed, stance-time and oscillation fields pass their FIT scale with an
        // explicit 0.0 offset.
        return CruxFitValid.uint16(get_saturated_hemoglobin_percent(mCppObj), 10.0, 0.0);
    }

    @Override
    public Float getTotalHemoglobinConc() {
        return CruxFitValid.uint16(get_total_hemoglobin_conc(mCppObj), 100.0, 0.0);
    }

    @Override
    public Float getSpeed() {
        return CruxFitValid.uint16(get_speed(mCppObj), 1000.0, 0.0);
    }

    @Override
    public Float getStanceTime() {
        return CruxFitValid.uint16(get_stance_time(mCppObj), 10.0, 0.0);
    }

    @Override
    public Float getVerticalOscillation() {
        return CruxFitValid.uint16(get_vertical_oscillation(mCppObj), 10.0, 0.0);

    }

    @Override
    public Byte getTemperature() {
        // Temperature is signed 8-bit, allowing values below zero.
        return CruxFitValid.sint8(get_temp(mCppObj));
    }

    @Override
    public long getTimeMs() {
        // Returns a primitive long with no validity check; TimeInstant.sec1989_to_ms1970 rebases
        // the FIT seconds timestamp to milliseconds since 1970.
        return TimeInstant.sec1989_to_ms1970(get_timestamp(mCppObj));
    }

    @Override
    public Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields() {
        // Returns null rather than an empty iterable, so callers must check before iterating.
        return null;
    }
}
