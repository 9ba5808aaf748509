/*
 * Wraps a native course point message by its handle and exposes its distance, name, position and
 * point type. Distance and position pass through CruxFitValid helpers and come back boxed. The
 * type is given both as a raw code and as a FIT SDK CoursePoint enum.
 */
package com.ralrevio.crux.fit;

import com.garmin.fit.CoursePoint;
import com.ralrevio.crux.CruxObject;

public class CruxFitCoursePointMesg extends CruxObject implements ICruxFitCoursePointMesg {
	
	private static final String TAG = "CruxFitCoursePointMesg";
	
	public CruxFitCoursePointMesg(long cppObj) {
		initCppObj(cppObj);
	}
	
	@Override
	public Float getDistance() {
		// 100.0f matches the FIT profile's scale for distance, where a raw 12345 stands for 123.45
		// m.
		return CruxFitValid.uint32(get_distance(mCppObj), 100.0f);
	}
	
	@Override
	public String getName() {
		return get_name(mCppObj);
	}
	
	@Override
	public Integer getPositionLat() {
		// Latitude and longitude stay as raw signed 32-bit values and are not converted to degrees
		// here.
		return CruxFitValid.sint32(get_position_lat(mCppObj));
	}

	@Override
	public Integer getPositionLong() {
		return CruxFitValid.sint32(get_position_long(mCppObj));
	}
	
	@Override
	public CoursePoint getType() {
		return CoursePoint.getByValue((short) getTypeCode());
	}

	@Override
	public int getTypeCode() {
		return get_type_code(mCppObj);
	}

	@Override
	public String TAG() {
		return TAG;
	}
	
	//
	// JNI MEHTODS
	//
	
	private static native String get_name(long mCppObj);
	
	private static native int get_distance(long mCppObj);
	
	private static native int get_position_lat(long mCppObj);
	
	private static native int get_position_long(long mCppObj);
	
	private static native int get_type_code(long mCppObj);
	
	//
	// CRUXOBJECT
	//

	@Override
	public void onDestroyCppObj(long cppObj) {
		crux_free(this.mCppObj);
	}

}
