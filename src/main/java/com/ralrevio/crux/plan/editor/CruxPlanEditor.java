/*
 * Wraps a native workout-plan editor. The constructor creates the native object, and each public
 * method forwards to a native call on its handle. Returned stream or interval handles are wrapped
 * in their own editor objects, while zero handles, empty strings and sentinel numbers become null.
 * Streams come either by position or as one list gathered through a request id and the response
 * stored under it. Graph points are never returned by a native call: explode asks native code to
 * push them one at a time into putCruxResponseDouble2, which fills mGraphPoints. As a result,
 * getGraphPoint and getGraphPointCount reflect only the most recent successful explode.
 */
package com.ralrevio.crux.plan.editor;

import android.text.TextUtils;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanGraphPoint;
import com.ralrevio.crux.plan.CruxPlanProgressType;

import java.util.AbstractCollection;
import java.util.TimeZone;

public class CruxPlanEditor extends CruxObject {

    private static final String TAG = "CruxPlanEditor";

    /**
     * Shared empty result returned by getStreams on each failure path, so that method never
     * returns null.
     */
    private static final ReadOnlyArray EMPTY_STREAMS = new ReadOnlyArray();

    /**
     * Sentinel passed as the default to the native numeric getter; getActionValueNum(action_type)
     * maps it back to null, so a stored value exactly equal to Double.MAX_VALUE also reads as
     * unset.
     */
    private static final double UNSET_DOUBLE = Double.MAX_VALUE;

    public CruxPlanEditor() {
        super();
        // The handle from create_cpp_obj is handed to initCppObj; every method below passes
        // mCppObj to native code, and onDestroyCppObj passes the handle to destroy_cpp_obj.
        initCppObj(create_cpp_obj());
    }

    @Override
    public String TAG() {
        return TAG;
    }

    public boolean moveStream(int from_pos, int to_pos) {
        Log.v(TAG, "moveStream", from_pos, to_pos);
        return move_stream(mCppObj, from_pos, to_pos);
    }

    public boolean deleteSteam(int pos) {
        return delete_stream(mCppObj, pos);
    }

    public CruxPlanStreamEditor getStream(int pos) {
        // A zero handle means no stream at that position and is returned as null; otherwise a new
        // stream editor is built around the handle on every call.
        long cpp_obj = get_stream(mCppObj, pos);
        return cpp_obj == 0L ? null : new CruxPlanStreamEditor(cpp_obj);
    }

    public CruxPlanStreamEditor addStream() {
        long cpp_obj = add_stream(mCppObj);
        return cpp_obj == 0L ? null : new CruxPlanStreamEditor(cpp_obj);
    }

    public boolean explode() {
        // If native explode fails, the previously collected graph points are left as they were.
        if (!explode(mCppObj)) {
            return false;
        }

        // Clearing first matters because get_exploded_graph_points appends through
        // putCruxResponseDouble2; without it each explode would add another copy of the points
        // after the old ones.
        mGraphPoints.clear();
        get_exploded_graph_points(mCppObj);

        return true;
    }

    public int getExplodedIntervalCount() {
        return get_exploded_interval_count(mCppObj);
    }

    public CruxPlanIntervalEditor getExplodedInterval(int pos) {
        long cpp_obj = get_exploded_interval(mCppObj, pos);
        return cpp_obj == 0L ? null : new CruxPlanIntervalEditor(cpp_obj);
    }

    public double getExplodedDistanceM(boolean include_reps) {
        return get_exploded_distance_m(mCppObj, include_reps);
    }

    public double getExplodedDurationSec(boolean include_reps) {
        return get_exploded_duration_sec(mCppObj, include_reps);
    }

    public boolean load(String workout_code) {
        return load(mCppObj, workout_code);
    }

    public boolean save(String workout_code) {
        return save(mCppObj, workout_code);
    }

    public boolean setActionValue(CruxPlanActionType action_type, String val_str) {
        // Null is sent as an empty string, which getActionValueStr reports back as null, so
        // setting null and reading it again gives null.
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
        // Example: with no stored value the native getter returns the default Double.MAX_VALUE,
        // which becomes null; a stored 42.0 comes back as 42.0.
        double val_num = getActionValueNum(action_type, UNSET_DOUBLE);
        return val_num == UNSET_DOUBLE ? null : val_num;
    }

    public double getActionValueNum(CruxPlanActionType action_type, double default_val) {
        return get_action_value_num(mCppObj, action_type.getCode(), default_val);
    }

    public CruxPlanActionType getPrimaryActionType() {
        // fromCode is given NONE as its fallback for the native code.
        return CruxPlanActionType.fromCode(get_primary_action_type(mCppObj),
                CruxPlanActionType.NONE);
    }

    public String getName() {
        return getActionValueStr(CruxPlanActionType.NAME);
    }

    public TimeInstant getScheduledStartTime() {
        String s = getActionValueStr(CruxPlanActionType.SCHEDULED);

        if (s == null) {
            return null;
        }

        // The SCHEDULED text is parsed as a compact year-month-day string in the device's default
        // time zone; a null parse result is logged and returned as null.
        TimeInstant start_time = TimeInstant.fromString("yyyyMMdd", s, TimeZone.getDefault());

        if (start_time == null) {
            Log.w(TAG, "getScheduledStartTime invalid SCHEDULED", s);
            return null;
        }

        return start_time;
    }

    public String getScheduled() {
        return getActionValueStr(CruxPlanActionType.SCHEDULED);
    }

    public boolean setScheduled(String date) {
        return setActionValue(CruxPlanActionType.SCHEDULED, date);
    }

    public boolean setName(String name) {
        return setActionValue(CruxPlanActionType.NAME, name);
    }

