/*
 * Wraps a native lap message and exposes its summary figures as nullable boxed values. Except for
 * the timestamp, each getter calls a native accessor inherited through CruxFitPeriodMesg, always
 * passing 0 first and the handle second. The raw number is then filtered through the CruxFitValid
 * helper for its FIT base type. Float getters also pass a scale, and altitude getters an offset,
 * both matching the FIT profile. Indexed getters pass their index on as a third argument.
 */
package com.ralrevio.crux.fit;

import com.garmin.fit.DateTime;

public class CruxFitLapMesg extends CruxFitPeriodMesg implements ICruxFitLapMesg {
	
	private static final String TAG = "CruxFitLapMesg";
	
	public CruxFitLapMesg(long cppObj) {
		initCppObj(cppObj);
	}

	@Override
	public Float getAvgAltitude() {
		// 5.0 and 500.0 are the FIT profile's altitude scale and offset, so a raw 2600 stands for
		// 2600 / 5 - 500 = 20 m.
		return CruxFitValid.uint16(get_avg_altitude(0, mCppObj), 5.0, 500.0);
	}

	@Override
	public Short getAvgCadence() {
		return CruxFitValid.uint8(get_avg_cadence(0, mCppObj));
	}

	@Override
	public Float getAvgGrade() {
		// Grades are signed 16-bit values with scale 100, so a raw -350 stands for -3.5 percent.
		return CruxFitValid.sint16(get_avg_grade(0, mCppObj), 100f);
	}

	@Override
	public Short getAvgHeartRate() {
		return CruxFitValid.uint8(get_avg_heart_rate(0, mCppObj));
	}

	@Override
	public Integer getAvgPower() {
		return CruxFitValid.uint16(get_avg_power(0, mCppObj));
	}

	@Override
	public Short getAvgRunningCadence() {
		// Running cadence is not read separately; it returns the same value as getAvgCadence.
		return getAvgCadence();
	}

	@Override
	public Float getAvgSaturatedHemoglobinPercent(int i) {
		// i selects an entry of the native array field. With scale 10, a raw 955 stands for 95.5
		// percent.
		return CruxFitValid.uint16(get_avg_saturated_hemoglobin_percent(0, mCppObj, i), 10.0, 0.0);
	}

	@Override
	public Float getAvgSpeed() {
		// Speed uses scale 1000 and no offset, so a raw 4250 stands for 4.25 m/s.
		return CruxFitValid.uint16(get_avg_speed(0, mCppObj), 1000.0, 0.0);
	}

	@Override
	public Byte getAvgTemperature() {
		return CruxFitValid.sint8(get_avg_temperature(0, mCppObj));
	}

	@Override
	public Float getAvgTotalHemoglobinConc(int i) {
		// Scale 100 and no offset, so a raw 1350 stands for 13.5 g/dL.
		return CruxFitValid.uint16(get_avg_total_hemoglobin_conc(0, mCppObj, i), 100.0, 0.0);
	}

	@Override
	public Integer getLeftRightBalance() {
		return CruxFitValid.uint16(get_left_right_balance(0, mCppObj));
	}

	@Override
	public Float getMaxAltitude() {
		return CruxFitValid.uint16(get_max_altitude(0, mCppObj), 5.0, 500.0);
	}

	@Override
	public Short getMaxCadence() {
		return CruxFitValid.uint8(get_max_cadence(0, mCppObj));
	}

	@Override
	public Short getMaxHeartRate() {
		return CruxFitValid.uint8(get_max_heart_rate(0, mCppObj));
	}

	@Override
	public Float getMaxNegGrade() {
		return CruxFitValid.sint16(get_max_neg_grade(0, mCppObj), 100f);
	}

	@Override
	public Float getMaxPosGrade() {
		return CruxFitValid.sint16(get_max_pos_grade(0, mCppObj), 100f);
	}

	@Override
	public Integer getMaxPower() {
		return CruxFitValid.uint16(get_max_power(0, mCppObj));
	}

