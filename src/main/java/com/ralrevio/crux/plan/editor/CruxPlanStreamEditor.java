/*
 * Wraps one native plan stream, the level between CruxPlanEditor and its intervals. Each public
 * method forwards to a native call on the handle kept by initCppObj. A stream editor is built from
 * a handle supplied by the plan editor and hands out CruxPlanIntervalEditor wrappers for its
 * intervals. Intervals can be reached by position, added, deleted or moved, or fetched all at once
 * through a request id whose response carries a list of native handles.
 */
package com.ralrevio.crux.plan.editor;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.CruxObject;

import java.util.AbstractCollection;

public class CruxPlanStreamEditor extends CruxObject {

    private static final String TAG = "CruxPlanStreamEditor";

    /**
     * Shared empty result returned by getIntervals on each failure path, so that method never
     * returns null.
     */
    private static final ReadOnlyArray EMPTY_INTERVALS = new ReadOnlyArray();

    public CruxPlanStreamEditor(long cpp_obj) {
        super();
        // The plan's stream handle is turned into this wrapper's own native object, which
        // onDestroyCppObj later passes to destroy_cpp_obj.
        initCppObj(create_cpp_obj(cpp_obj));
    }

    @Override
    public String TAG() {
        return TAG;
    }

    public boolean moveInterval(int from_pos, int to_pos) {
        Log.v(TAG, "moveInterval", from_pos, to_pos);
        return move_interval(mCppObj, from_pos, to_pos);
    }

    public boolean deleteInterval(int pos) {
        return delete_interval(mCppObj, pos);
    }

    public CruxPlanIntervalEditor getInterval(int pos) {
        // A zero handle means no interval at pos and gives null; otherwise a new interval editor
        // is built on each call.
        long cpp_obj = get_interval(mCppObj, pos);
        return cpp_obj == 0L ? null : new CruxPlanIntervalEditor(cpp_obj);
    }

    public CruxPlanIntervalEditor addInterval() {
        long cpp_obj = add_new_interval(mCppObj);
        return cpp_obj == 0L ? null : new CruxPlanIntervalEditor(cpp_obj);
    }

    public int getIntervalCount() {
        return get_interval_count(mCppObj);
    }

    public ReadOnlyArray getIntervals() {
        // A fresh request id links get_intervals to its response, which is looked up only after
        // the native call reports success.
        final int request_id = nextRequestId();

        boolean ok = get_intervals(mCppObj, request_id);

        if (!ok) {
            Log.e(TAG, "getIntervals get_intervals FAILED");
            return EMPTY_INTERVALS;
        }

        final CruxResponse cruxResponse = getCruxResponse(request_id);

        if (cruxResponse == null) {
            Log.e(TAG, "getIntervals no cruxResponse", request_id);
            return EMPTY_INTERVALS;
        }

        final AbstractCollection<?> array = cruxResponse.getArray("get_intervals");
        if (array == null) {
            Log.e(TAG, "getIntervals no intervals");
            return EMPTY_INTERVALS;
        }

        Array<CruxPlanIntervalEditor> intervals = new Array<>();

        // Non-Long elements are logged and skipped, so the returned list can hold fewer intervals
        // than getIntervalCount reports.
        for (Object u : array) {
            if ((u instanceof Long)) {
                Long cpp_obj = (Long) u;
                intervals.add(new CruxPlanIntervalEditor(cpp_obj));
            } else {
                Log.e(TAG, "getIntervals not a long", u);
            }
        }

        return new ReadOnlyArray(intervals);
    }

    @Override
    public void onDestroyCppObj(long cpp_obj) {
        destroy_cpp_obj(cpp_obj);
    }

    private native long add_new_interval(long cpp_obj);

    private native void destroy_cpp_obj(long cpp_obj);

    private native long create_cpp_obj(long cpp_obj);

    private native int get_interval_count(long cpp_obj);

    private native boolean get_intervals(long cpp_obj, int request_id);

    private native long get_interval(long cpp_obj, int pos);

    private native boolean delete_interval(long cpp_obj, int pos);

    private native boolean move_interval(long cpp_obj, int from_pos, int to_pos);
}
