/*
 * Wraps a native course message by its handle and exposes its name and sport, turning the raw
 * sport code into the FIT SDK Sport enum. The native object is freed with crux_free on destroy.
 */
package com.ralrevio.crux.fit;

import com.garmin.fit.Sport;
import com.ralrevio.crux.CruxObject;

public class CruxFitCourseMesg extends CruxObject implements ICruxFitCourseMesg {
	
	private static final String TAG = "CruxFitCourseMesg";
	
	public CruxFitCourseMesg(long cppObj) {
		initCppObj(cppObj);
	}
	
	@Override
	public String getName() {
		return get_name(mCppObj);
	}

	@Override
	public Sport getSport() {
		// The int code is narrowed to short before the lookup, so only its low 16 bits reach
		// Sport.getByValue.
		return Sport.getByValue((short) getSportCode());
	}

	public int getSportCode() {
		return get_sport_code(mCppObj);
	}

	@Override
	public String TAG() {
		return TAG;
	}
	
	//
	// JNI MEHTODS
	//
	
	private static native String get_name(long mCppObj);
	
	private static native int get_sport_code(long mCppObj);
	
	//
	// CRUXOBJECT
	//

	@Override
	public void onDestroyCppObj(long cppObj) {
		crux_free(this.mCppObj);
	}

}