	@Override
	public Short getMaxRunningCadence() {
		// Like getAvgRunningCadence, this mirrors the cycling field, here getMaxCadence.
		return getMaxCadence();
	}

	@Override
	public Float getMaxSaturatedHemoglobinPercent(int i) {
		return CruxFitValid.uint16(get_max_saturated_hemoglobin_percent(0, mCppObj, i), 10.0, 0.0);
	}

	@Override
	public Float getMaxSpeed() {
		return CruxFitValid.uint16(get_max_speed(0, mCppObj), 1000.0, 0.0);
	}

	@Override
	public Byte getMaxTemperature() {
		return CruxFitValid.sint8(get_max_temperature(0, mCppObj));
	}

	@Override
	public Float getMaxTotalHemoglobinConc(int i) {
		return CruxFitValid.uint16(get_max_total_hemoglobin_conc(0, mCppObj, i), 100.0, 0.0);
	}

	@Override
	public Float getMinAltitude() {
		return CruxFitValid.uint16(get_min_altitude(0, mCppObj), 5.0, 500.0);
	}

	@Override
	public Short getMinHeartRate() {
		return CruxFitValid.uint8(get_min_heart_rate(0, mCppObj));
	}

	@Override
	public Float getMinSaturatedHemoglobinPercent(int i) {
		return CruxFitValid.uint16(get_min_saturated_hemoglobin_percent(0, mCppObj, i), 10.0, 0.0);
	}

	@Override
	public Float getMinTotalHemoglobinConc(int i) {
		return CruxFitValid.uint16(get_min_total_hemoglobin_conc(0, mCppObj, i), 100.0, 0.0);
	}

	@Override
	public Integer getNormalizedPower() {
		return CruxFitValid.uint16(get_normalized_power(0, mCppObj));
	}

	@Override
	public Float getTimeInHrZone(int i) {
		// i picks the zone. With scale 1000, a raw 125000 becomes 125.0 seconds.
		return CruxFitValid.uint32(get_time_in_hr_zone(0, mCppObj, i), 1000f);
	}

	@Override
	public Float getTimeInPowerZone(int i) {
		return CruxFitValid.uint32(get_time_in_power_zone(0, mCppObj, i), 1000f);
	}

	@Override
	public DateTime getTimestamp() {
		// Unlike the other getters, this reads through the class's own native get_time_stamp,
		// which takes only the handle.
		return CruxFitValid.validTime(get_time_stamp(mCppObj));
	}

	@Override
	public Integer getTotalAscent() {
		return CruxFitValid.uint16(get_total_ascent(0, mCppObj));
	}

	@Override
	public Integer getTotalCalories() {
		return CruxFitValid.uint16(get_total_calories(0, mCppObj));
	}

	@Override
	public Integer getTotalDescent() {
		return CruxFitValid.uint16(get_total_descent(0, mCppObj));
	}

	@Override
	public Float getTotalDistance() {
		// Scale 100 turns a raw 1234567 into 12345.67 m.
		return CruxFitValid.uint32(get_total_distance(0, mCppObj), 100f);
	}

	@Override
	public Float getTotalElapsedTime() {
		return CruxFitValid.uint32(get_total_elapsed_time(0, mCppObj), 1000f);
	}

	@Override
	public Float getTotalTimerTime() {
		return CruxFitValid.uint32(get_total_timer_time(0, mCppObj), 1000f);
	}

	@Override
	public Long getTotalWork() {
		// Total work has no scale and comes back as a Long, since an unsigned 32-bit value can
		// exceed Integer.MAX_VALUE.
		return CruxFitValid.uint32(get_total_work(0, mCppObj));
	}

	@Override
	public String TAG() {
		return TAG;
	}
	
	//
	// JNI MEHTODS
	//
	
	private static native int get_time_stamp(long mCppObj);
	
	//
	// CRUXOBJECT
	//

	@Override
	public void onDestroyCppObj(long cppObj) {
		crux_free(this.mCppObj);
	}

}
