/*
 * Holds the Bolt workout data values that a native codec produces or consumes, with one
 * CruxDefnValue per CruxDefn. Decoding goes through the static decode, which creates a fresh
 * object and has the native side call onDecodeValue for each value. Each of those calls goes to
 * handleOnValue, which stores the value in a map and overwrites the workout number, repeat count
 * and remaining count. Encoding goes through the static encode, which gives the native side a
 * request and a Parent, and onGetValue asks that Parent for each value. Encoded bytes are read
 * back from the object's first CruxResponse.
 */
package com.ralrevio.crux.codecs.bolt;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JNI wrapper holding Bolt workout data values keyed by {@link CruxDefn}.
 */
public class CruxBoltWorkoutData extends CruxObject {
    private static final String TAG = CruxBoltWorkoutData.class.getSimpleName();

    /**
     * The current defn values held inside this object
     */
    private final Map<CruxDefn, CruxDefnValue> mCruxDefnValues = new HashMap<>();

    /**
     * Null when built with the no-argument constructor; onGetValue then answers every defn with no
     * value.
     */
    private final Parent mParent;

    /**
     * An optional parent interface able to provide slot values when encoding
     */
    public interface Parent {
        /**
         * @return a defn value for the workout number and defn
         */
        CruxDefnValue getCruxDefnValue(int workoutNum,
                                       CruxDefn defn);
    }

    /**
     * Ctor
     */
    public CruxBoltWorkoutData() {
        initCppObj(create_cpp_obj());
        mParent = null;
    }

    public CruxBoltWorkoutData(Parent parent) {
        initCppObj(create_cpp_obj());
        mParent = parent;
    }

    /**
     * @return the CruxDefnValue for the defn. Will never return null.
     */
    public CruxDefnValue getCruxDefnValue(CruxDefn defn) {
        CruxDefnValue value = mCruxDefnValues.get(defn);
        // Missing defns are not added to the map: a new no-value instance is built on each call,
        // and only its state shows that nothing was decoded.
        if (value == null) {
            Log.w(TAG, "getCruxDefnValue no value", defn);
            value = new CruxDefnValue(defn, CruxDefnValue.STATE_NO_VALUE);
        }
        return value;
    }

    /**
     * @return a list of defn values. NEVER null
     */
    public List<CruxDefnValue> getCruxDefnValues() {
        // A copy of the map's values, so callers can change the list without touching this object;
        // its order follows the HashMap and is undefined.
        return new ArrayList<>(mCruxDefnValues.values());
    }


    public int getDefnCount() {
        return mCruxDefnValues.size();
    }

    public int getRemainingCount() {
        return mRemainingCount;
    }

    public int getRepeatCount() {
        return mRepeatCount;
    }

    public int getWorkoutNum() {
        return mWorkoutNum;
    }

    @Override // CruxObject
    public String toString() {
        return "CruxBoltWorkoutData [" +
                "workoutNum=" + mWorkoutNum +
                " repCount=" + mRepeatCount +
                " remCount=" + mRemainingCount +
                "]";
    }

    //
    // CruxObject
    //

    @Override // CruxObject
    public String TAG() {
        return TAG;
    }

    @Override // CruxObject
    public void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    //
    // Called from JNI
    //

    private int mRepeatCount;
    /**
     * These fields are overwritten on every decode callback, so after a decode they hold the
     * counts from the last value the native side reported.
     */
    private int mRemainingCount;
    private int mWorkoutNum;

    /**
     * Called from JNI during decode
     */
    @SuppressWarnings("unused")
    public void onDecodeValue(int repeatCount, int remainingCount, int type, int newType, int workoutNum, int defnEncoded) {
        handleOnValue(repeatCount, remainingCount, type, newType, workoutNum, defnEncoded, null, null);
    }

    /**
     * Called from JNI during decode
     */
    @SuppressWarnings("unused")
    public void onDecodeValue(int repeatCount, int remainingCount, int type, int newType, int workoutNum, int defnEncoded, double value) {
        handleOnValue(repeatCount, remainingCount, type, newType, workoutNum, defnEncoded, null, value);
    }

