/*
 * Reads a device id, a workout id and a standard workout type from one native record. Invalid
 * numeric values are mapped to null.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitWahooIdMesg extends CruxObject implements ICruxFitWahooIdMesg {

    public CruxFitWahooIdMesg(long cppObj) {
        super();
        initCppObj(cppObj);
    }

    @Override
    public String getDeviceId() {
        return get_device_id(mCppObj);
    }

    @Override
    public Integer getWorkoutId() {
        // Treated as signed 32-bit, so only 0x7FFFFFFF maps to null and negative values pass
        // through.
        return CruxFitValid.sint32(get_workout_id(mCppObj));
    }

    @Override
    public Integer getStdWorkoutType() {
        // Only 0xFFFF maps to null; every other value is returned unchanged.
        return CruxFitValid.uint16(get_std_workout_type(mCppObj));
    }

    //
    // CruxObject
    //

    @Override
    public String TAG() {
        return "CruxFitWahooIdMesg";
    }

    @Override
    public void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }


    //
    // Natives
    //

    private native static String get_device_id(long cppObj);

    private native static int get_std_workout_type(long cppObj);

    private native static int get_workout_id(long cppObj);

}
