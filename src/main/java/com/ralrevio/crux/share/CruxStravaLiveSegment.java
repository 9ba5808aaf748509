/*
 * Drives a native decoder over a segment file and turns the values it reports back into Java
 * callbacks for points, per-point efforts and efforts. Each loop method stores the callbacks it is
 * given in fields, checks that the file exists, and passes its absolute path with mCppObj to a
 * native decode call. Decoded values come back one key at a time through the putCruxResponse
 * methods, which all route to processValue. Field keys fill pending point or effort fields, and a
 * return key checks the required ones, fires the matching callback and resets them. The pending
 * fields and callbacks are per-instance state shared by every decode on that instance.
 */
package com.ralrevio.crux.share;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.LogCounter;
import com.ralrevio.crux.CruxObject;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class CruxStravaLiveSegment extends CruxObject {
    private static final String TAG = "CruxStravaLiveSegment";

    /**
     * Tracks live instances: incremented in the constructor and decremented in finalize.
     */
    private static LogCounter sAllocCounter = new LogCounter(TAG, 1);

    /**
     * Pending point fields, filled by processValue and set back to null by resetPointValues after
     * each POINT_RETURN; null means the value has not been received for the current point.
     */
    Integer mIndex = null;
    Double mLat = null;
    Double mLon = null;
    Double mElevM = null;
    /**
     * Pending effort fields shared by point-effort and effort records; resetEffortValues sets the
     * numbers back to null and the name to an empty string, so an effort sent without a name is
     * reported with "".
     */
    Integer mEffortType = null;
    Integer mEffortIndex = null;
    Integer mEffortTimeS = null;
    String mEffortName = "";

    /**
     * Targets for decoded records; when a record's return key arrives and its callback is null,
     * the record is logged and its pending values are reset.
     */
    CruxStravaLiveSegmentLoopPointsCallback mPointsCallback;
    CruxStravaLiveSegmentLoopPointEffortsCallback mPointEffortsCallback;
    CruxStravaLiveSegmentLoopEffortsCallback mEffortsCallback;

    public interface CruxStravaLiveSegmentLoopPointsCallback {
        void onPoint(Integer index, Double lat, Double lon, Double elevM);
    }

    public interface CruxStravaLiveSegmentLoopPointEffortsCallback {
        void onPointEffort(Integer pointIndex, int effortType, Integer effortTimeS);
    }

    public interface CruxStravaLiveSegmentLoopEffortsCallback {
        void onEffort(String effortName, int effortType, Integer effortTimeS);
    }

    /**
     * Creates the native object and hands its handle to initCppObj; the loop methods then pass
     * mCppObj to the native decoders.
     */
    public CruxStravaLiveSegment() {
        initCppObj(create_cpp_obj());
        sAllocCounter.increment();
    }

    // Streams decoded points/efforts file and calls delegate functions onPoint, onPointEffort and/or onEffort
    // return value indicates success or failure of function
    public boolean loop(File file, CruxStravaLiveSegmentLoopEffortsCallback effortsCallback, CruxStravaLiveSegmentLoopPointEffortsCallback pointEffortsCallback, CruxStravaLiveSegmentLoopPointsCallback pointsCallback) {
        // All three callbacks are replaced, null included, before decoding, so records from this
        // file reach only the delegates given here.
        mPointsCallback = pointsCallback;
        mPointEffortsCallback = pointEffortsCallback;
        mEffortsCallback = effortsCallback;

        // A missing file returns false without any native call, but the callbacks set above stay
        // in place.
        if (!file.exists()) {
            Log.e(TAG, "file is empty");
            return false;
        }

        final String filePath = file.getAbsolutePath();
        if ((filePath == null) || filePath.isEmpty()) {
            Log.e(TAG, "file path is null or empty");
            return false;
        }

        return decode(mCppObj, filePath);
    }

    //  Streams decoded efforts file and calls delegate functions onEffort or nullifies any existing delegates for onPoint onPointEffort, etc
    // return value indicates success or failure only for the efforts decoding part, in case there is an onEffort callback
    public boolean loopEfforts(File file, CruxStravaLiveSegmentLoopEffortsCallback effortsCallback) {
        mEffortsCallback = effortsCallback;

        // Clearing the other two callbacks makes any point or point-effort records in the file be
        // logged and reset, instead of reaching delegates left from an earlier loop.
        mPointEffortsCallback = null;
        mPointsCallback = null;

        if (!file.exists()) {
            Log.e(TAG, "file is empty");
            return false;
        }

        final String filePath = file.getAbsolutePath();
        if ((filePath == null) || filePath.isEmpty()) {
            Log.e(TAG, "file path is null or empty");
            return false;
        }

        return decodeEfforts(mCppObj, filePath);
    }

    //  Streams decoded point efforts file and calls delegate functions onPointEffort or nullifies any existing delegates for onPoint onEffort, etc
    // return value indicates success or failure only for the point efforts decoding part, in case there is an onPointEffort callback
    public boolean loopPointEfforts(File file, CruxStravaLiveSegmentLoopPointEffortsCallback pointEffortsCallback) {
        // Both other callbacks are cleared for the same reason as in loopEfforts, leaving only
        // onPointEffort able to fire.
        mEffortsCallback = null;

        mPointEffortsCallback = pointEffortsCallback;

        mPointsCallback = null;

        if (!file.exists()) {
            Log.e(TAG, "file is empty");
            return false;
        }

        final String filePath = file.getAbsolutePath();
        if ((filePath == null) || filePath.isEmpty()) {
            Log.e(TAG, "file path is null or empty");
            return false;
        }

        return decodePointEfforts(mCppObj, filePath);
    }

    //  Streams decoded points file and calls delegate onPoint; other delegates are left as they are
    // return value indicates success or failure only for the points decoding part, in case there is an onPoint callback
    public boolean loopPoints(File file, CruxStravaLiveSegmentLoopPointsCallback pointsCallback) {
        mPointsCallback = pointsCallback;

        if (!file.exists()) {
            Log.e(TAG, "file is empty");
            return false;
        }

        final String filePath = file.getAbsolutePath();
        if ((filePath == null) || filePath.isEmpty()) {
            Log.e(TAG, "file path is null or empty");
            return false;
        }

        return decodePoints(mCppObj, filePath);
    }


    //--------------------------------------------------------------
    // CppObj handling
    //--------------------------------------------------------------

    private native long create_cpp_obj();

    /**
     * Releases the given native handle through destroy_cpp_obj.
     */
    @Override
    public void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    private native void destroy_cpp_obj(long cppObj);

    /**
     * Runs the base finalize before lowering the live-instance count.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        sAllocCounter.decrement();
    }

    //--------------------------------------------------------------
    // CruxResponse handling
    //--------------------------------------------------------------

    @Override
    public int putCruxResponseDouble(int key, String topic, double value) {
        // Values are autoboxed into Object for processValue, whose casts rely on each key arriving
        // through the method of matching type, e.g. POINT_LAT through the double method and
        // POINT_INDEX through the integer one; the topic is ignored and the key is returned
        // unchanged.
        processValue(key, value);
        return key;
    }

    @Override
    public int putCruxResponseString(int key, String topic, String value) {
        processValue(key, value);
        return key;
    }

    @Override
    public int putCruxResponseInteger(int key, String topic, int value) {
        processValue(key, value);
        return key;
    }

    @Override
    public int putCruxResponseVoid(int key, String topic) {
        // Return keys carry no value, so processValue gets null; a field key arriving here leaves
        // its pending field unchanged because null values are skipped.
        processValue(key, null);
        return key;
    }

    /**
     * Accumulates one record at a time: keys 1 to 8 store into pending fields, and keys 9 to 11
     * close a point, point-effort or effort record. A key outside 1 to 11 matches no case and
     * changes nothing.
     */
    public void processValue(int responseType, Object value) {
        switch (responseType) {
            case CruxStravaLiveSegmentResponseType.POINT_LAT:
                if (value != null)
                    mLat = (Double) value;
                break;
            case CruxStravaLiveSegmentResponseType.POINT_LON:
                if (value != null)
                    mLon = (Double) value;
                break;
            case CruxStravaLiveSegmentResponseType.POINT_ELEV:
                if (value != null)
                    mElevM = (Double) value;
                break;
            case CruxStravaLiveSegmentResponseType.POINT_INDEX:
                if (value != null)
                    mIndex = (Integer) value;
                break;
            case CruxStravaLiveSegmentResponseType.EFFORT_TYPE:
                if (value != null)
                    mEffortType = (Integer) value;
                break;
            case CruxStravaLiveSegmentResponseType.EFFORT_TIME:
                if (value != null)
                    mEffortTimeS = (Integer) value;
                break;
            case CruxStravaLiveSegmentResponseType.EFFORT_INDEX:
                if (value != null)
                    mEffortIndex = (Integer) value;
                break;
            case CruxStravaLiveSegmentResponseType.EFFORT_NAME:
                if (value != null)
                    mEffortName = (String) value;
                break;

            case CruxStravaLiveSegmentResponseType.POINT_RETURN:
                // If a delegate callback exists for Point data, we ensure all the required data is present and notify
                if (mPointsCallback != null) {
                    // Index, latitude and longitude are required, while elevation may stay null.
                    // Example: POINT_INDEX 4, POINT_LAT 1.5, POINT_LON 2.5, then POINT_RETURN,
                    // gives onPoint(4, 1.5, 2.5, null); without POINT_LAT the point is logged and
                    // dropped.
                    if (mIndex == null || mLat == null || mLon == null) {
                        Log.e(TAG, "processValue", responseType, " a needed point value is null" + mIndex + mLat + mLon);
                        resetPointValues();
                        return;
                    }
                    mPointsCallback.onPoint(mIndex, mLat, mLon, mElevM);
                } else {
                    Log.e(TAG, "processValue mPointsCallback is null");
                }
                // Resetting even when no callback is set keeps this point's values from being
                // reported with the next one.
                resetPointValues();
                break;

            case CruxStravaLiveSegmentResponseType.POINT_EFFORT_RETURN:
                // If callback exists for PointEffort data, ensure all the required data is present and notify
                if (mPointEffortsCallback != null) {
                    // Index, type and time are required here; any name received is not passed on
                    // and is cleared by the reset.
                    if (mEffortIndex == null || mEffortType == null || mEffortTimeS == null) {
                        Log.e(TAG, "processValue", responseType, " a needed point effort value is null" + mEffortIndex + mEffortType + mEffortTimeS);
                        resetEffortValues();
                        return;
                    }
                    mPointEffortsCallback.onPointEffort(mEffortIndex, mEffortType, mEffortTimeS);
                } else {
                    Log.e(TAG, "processValue mPointEffortsCallback is null");
                }
                resetEffortValues();
                break;

            case CruxStravaLiveSegmentResponseType.EFFORT_RETURN:
                // If mEffortsCallback exists for Effort data, ensure all the required data is present and notify (name not required)
                if (mEffortsCallback != null) {
                    // Index is not required for an effort, and the name falls back to "" when none
                    // was sent. Example: EFFORT_TYPE 5, EFFORT_TIME 300, then EFFORT_RETURN, gives
                    // onEffort("", 5, 300).
                    if (mEffortType == null || mEffortTimeS == null) {
                        Log.e(TAG, "processValue", responseType, " a needed effort value is null" + mEffortType + mEffortTimeS + mEffortName);
                        resetEffortValues();
                        return;
                    }
                    // mEffortType is unboxed to int here, which the null check above makes
                    // possible.
                    mEffortsCallback.onEffort(mEffortName, mEffortType, mEffortTimeS);
                } else {
                    Log.e(TAG, "processValue mEffortsCallback is null");
                }
                resetEffortValues();
                break;
        }
    }

    /**
     * Public, and also called by processValue after every POINT_RETURN, whether or not the point
     * was reported.
     */
    @SuppressWarnings("WeakerAccess")
    public void resetPointValues() {
        mIndex = null;
        mLat = null;
        mLon = null;
        mElevM = null;
    }

    /**
     * Called by processValue after every POINT_EFFORT_RETURN and EFFORT_RETURN, so both record
     * kinds start from empty effort fields.
     */
    @SuppressWarnings("WeakerAccess")
    public void resetEffortValues() {
        mEffortIndex = null;
        mEffortTimeS = null;
        mEffortType = null;
        mEffortName = "";
    }

    /**
     * Field kind codes 0 to 3; VALUES lists them in code order for iteration.
     */
    @SuppressWarnings("AccessStaticViaInstance")
    public static class CruxStravaLiveSegmentFieldType {
        public final static int TIME = 0;
        public final static int LOCATIONS = 1;
        public final static int DISTANCE = 2;
        public final static int ELEVATION = 3;
        public final static int VALUES[] = new int[]{CruxStravaLiveSegmentFieldType.TIME, CruxStravaLiveSegmentFieldType.LOCATIONS, CruxStravaLiveSegmentFieldType.DISTANCE, CruxStravaLiveSegmentFieldType.ELEVATION};

        /**
         * Retained only in source, so this annotation is discarded at compile time and is absent
         * at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxStravaLiveSegmentFieldTypeEnum {
        }
    }

    /**
     * Effort kind codes run 5 to 9 and 11 to 14, so loop over VALUES rather than a numeric range.
     */
    @SuppressWarnings("AccessStaticViaInstance")
    public static class CruxStravaLiveSegmentEffortType {
        public final static int KOM = 5;
        public final static int QOM = 6;
        public final static int PR = 7;
        public final static int GOAL = 8;
        public final static int CARROT = 9;
        public final static int WOLF = 11;
        public final static int LAST = 12;
        public final static int RECENT_BEST = 13;
        public final static int CR = 14;
        public final static int[] VALUES = new int[]{CruxStravaLiveSegmentEffortType.KOM, CruxStravaLiveSegmentEffortType.QOM, CruxStravaLiveSegmentEffortType.PR, CruxStravaLiveSegmentEffortType.GOAL, CruxStravaLiveSegmentEffortType.CARROT, CruxStravaLiveSegmentEffortType.WOLF, CruxStravaLiveSegmentEffortType.LAST, CruxStravaLiveSegmentEffortType.RECENT_BEST, CruxStravaLiveSegmentEffortType.CR};

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxStravaLiveSegmentEffortTypeEnum {
        }
    }

    /**
     * Keys received by the putCruxResponse methods: processValue treats 1 to 8 as field values and
     * 9 to 11 as record ends.
     */
    @SuppressWarnings("AccessStaticViaInstance")
    public static class CruxStravaLiveSegmentResponseType {
        // POINT Fields
        public final static int POINT_LAT = 1;
        public final static int POINT_LON = 2;
        public final static int POINT_ELEV = 3;
        public final static int POINT_INDEX = 4;
        // EFFORT Fields
        public final static int EFFORT_TYPE = 5;
        public final static int EFFORT_TIME = 6;

        public final static int EFFORT_INDEX = 7;
        public final static int EFFORT_NAME = 8;
        // BLOCK Return Status
        public final static int POINT_RETURN = 9;
        public final static int POINT_EFFORT_RETURN = 10;
        public final static int EFFORT_RETURN = 11;

        public final static int[] VALUES = new int[]{
                CruxStravaLiveSegmentResponseType.POINT_LAT, CruxStravaLiveSegmentResponseType.POINT_LON, CruxStravaLiveSegmentResponseType.POINT_ELEV,
                CruxStravaLiveSegmentResponseType.POINT_INDEX, CruxStravaLiveSegmentResponseType.EFFORT_TYPE,
                CruxStravaLiveSegmentResponseType.EFFORT_TIME, CruxStravaLiveSegmentResponseType.EFFORT_INDEX, CruxStravaLiveSegmentResponseType.EFFORT_NAME,
                CruxStravaLiveSegmentResponseType.POINT_RETURN, CruxStravaLiveSegmentResponseType.POINT_EFFORT_RETURN,
                CruxStravaLiveSegmentResponseType.EFFORT_RETURN};

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxStravaLiveSegmentResponseTypeEnum {
        }
    }

    //--------------------------------------------------------------
    // Native Methods
    //--------------------------------------------------------------

    private native boolean decode(long cppObj, String path);

    /**
     * decodePoints backs loopPoints, decodePointEfforts backs loopPointEfforts and decodeEfforts
     * backs loopEfforts; each result is returned to the caller unchanged.
     */
    private native boolean decodePoints(long cppObj, String path);

    private native boolean decodePointEfforts(long cppObj, String path);

    private native boolean decodeEfforts(long cppObj, String path);

}