    public String getDescription() {
        // The text is read raw; in the conversion below, a tag runs from '<' to the next '>', and
        // the two-character sequence backslash-r backslash-n is replaced before the single ones so
        // it becomes one newline, not a carriage-return escape and a newline turned into two.
        String s = getActionValueStr(CruxPlanActionType.DESCRIPTION);

        if (s == null) {
            return null;
        }

        // Strip HTML tags and turn escaped line breaks into real ones
        return s.replaceAll("<[^>]+>", "")
                .replace("\\r\\n", "\n")
                .replace("\\n", "\n")
                .replace("\\r", "\n");
    }

    public boolean setDescription(String description) {
        return setActionValue(CruxPlanActionType.DESCRIPTION, description);
    }

    public CruxPlanProgressType getProgressType() {
        return CruxPlanProgressType.fromCode(get_progress_type(mCppObj),
                CruxPlanProgressType.NONE);
    }

    public int getScalePercent() {
        return get_scale_percent(mCppObj);
    }

    public boolean setScalePercent(int scale_percent) {
        boolean ok = set_scale_percent(mCppObj, scale_percent);
        if (ok) {
            // On success the plan is exploded again, so the exploded intervals, totals and graph
            // points follow the new scale; whether that explode succeeded is not reported.
            explode();
        }
        return ok;
    }

    public CruxPlanGraphPoint getGraphPoint(int pos) {
        CruxPlanGraphPoint graphPoint = mGraphPoints.get(pos);
        // If the lookup yields null, an error is logged and a point at (0, 0) is returned instead.
        if (graphPoint == null) {
            Log.e(TAG, "getGraphPoint no graph point", pos);
            graphPoint = new CruxPlanGraphPoint(0.0d, 0.0d);
        }
        return graphPoint;
    }

    public int getGraphPointCount() {
        return mGraphPoints.size();
    }

    public ReadOnlyArray getStreams() {
        // A fresh request id ties the native call to its response; get_streams must succeed before
        // the response is looked up under that same id.
        final int request_id = nextRequestId();

        boolean ok = get_streams(mCppObj, request_id);

        if (!ok) {
            Log.e(TAG, "getStreams get_streams FAILED");
            return EMPTY_STREAMS;
        }

        final CruxResponse cruxResponse = getCruxResponse(request_id);

        if (cruxResponse == null) {
            Log.e(TAG, "getStreams no cruxResponse", request_id);
            return EMPTY_STREAMS;
        }

        final AbstractCollection<?> array = cruxResponse.getArray("get_streams");
        if (array == null) {
            Log.e(TAG, "getStreams no streams");
            return EMPTY_STREAMS;
        }

        final Array<CruxPlanStreamEditor> streams = new Array<>();

        // Each element is expected to be a native stream handle as a Long; other elements are
        // logged and skipped, so the result can be shorter than the native list.
        for (Object u : array) {
            if ((u instanceof Long)) {
                Long cpp_obj = (Long) u;
                streams.add(new CruxPlanStreamEditor(cpp_obj));
            } else {
                Log.e(TAG, "getStreams not a long", u);
            }
        }

        return new ReadOnlyArray(streams);
    }

    @Override
    public void onDestroyCppObj(long cpp_obj) {
        destroy_cpp_obj(cpp_obj);
    }

    private native void destroy_cpp_obj(long cpp_obj);

    private native boolean get_streams(long cpp_obj, int request_id);

    private native long add_stream(long cpp_obj);

    private native boolean delete_stream(long cpp_obj, int pos);

    private native long get_stream(long cpp_obj, int pos);

    private native boolean explode(long cpp_obj);

    private native int get_exploded_interval_count(long cpp_obj);

    private native long get_exploded_interval(long cpp_obj, int pos);

    private native double get_exploded_distance_m(long cpp_obj, boolean include_reps);

    private native double get_exploded_duration_sec(long cpp_obj, boolean include_reps);

    private native boolean load(long cpp_obj, String workout_code);

    private native boolean save(long cpp_obj, String workout_code);

    private native boolean set_action_value_num(long cpp_obj, int action_type, double val_num);

    private native boolean set_action_value_str(long cpp_obj, int action_type, String val_str);

    private native boolean move_stream(long cpp_obj, int from_pos, int to_pos);

    private native long create_cpp_obj();

    private native int get_primary_action_type(long cpp_obj);

    private native double get_action_value_num(long cpp_obj, int action_type, double default_val);

    private native String get_action_value_str(long cpp_obj, int action_type);

    private native int get_progress_type(long cpp_obj);

    private native int get_scale_percent(long cpp_obj);

    private native boolean set_scale_percent(long cpp_obj, int scale_percent);

    /**
     * Returns nothing; results arrive as repeated calls to putCruxResponseDouble2.
     */
    private native void get_exploded_graph_points(long cpp_obj);

    // Called from native code with each point produced by get_exploded_graph_points
    @Override
    public int putCruxResponseDouble2(int request_id, String name, double v1, double v2) {
        // Only request id 0 with the get_exploded_graph_points key is stored, matching explode,
        // which calls the native method without a request id; anything else is logged and dropped.
        if (request_id != 0) {
            Log.e(TAG, "putCruxResponseDouble2 unexpected requestId", request_id);
        } else if (name == null || !name.equals("get_exploded_graph_points")) {
            Log.e(TAG, "putCruxResponseDouble2 unexpected key", name);
        } else {
            mGraphPoints.add(new CruxPlanGraphPoint(v1, v2));
        }
        // The result is 0 whether or not the point was stored.
        return 0;
    }

    /**
     * Filled only by putCruxResponseDouble2 and cleared only by explode; holds (v1, v2) pairs in
     * arrival order.
     */
    private final Array<CruxPlanGraphPoint> mGraphPoints = new Array<>();
}
