/*
 * Reads the sport code, capability bits and name of one workout record from a native object. The
 * handle bound in the constructor is released through onDestroyCppObj.
 */
package com.ralrevio.crux.fit;

import com.garmin.fit.Sport;
import com.ralrevio.crux.CruxObject;

public class CruxFitWorkoutMesg extends CruxObject implements ICruxFitWorkoutMesg {

    public CruxFitWorkoutMesg(long cppObj) {
        super();
        initCppObj(cppObj);
    }

    @Override
    public Sport getSport() {
        // The raw code is cast to short and passed to Sport.getByValue.
        return Sport.getByValue((short) getSportCode());
    }

    @Override
    public int getSportCode() {
        return get_sport(mCppObj);
    }

    @Override
    public Long getCapabilities() {
        // Capabilities use the zero-invalid unsigned variant, so a raw 0 gives null and a raw -1
        // gives 4294967295 with all bits set.
        return CruxFitValid.uint32z(get_capabilities(mCppObj));
    }

    @Override
    public String getWktName() {
        return get_workout_name(mCppObj);
    }

    //
    // CruxObject
    //

    @Override
    public String TAG() {
        return "CruxFitWorkoutMesg";
    }

    @Override
    public void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    //
    // Natives
    //

    private native static int get_capabilities(long cppObj);

    private native static int get_sport(long cppObj);

    private native static String get_workout_name(long cppObj);

}
