/*
 * Wraps a native activity message by its handle and exposes its total timer time, freeing the
 * native object with crux_free on destroy.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitActivityMesg extends CruxObject implements ICruxFitActivityMesg {
	
	private static final String TAG = "CruxFitActivityMesg";
	
	public CruxFitActivityMesg(long cppObj) {
		initCppObj(cppObj);
	}

	@Override
	public Float getTotalTimerTime() {
		int val = get_total_timer_time(mCppObj);
		// A value of -1 gives null. Any other value is divided by 1000, so 90500 gives 90.5f.
		return (val != -1) ? (float)val / 1000.0f : null;
	}

	@Override
	public String TAG() {
		return TAG;
	}
	
	//
	// JNI MEHTODS
	//
	
	private static native int get_total_timer_time(long mCppObj);
	
	//
	// CRUXOBJECT
	//

	@Override
	public void onDestroyCppObj(long cppObj) {
		crux_free(this.mCppObj);
	}

}
