/*
 * Wraps one cloned native power-zone message whose pointer ownership passes in through the
 * constructor and is released with crux_free on destroy; getHighValue filters the raw native int
 * through CruxFitValid.uint16.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitPowerZoneMesg extends CruxObject implements ICruxFitPowerZoneMesg {
    private final static String TAG = "CruxFitPowerZoneMesg";

    public CruxFitPowerZoneMesg(long fitMesg) {
        initCppObj(fitMesg);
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
    private native static int get_high_value(long cppObject);
    // endregion

    @Override
    public Integer getHighValue() {
        return CruxFitValid.uint16(get_high_value(mCppObj));
    }


}
