/*
 * Reads one speed-zone record from a native object and returns its message index, high value and
 * name. Invalid numeric values become null through CruxFitValid.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

class CruxFitSpeedZoneMesg extends CruxObject implements ICruxFitSpeedZoneMesg {

    public CruxFitSpeedZoneMesg(long cppObj) {
        super();
        initCppObj(cppObj);
    }

    @Override
    public Integer getMessageIndex() {
        return CruxFitValid.uint16(get_message_index(mCppObj));
    }

    @Override
    public Float getHighValue() {
        // Divided by 1000 with no offset, so a raw 12500 gives 12.5; a raw 0xFFFF gives null.
        return CruxFitValid.uint16(get_high_value(mCppObj), 1000, 0);
    }

    @Override
    public String getName() {
        return get_name(mCppObj);
    }

    //
    // CruxObject
    //

    @Override
    public String TAG() {
        return "CruxFitSpeedZoneMesg";
    }

    @Override
    public void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    //
    // Natives
    //

    private native static int get_high_value(long cppObj);

    private native static int get_message_index(long cppObj);

    private native static String get_name(long cppObj);

}