    /**
     * Called from JNI during decode
     */
    @SuppressWarnings("unused")
    public void onDecodeValue(int repeatCount, int remainingCount, int type, int newType, int workoutNum, int defnEncoded, int state, double value) {
        handleOnValue(repeatCount, remainingCount, type, newType, workoutNum, defnEncoded, state, value);
    }

    private void handleOnValue(int repeatCount, int remainingCount, int type, int newType, int workoutNum,
                               int defnEncoded, Integer aState, Double aValue) {

        // A defn code that fails to decode still updates the counts below, but no value is stored
        // for it.
        final CruxDefn defn = CruxDefn.decode32(defnEncoded);
        Log.v(TAG(), "handleOnValue", workoutNum, defn, aState, aValue);

        mWorkoutNum = workoutNum;
        mRepeatCount = repeatCount;
        mRemainingCount = remainingCount;

        if (defn != null) {
            // With both state and value, the native state is kept and only the uptime is stamped.
            // With only a value, wall-clock and uptime times are stamped through the other
            // constructor. With neither, a no-value entry records that the defn was reported.
            if ((aValue != null) && (aState != null)) {
                CruxDefnValue defnValue = new CruxDefnValue(defn, aState, TimePeriod.upTimeMs(), aValue);
                mCruxDefnValues.put(defn, defnValue);
            } else if (aValue != null) {
                final long nowMs = TimeInstant.nowMs();
                final long upTimeMs = TimePeriod.upTimeMs();

                CruxDefnValue defnValue = new CruxDefnValue(defn, nowMs, upTimeMs, aValue);
                mCruxDefnValues.put(defn, defnValue);
            } else {
                CruxDefnValue defnValue = new CruxDefnValue(defn, CruxDefnValue.STATE_NO_VALUE);
                mCruxDefnValues.put(defn, defnValue);
            }
        }
    }

    /**
     * Called from JNI during encode
     */
    @SuppressWarnings("unused")
    private double[] onGetValue(int workoutNum, int defnEncoded) {

        final CruxDefn defn = CruxDefn.decode32(defnEncoded);

        if ((mParent != null) && (defn != null)) {
            CruxDefnValue cdv = mParent.getCruxDefnValue(workoutNum, defn);
            // The answer is three doubles in a fixed order: state, uptime in ms, and the value
            // from getValue with 0.0 passed as its default.
            return new double[]{cdv.getState(), cdv.getUpTimeMs(), cdv.getValue(0.0)};
        } else {
            // Same three-slot layout as above, with zero time and value.
            return new double[]{CruxDefnValue.STATE_NO_VALUE, 0, 0};
        }
    }

    //
    // JNI
    //

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private native boolean decode(long cppObj, byte[] data, int dataLen);

    private native void encode(long cppObj, long reqCObj, int workoutNum);

    //
    // Static
    //

    public static CruxBoltWorkoutData decode(byte[] data) {
        CruxBoltWorkoutData data_ = new CruxBoltWorkoutData();
        // Passes the new object's own native handle and the full array length. A false result
        // drops the object and returns null.
        if (!data_.decode(data_.mCppObj, data, data.length)) {
            Log.e(TAG, "decode failed");
            return null;
        }
        return data_;
    }

    public static byte[] encode(CruxBoltWorkoutDataReq req,
                                int workoutNum,
                                Parent parent) {
        // A temporary instance whose Parent supplies values through onGetValue while the native
        // encode runs.
        CruxBoltWorkoutData data = new CruxBoltWorkoutData(parent);

        long reqCppObj = req.getCObj();
        data.encode(data.mCppObj, reqCppObj, workoutNum);

        // Index 0 and key "encode" must match where the native encode leaves its output. A missing
        // response or array gives null, not an empty array.
        CruxResponse cruxResponse = data.getCruxResponse(0);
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

}
