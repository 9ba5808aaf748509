/*
 * Wraps a native request for Bolt workout data: the workout number, a time-stamp flag,
 * periodic-mode settings and a list of requested defns. Every getter and setter reads or writes
 * the native object directly, so no request state is held in Java fields. A request is built
 * either from its parameters or from received bytes through fromData, and encode serializes it.
 * The handle from getCObj is what CruxBoltWorkoutData.encode passes to the native encoder.
 */
package com.ralrevio.crux.codecs.bolt;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxDefn;

/**
 * JNI wrapper around a native request for Bolt workout data.
 */
public class CruxBoltWorkoutDataReq extends CruxObject {
    private static final String TAG = CruxBoltWorkoutDataReq.class.getSimpleName();

    @Override // CruxObject
    public String TAG() {
        return TAG;
    }

    @Override // CruxObject
    public void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    public CruxBoltWorkoutDataReq(int workoutNum,
                                  boolean includeTimeStamps,
                                  int delegateIntervalSec,
                                  int delegateIterations,
                                  int serializedHandle) {
        // All five settings go to the native constructor and none are kept on the Java side.
        initCppObj(create_cpp_obj(workoutNum,
                includeTimeStamps,
                delegateIntervalSec,
                delegateIterations,
                serializedHandle));
    }

    /**
     * Fetched from the native object on every call instead of being cached.
     */
    public long getCObj() { // Used to send request to encoder
        return get_cobj(mCppObj);
    }

    public void addDefn(CruxDefn defn) {
        // Defns cross the JNI boundary as 32-bit encoded ints. containsDefn uses the same
        // encoding, and getDefns decodes it back.
        int defnEncoded = defn.encode32();
        add_defn32(mCppObj, defnEncoded);
    }

    public void clearDefns() {
        clear_defns(mCppObj);
    }

    public boolean containsDefn(CruxDefn defn) {
        int defnEncoded = defn.encode32();
        return contains_defn32(mCppObj, defnEncoded);
    }

    public int getDefnCount() {
        return get_defn_count(mCppObj);
    }

    public Array getDefns() {

        final int defnCount = get_defn_count(mCppObj);

        Array defns = new Array();
        // Walks native indices from 0 to count minus 1. Codes that fail to decode are skipped, so
        // the returned Array can hold fewer items than getDefnCount reports.
        for (int i = 0; i < defnCount; ++i) {
            int defnEncoded = get_defn32(mCppObj, i);
            CruxDefn defn = CruxDefn.decode32(defnEncoded);
            if (defn != null) {
                defns.add(defn);
            }
        }

        return defns;
    }

    public int getPeriodicModeIntervalSec() {
        return get_periodic_mode_interval_sec(mCppObj);
    }

    public int getPeriodicModeRepeatCount() {
        return get_periodic_mode_repeat_count(mCppObj);
    }

    public void setPeriodicModeRepeatCount(int repeatCount) {
        set_periodic_mode_repeat_count(mCppObj, repeatCount);
    }

    public int getPeriodicModeRequestId() {
        return get_periodic_mode_request_id(mCppObj);
    }

    public int getWorkoutNum() {
        return get_workout_num(mCppObj);
    }

    public void setWorkoutNum(int workoutNum) {
        set_workout_num(mCppObj, workoutNum);
    }

    public boolean isIncludeTimeStamps() {
        return is_include_time_stamps(mCppObj);
    }

    public void setIncludeTimeStamps(boolean includeTimeStamps) {
        set_include_time_stamps(mCppObj, includeTimeStamps);
    }

    public byte[] encode() {
        // The native encode leaves its output as a CruxResponse on this object, and the bytes are
        // read from index 0 under the key "encode". If either piece is missing the result is null.
        encode(mCppObj);

        CruxResponse cruxResponse = getCruxResponse(0);
        if (cruxResponse == null) {
            Log.e(TAG, "encode no CruxResponse");
            return null;
        }

        CruxResponseArray cruxResponseArray = cruxResponse.getArray("encode");
        if (cruxResponseArray == null) {
            Log.e(TAG, "encode no CruxResponseArray");
            return null;
        }

        return cruxResponseArray.asByteArray();
    }

    @Override // CruxObject
    public String toString() {
        return "CruxBoltWorkoutDataReq [" +
                "workoutNum=" + getWorkoutNum() +
                " defnCount=" + getDefnCount() +
                "]";
    }

    //
    // JNI
    //

    private native long create_cpp_obj(int workoutNum,
                                       boolean includeTimeStamps,
                                       int delgateIntervalSec,
                                       int delgateIterations,
                                       int serializedHandle);

    private native long create_cpp_obj_with_c_obj(long cObj);

    private native void destroy_cpp_obj(long cppObj);

    private native long get_cobj(long cppObj);

    private native int get_defn32(long cppObj, int index);

    private native int get_defn_count(long cppObj);

    private native void add_defn(long cppObj, int type, int newType, int workoutNum, int defnEncoded);

    private native boolean contains_defn32(long cppObj, int defnEncoded);

    private native void add_defn32(long cppObj, int defnEncoded);

    private native void clear_defns(long cppObj);

    private native int get_periodic_mode_interval_sec(long cppObj);

    private native int get_periodic_mode_repeat_count(long cppObj);

    private native void set_periodic_mode_repeat_count(long cppObj, int repeatCount);

    private native int get_periodic_mode_request_id(long cppObj);

    private native boolean is_include_time_stamps(long cppObj);

    private native void set_include_time_stamps(long cppObj, boolean includeTimeStamps);

    private native int get_workout_num(long cppObj);

    private native void set_workout_num(long cppObj, int workoutNum);

    private native void encode(long cppObj);

    private static native long create_c_obj_from_bytes(byte[] data, int dataLen);

    //
    // Static
    //

    /**
     * Returns null if no native request could be created from the data
     */
    public static CruxBoltWorkoutDataReq fromData(byte[] data) {
        long cppObj = create_c_obj_from_bytes(data, data.length);
        // A zero handle means the bytes could not be turned into a native request.
        if (cppObj == 0) {
            return null;
        }
        // The private constructor wraps the handle in a new native object instead of using it as
        // mCppObj directly.
        return new CruxBoltWorkoutDataReq(cppObj);
    }

    private CruxBoltWorkoutDataReq(long cppObj) {
        // Used only by fromData. The long here is the handle from create_c_obj_from_bytes, which
        // becomes wrapped, not the value stored as mCppObj.
        initCppObj(create_cpp_obj_with_c_obj(cppObj));
    }

}
