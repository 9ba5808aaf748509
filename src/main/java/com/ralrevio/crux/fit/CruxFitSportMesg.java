/*
 * Reads the sport and sub-sport codes of one record from a native object and exposes each both as
 * a raw int and as a library enum. The enum getters build on the raw-code getters. The handle
 * bound in the constructor is released through onDestroyCppObj.
 */
package com.ralrevio.crux.fit;

import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.ralrevio.crux.CruxObject;

public class CruxFitSportMesg extends CruxObject implements ICruxFitSportMesg {

    public CruxFitSportMesg(long cppObj) {
        super();
        initCppObj(cppObj);
    }

    @Override
    public Sport getSport() {
        int sport = getSportCode();
        // The invalid code 0xFF returns null before the lookup; any other code is cast to short
        // for Sport.getByValue.
        if (sport == CruxFitValid.INVALID_ENUM) {
            return null;
        }
        return Sport.getByValue((short) sport);
    }

    @Override
    public int getSportCode() {
        return get_sport(mCppObj);
    }

    @Override
    public SubSport getSubSport() {
        return SubSport.getByValue((short) getSubSportCode());
    }

    @Override
    public int getSubSportCode() {
        return get_sub_sport(mCppObj);
    }

    //
    // CruxObject
    //

    @Override
    public String TAG() {
        return "CruxFitSportMesg";
    }

    @Override
    public void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    //
    // Natives
    //

    private native static int get_sport(long cppObj);

    private native static int get_sub_sport(long cppObj);

}
