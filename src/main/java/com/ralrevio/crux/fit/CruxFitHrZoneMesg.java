/*
 * Wraps a native heart-rate zone message by its handle and exposes the zone's high bpm, freeing
 * the native object with crux_free on destroy.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitHrZoneMesg extends CruxObject implements ICruxFitHrZoneMesg {
	
	private static final String TAG = "CruxFitHrZoneMesg";
	
	public CruxFitHrZoneMesg(long cppObj) {
		initCppObj(cppObj);
	}

	@Override
	public Short getHighBpm() {
		return CruxFitValid.uint8(get_high_bpm(mCppObj));
	}

	@Override
	public String TAG() {
		return TAG;
	}
	
	//
	// JNI MEHTODS
	//
	
	private static native int get_high_bpm(long mCppObj);

	
	//
	// CRUXOBJECT
	//

	@Override
	public void onDestroyCppObj(long cppObj) {
		crux_free(this.mCppObj);
	}

}
