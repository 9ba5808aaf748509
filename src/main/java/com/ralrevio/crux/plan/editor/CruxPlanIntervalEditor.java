/*
 * Wraps one native plan interval, which can hold nested sub-intervals of the same type, so a tree
 * of intervals is walked by calling getSubInterval, addSubInterval or getSubIntervals on each
 * node. The constructor takes a handle from a parent editor, passes it to create_cpp_obj and hands
 * the result to initCppObj; the other methods forward to native calls on mCppObj. Native results
 * are adjusted for callers: zero handles and empty strings become null, negative distances and
 * durations become null or a given default, and the unset numeric sentinel becomes null.
 */
package com.ralrevio.crux.plan.editor;

import android.text.TextUtils;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.CruxPlanActionType;

import java.util.AbstractCollection;

public class CruxPlanIntervalEditor extends CruxObject {

    private static final String TAG = "CruxPlanIntervalEditor";

    /**
     * Shared empty result returned by getSubIntervals on each failure path, so that method never
     * returns null.
     */
    private static final ReadOnlyArray EMPTY_INTERVALS = new ReadOnlyArray();

    /**
     * Default handed to the native numeric getter; reading it back means no value, so a stored
     * Double.MAX_VALUE also reads as null.
     */
    private static final double UNSET_DOUBLE = Double.MAX_VALUE;

    public CruxPlanIntervalEditor(long cpp_obj) {
        super();
        // The handle given by a stream, the plan or a parent interval is turned into this
        // wrapper's own native object by create_cpp_obj, and onDestroyCppObj later passes that
        // object to destroy_cpp_obj.
        initCppObj(create_cpp_obj(cpp_obj));
    }

    @Override
    public String TAG() {
        return TAG;
    }

    public boolean moveSubInterval(int from_pos, int to_pos) {
        Log.v(TAG, "moveSubInterval", from_pos, to_pos);
        return move_sub_interval(mCppObj, from_pos, to_pos);
    }

    public boolean deleteSubInterval(int pos) {
        return delete_sub_interval(mCppObj, pos);
    }

    public CruxPlanIntervalEditor getSubInterval(int pos) {
        // Zero means no sub-interval at pos; otherwise a new wrapper is built on each call.
        long cpp_obj = get_sub_interval(mCppObj, pos);
        return cpp_obj == 0L ? null : new CruxPlanIntervalEditor(cpp_obj);
    }

    public CruxPlanIntervalEditor addSubInterval() {
        long cpp_obj = add_new_sub_interval(mCppObj);
        return cpp_obj == 0L ? null : new CruxPlanIntervalEditor(cpp_obj);
    }

    public Double getDistanceM(boolean include_reps) {
        double distance = get_distance_m(mCppObj, include_reps);
        // A negative native result means no value: for example -1.0 gives null, while 0.0 gives
        // 0.0.
        return distance >= 0.0d ? Double.valueOf(distance) : null;
    }

    public Double getDurationSec(boolean include_reps) {
        double duration = get_duration_sec(mCppObj, include_reps);
        return duration >= 0.0d ? Double.valueOf(duration) : null;
    }

    public double getDurationSec(boolean include_reps, double default_val) {
        double duration = get_duration_sec(mCppObj, include_reps);
        // Same negative check as the overload above, but falls back to default_val; for example a
        // native -1.0 with a default of 60.0 gives 60.0.
        return duration >= 0.0d ? duration : default_val;
    }

    public boolean setDistanceM(double distance_m) {
        return set_distance_m(mCppObj, distance_m);
    }

    public boolean setDurationSec(double duration_sec) {
        return set_duration_sec(mCppObj, duration_sec);
    }

    public boolean setActionValue(CruxPlanActionType action_type, String val_str) {
        // Null is sent as an empty string, which getActionValueStr turns back into null.
        String s = val_str == null ? "" : val_str;

        return set_action_value_str(mCppObj, action_type.getCode(), s);
    }

    public boolean setActionValue(CruxPlanActionType action_type, double val_num) {
        return set_action_value_num(mCppObj, action_type.getCode(), val_num);
    }

