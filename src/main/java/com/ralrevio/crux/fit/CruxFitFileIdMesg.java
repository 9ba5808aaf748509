/*
 * Holds a native file id message by its handle, reporting only its tag and freeing the native
 * object with crux_free on destroy.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitFileIdMesg extends CruxObject implements ICruxFitFileIdMesg {
	
	private static final String TAG = "CruxFitFileIdMesg";
	
	public CruxFitFileIdMesg(long cppObj) {
		initCppObj(cppObj);
	}

	@Override
	public String TAG() {
		return TAG;
	}

	//
	// CRUXOBJECT
	//

	@Override
	public void onDestroyCppObj(long cppObj) {
		crux_free(this.mCppObj);
	}

}
