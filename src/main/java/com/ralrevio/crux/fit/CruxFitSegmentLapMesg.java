/*
 * Wraps one cloned native segment-lap message, exposing its start time, name, identifier and total
 * timer time; the constructor takes ownership of the pointer and onDestroyCppObj frees it with
 * crux_free.
 */
package com.ralrevio.crux.fit;

import com.garmin.fit.DateTime;
import com.ralrevio.crux.CruxObject;

public class CruxFitSegmentLapMesg extends CruxObject implements ICruxFitSegmentLapMesg {
    private final static String TAG = "CruxFitSegmentLapMesg";

    public CruxFitSegmentLapMesg(long fitMesg) {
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

    private native static int get_start_time(long cppObject);

    private native static String get_name(long cppObject);

    private native static String get_uuid(long cppObject);

    private native static int get_total_timer(long cppObject);

    // endregion


    @Override
    public DateTime getStartTime() {
        // A null from the uint32 helper yields null; otherwise the value is wrapped as a FIT
        // DateTime rather than turned into 1970 milliseconds as record timestamps are.
        final Long start = CruxFitValid.uint32(get_start_time(mCppObj));
        return start == null ? null : new DateTime(start.longValue());
    }

    @Override
    public String getName() {
        return get_name(mCppObj);
    }

    @Override
    public Float getTotalTimerTime() {
        // 1000 is the FIT scale for this field.
        return CruxFitValid.uint32(get_total_timer(mCppObj), 1000F);
    }

    @Override
    public String getUuid() {
        return get_uuid(mCppObj);
    }
}