    public String getActionValueStr(CruxPlanActionType action_type) {
        String val_str = get_action_value_str(mCppObj, action_type.getCode());
        return TextUtils.isEmpty(val_str) ? null : val_str;
    }

    public Double getActionValueNum(CruxPlanActionType action_type) {
        double val_num = getActionValueNum(action_type, UNSET_DOUBLE);
        // The sentinel is passed as the native default and mapped back to null when it is returned
        // unchanged.
        return val_num == UNSET_DOUBLE ? null : val_num;
    }

    public double getActionValueNum(CruxPlanActionType action_type, double default_val) {
        return get_action_value_num(mCppObj, action_type.getCode(), default_val);
    }

    public String getDescription() {
        // Unlike the plan-level description, this text is returned as stored, with no tag
        // stripping or line-break conversion.
        return getActionValueStr(CruxPlanActionType.INTERVAL_DESCRIPTION);
    }

    public boolean setDescription(String description) {
        return setActionValue(CruxPlanActionType.INTERVAL_DESCRIPTION, description);
    }

    public String getName() {
        return getActionValueStr(CruxPlanActionType.INTERVAL_NAME);
    }

    public boolean setName(String name) {
        return setActionValue(CruxPlanActionType.INTERVAL_NAME, name);
    }

    public int getSubIntervalCount() {
        return get_sub_interval_count(mCppObj);
    }

    public ReadOnlyArray getSubIntervals() {
        // A fresh request id links the native call to its response; the response is looked up only
        // after get_sub_intervals reports success.
        final int request_id = nextRequestId();

        boolean ok = get_sub_intervals(mCppObj, request_id);

        if (!ok) {
            Log.e(TAG, "getSubIntervals get_sub_intervals FAILED");
            return EMPTY_INTERVALS;
        }

        final CruxResponse cruxResponse = getCruxResponse(request_id);

        if (cruxResponse == null) {
            Log.e(TAG, "getSubIntervals no cruxResponse", request_id);
            return EMPTY_INTERVALS;
        }

        final AbstractCollection<?> array = cruxResponse.getArray("get_sub_intervals");
        if (array == null) {
            Log.e(TAG, "getSubIntervals no sub intervals");
            return EMPTY_INTERVALS;
        }

        final Array<CruxPlanIntervalEditor> subintervals = new Array<>();

        // Each element should be a native handle stored as a Long; any other element is logged and
        // skipped, so the list can be shorter than the native one.
        for (Object u : array) {
            if ((u instanceof Long)) {
                Long cpp_obj = (Long) u;
                subintervals.add(new CruxPlanIntervalEditor(cpp_obj));
            } else {
                Log.e(TAG, "getSubIntervals not a long", u);
            }
        }

        return new ReadOnlyArray(subintervals);
    }

    @Override
    public void onDestroyCppObj(long cpp_obj) {
        // Frees the object made by create_cpp_obj in the constructor.
        destroy_cpp_obj(cpp_obj);
    }

    private native void destroy_cpp_obj(long cpp_obj);

    private native boolean get_sub_intervals(long cpp_obj, int request_id);

    private native int get_sub_interval_count(long cpp_obj);

    private native long get_sub_interval(long cpp_obj, int pos);

    private native long add_new_sub_interval(long cpp_obj);

    private native boolean delete_sub_interval(long cpp_obj, int pos);

    private native boolean move_sub_interval(long cpp_obj, int from_pos, int to_pos);

    private native boolean set_action_value_num(long cpp_obj, int action_type, double val_num);

    private native boolean set_action_value_str(long cpp_obj, int action_type, String val_str);

    private native boolean set_distance_m(long cpp_obj, double distance_m);

    private native boolean set_duration_sec(long cpp_obj, double duration_sec);

    private native long create_cpp_obj(long cpp_obj);

    private native double get_action_value_num(long cpp_obj, int action_type, double default_val);

    private native String get_action_value_str(long cpp_obj, int action_type);

    private native double get_distance_m(long cpp_obj, boolean include_reps);

    private native double get_duration_sec(long cpp_obj, boolean include_reps);
}
