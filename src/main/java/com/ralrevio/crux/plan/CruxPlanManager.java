/*
 * Bridges Java callers to a native plan engine held by the handle mCppObj; most public methods
 * forward to one native call and turn sentinel results into null or -1. A cache of plan objects,
 * keyed by file and by id in ML, is rebuilt only by syncFromFsSync, which runs queryPlansSync,
 * queryPlanPathsSync and createCruxPlans in turn. selectPlanSync resolves an id through the cache,
 * syncing on a miss, and passes the plan's path to native code; getSelectedPlan maps the native
 * selected path back to a cached plan. Native callbacks arrive in putCruxResponseValue and are
 * dispatched to overridable hooks.
 */
package com.ralrevio.crux.plan;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.ralrevio.common.android.AsyncTask;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.Convert;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;
import com.ralrevio.crux.track.CruxDataType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CruxPlanManager extends CruxObject {

    @NonNull
    private static final String TAG = "CruxPlanManager";

    /**
     * Receives the result of selectPlanAsync once the background selection has finished.
     */
    public interface CruxPlanManagerSelectPlanCallback {
        void onComplete(@NonNull CruxPlanManagerSelectPlanResult selected);
    }

    /**
     * Notified after syncFromFsAsync has rebuilt the cache.
     */
    public interface CruxPlanManagerSyncFromFsCallback {
        void onComplete();
    }

    /**
     * Groups the two plan caches that may only be touched while holding the lock on the instance;
     * both maps hold the same plan objects, one keyed by file and one by id, and the private
     * constructor keeps instances to this class.
     */
    public static class MustLock {
        final Map<File, CruxPlan> plansByFile = new HashMap<>();
        final Map<CruxPlanId, CruxPlan> plansById = new HashMap<>();

        private MustLock() {
        }
    }

    /**
     * The single lock object and cache; every read and write of its maps in this class is inside
     * synchronized (ML), and only syncFromFsSync writes them.
     */
    private final MustLock ML = new MustLock();

    public CruxPlanManager() {
        super();
        // The native object is created and attached only when CRUX_OK holds.
        if (CRUX_OK) {
            initCppObj(create_cpp_obj());
        }
    }

    /**
     * Forwards a work increment, in elapsed milliseconds and metres, to the native engine.
     */
    public void addDeltaWork(long deltaTimeMs, double deltaDistanceM) {
        add_delta_work(mCppObj, deltaTimeMs, deltaDistanceM);
    }

    /**
     * Deselects the selected workout plan.
     *
     * @return true if the selected workout plan was deselected.
     */
    public boolean deselectPlan() {
        return deselect_plan(mCppObj);
    }

    /**
     * @return the mid point of action data for the selected plan e.g. for an interval with a
     * target of 300 - 310 the mid point would be 305.
     */
    public double getActionValueMidPoint(@NonNull CruxPlanActionType cruxPlanActionType, double defaultValue) {
        return get_action_value_num_mid(mCppObj, cruxPlanActionType.getCode(), defaultValue);
    }

    /**
     * The nullable overloads ask native code with UNSETD as the default and turn that sentinel
     * back into null, so a native result equal to Double.MAX_VALUE also reads as null.
     */
    @Nullable
    public Double getActionValueMidPoint(@NonNull CruxPlanActionType cruxPlanActionType) {
        double value = get_action_value_num_mid(mCppObj, cruxPlanActionType.getCode(), UNSETD);
        return value == UNSETD ? null : value;
    }

    /**
     * Returns the raw numeric action value, or defaultValue when the native side has none for this
     * type.
     */
    public double getActionValueNum(@NonNull CruxPlanActionType cruxPlanActionType, double defaultValue) {
        return get_action_value_num(mCppObj, cruxPlanActionType.getCode(), defaultValue);
    }

    @Nullable
    public Double getActionValueNum(@NonNull CruxPlanActionType cruxPlanActionType) {
        double value = get_action_value_num(mCppObj, cruxPlanActionType.getCode(), UNSETD);
        return value == UNSETD ? null : value;
    }

    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType cruxPlanActionType) {
        String value = get_action_value_str(mCppObj, cruxPlanActionType.getCode());
        // An empty string from native code is treated the same as null.
        return (value == null || value.isEmpty()) ? null : value;
    }

    @NonNull
    public CruxPlanProgressType getCruxPlanProgressType() {
        // A missing value defaults to -1 and the cast truncates toward zero; -1 and any code with
        // no matching constant both end up as NONE.
        int code = (int) getActionValueNum(CruxPlanActionType.PROGRESS_TYPE, -1);
        CruxPlanProgressType cruxPlanProgressType = CruxPlanProgressType.fromCode(code);
        if (cruxPlanProgressType != null) {
            return cruxPlanProgressType;
        } else {
            return CruxPlanProgressType.NONE;
        }
    }

    /**
     * Returns null when nothing is selected or the selected path isn't cached; otherwise delegates
     * to that plan.
     */
    @Nullable
    public CruxPlanIntervalEditor getExplodedInterval(int index) {
        CruxPlan selectedPlan = getSelectedPlan();
        if (selectedPlan != null) {
            return selectedPlan.getExplodedInterval(index);
        }
        return null;
    }

    /**
     * Reports 0 when no plan is selected.
     */
    public int getExplodedIntervalCount() {
        CruxPlan selectedPlan = getSelectedPlan();
        if (selectedPlan != null) {
            return selectedPlan.getExplodedIntervalCount();
        }
        return 0;
    }

    public int getIntervalCount() {
        // The value is rounded to the nearest int, so 2.6 gives 3, and a missing value stays -1.
        return toInt(getActionValueNum(CruxPlanActionType.INTERVAL_COUNT, -1));
    }

    /**
     * @return the distance remaining in the current interval, or -1 if not available.
     */
    public double getIntervalDistanceRemainingM() {
        // Any negative native result is normalized to -1.
        double value = get_interval_distance_remaining_m(mCppObj);
        return (value < 0) ? -1 : value;
    }

    /**
     * @return the duration remaining in the current interval, or -1 if not available.
     */
    public long getIntervalDurationRemainingMs() {
        double value = get_interval_duration_remaining_sec(mCppObj);
        // Native code reports seconds; for example 12.5 becomes 12500 ms after truncation to long,
        // while any negative becomes -1.
        return (value < 0) ? -1 : (long) (value * 1000);
    }

    public int getIntervalIndex() {
        return toInt(getActionValueNum(CruxPlanActionType.INTERVAL_INDEX, -1));
    }

    public @Nullable
    CruxPlan getPlan(@NonNull File file) {
        // Reads take the lock so they wait out a cache rebuild in syncFromFsSync rather than see
        // its cleared maps.
        synchronized (ML) {
            return ML.plansByFile.get(file);
        }
    }

    public @Nullable
    CruxPlan getPlan(@NonNull CruxPlanId cruxPlanId) {
        synchronized (ML) {
            return ML.plansById.get(cruxPlanId);
        }
    }

    /**
     * @param startTimeMs the (originally scheduled) start time of the earliest plan to return.
     *                    Can be -1 to indicate there is no earliest start time.
     * @param endTimeMs   the (originally scheduled) start time before which plans are returned.
     *                    Can be -1 to indicate there is no latest start time.
     * @return the plans scheduled between the requested start and end times.
     */
    @NonNull
    @SuppressWarnings("unused")
    public Array<CruxPlan> getPlans(long startTimeMs, long endTimeMs) {
        // Only the exact pair (-1, -1) takes this shortcut, which also returns plans without a
        // scheduled start; any other negative bound is simply ignored below, where unscheduled
        // plans are dropped.
        if (startTimeMs == -1 && endTimeMs == -1) {
            return getPlans();
        }

        synchronized (ML) {
            Array<CruxPlan> rval = new Array<>();

            for (CruxPlan cruxPlan : ML.plansByFile.values()) {
                TimeInstant scheduledStartTime = cruxPlan.getScheduledStartTime();
                // Plans without a scheduled start cannot be compared against the bounds and are
                // excluded.
                if (scheduledStartTime == null) continue;

                long startMs = scheduledStartTime.asMs();

                boolean include = true;

                // Start is inclusive and end exclusive: with bounds 1000 and 2000, a plan starting
                // at 1000 is kept and one starting at 2000 is not.
                if (startTimeMs >= 0 && startMs < startTimeMs) include = false;
                if (endTimeMs >= 0 && startMs >= endTimeMs) include = false;

                if (include) rval.add(cruxPlan);
            }

            return rval;
        }
    }

    @NonNull
    public Array<CruxPlan> getPlans() {
        synchronized (ML) {
            return new Array<>(ML.plansByFile.values());
        }
    }

    /**
     * @return the primary action type for the selected plan.
     */
    @Nullable
    public CruxPlanActionType getPrimaryActionType() {
        // Null when no plan is selected or the selected path isn't in the cache.
        CruxPlan selectedPlan = getSelectedPlan();
        return selectedPlan != null ? selectedPlan.getPrimaryActionType() : null;
    }

    /**
     * @return the mid point of the primary action value.
     */
    @Nullable
    public Double getPrimaryActionValue() {
        CruxPlanActionType primaryActionType = getPrimaryActionType();
        // The primary value is the midpoint of the target range, so a 300 to 310 target yields
        // 305; null when either lookup fails.
        return primaryActionType != null ? getActionValueMidPoint(primaryActionType) : null;
    }

    /**
     * @return the current progress of the plan.
     */
    @SuppressWarnings("unused")
    public double getProgressSec() {
        return get_progress_sec(mCppObj);
    }

    /**
     * @return the current scale percent.
     */
    public int getScalePercent() {
        return get_scale_percent(mCppObj);
    }

    /**
     * @param cruxPlanId the ID of the plan in interest
     * @return the scale percent of that plan, or -1 if the plan is not cached.
     */
    public int getScalePercent(@NonNull CruxPlanId cruxPlanId) {
        CruxPlan cruxPlan = getPlan(cruxPlanId);
        // Only the cached plan object is consulted, not the native engine; -1 if the id isn't
        // cached.
        return cruxPlan != null ? cruxPlan.getScalePercent() : -1;
    }

    @Nullable
    public CruxPlan getSelectedPlan() {
        // Native code reports the selection as a file path, or null when nothing is selected.
        String selected = get_selected(mCppObj);
        if (selected == null) return null;

        // The lookup relies on File equality, which compares path names, so the native path must
        // be spelled exactly like the cached key's path.
        File selectedFile = new File(selected);
        CruxPlan rval;
        synchronized (ML) {
            rval = ML.plansByFile.get(selectedFile);
            if (rval == null) {
                // Only logged; the caller still gets null, the same as for no selection.
                Log.e(TAG, "getSelectedPlan selected doesn't exist in cache", selected);
            }
        }
        return rval;
    }

    /**
     * @param defaultVal the value to return if a live value for that type cannot be found
     */
    public double getValue(@NonNull CruxDataType cruxDataType, double defaultVal) {
        // Live values come from the native engine, keyed by the data type's code.
        return get_value(mCppObj, cruxDataType.getCode(), defaultVal);
    }

    public @Nullable
    Double getValue(@NonNull CruxDataType cruxDataType) {
        // Passing UNSETD as the default lets a missing value be reported as null.
        double x = getValue(cruxDataType, UNSETD);
        return x == UNSETD ? null : x;
    }

    public boolean isLive() {
        return is_live(mCppObj);
    }

    public boolean isSelected(@NonNull CruxPlanId cruxPlanId) {
        CruxPlan selectedPlan = getSelectedPlan();
        // Compared by id, so the result is false when nothing is selected or the selected path
        // isn't cached.
        return selectedPlan != null && selectedPlan.getCruxPlanId().equals(cruxPlanId);
    }

    /**
     * NB Must be called on worker thread (performs IO)
     *
     * @return the files with planned workouts
     */
    @WorkerThread
    @NonNull
    public Array<String> queryPlanPathsSync(long startTimeMs, long endTimeMs) {
        // Fails fast when called off a worker thread, because the native query does IO.
        ThreadChecker.assertWorker();

        // The fresh request id links the native query to the response read back below.
        int requestId = nextRequestId();

        // Both bounds become yyyyMMdd day numbers in the default time zone; negative times, such
        // as the -1 that syncFromFsSync passes, become 0.
        int startDay = toScheduledDay(startTimeMs);
        int endDay = toScheduledDay(endTimeMs);

        query_plans(mCppObj, requestId, startDay, endDay);

        // Every failure path below returns an empty array, so callers can tell an error from an
        // empty result only through the log.
        CruxResponse cruxResponse = getCruxResponse(requestId);

        if (cruxResponse == null) {
            Log.e(TAG, "queryPlanPathsSync no cruxResponse at", requestId);
            return new Array<>();
        }

        Integer planCount = cruxResponse.getInteger("planCount");
        if (planCount == null) {
            Log.e(TAG, "queryPlanPathsSync no planCount in rsp");
            return new Array<>();
        }

        Log.i(TAG, "queryPlanPathsSync planCount=", planCount);

        // A zero count returns early without requiring a planPaths array in the response.
        if (planCount == 0) {
            return new Array<>();
        }

        CruxResponseArray fileNames = cruxResponse.getArray("planPaths");
        if (fileNames == null) {
            Log.e(TAG, "queryPlanPathsSync no planPaths in rsp");
            return new Array<>();
        }


        Array<String> rval = new Array<>();

        final int size = fileNames.size();
        for (int i = 0; i < size; i++) {
            String fileName = fileNames.getString(i);
            // Null entries are skipped, so the result can be shorter than planCount.
            if (fileName != null) {
                rval.add(fileName);
            }
        }

        return rval;
    }

    /**
     * NB Must be called on worker thread (performs IO)
     *
     * @return the plans scheduled between the requested start and end times.
     */
    @WorkerThread
    @NonNull
    public Array<CruxPlan> queryPlansSync(long startTimeMs, long endTimeMs) {
        ThreadChecker.assertWorker();

        // The millisecond bounds are reduced to day numbers before querying, so only the calendar
        // day of each bound reaches native code.
        Array<String> paths = queryPlanPathsSync(startTimeMs, endTimeMs);

        // Plans are built but not loaded here; syncFromFsSync calls load on each one after caching
        // it.
        return createCruxPlans(paths);
    }

    public void registerFolder(@NonNull File folder) {
        // A path that is not a directory is logged and never reaches native code.
        if (!folder.isDirectory()) {
            Log.e(TAG, "registerFolder not a folder", folder);
            return;
        }
        String path = folder.getPath();
        register_folder(mCppObj, path);
    }

    /**
     * Asynchronously selects the plan by id, see {@link #selectPlanSync(CruxPlanId, int)}.
     */
    @SuppressLint("StaticFieldLeak")
    public void selectPlanAsync(@NonNull final CruxPlanId planId, final int scalePercent,
                                @NonNull final CruxPlanManagerSelectPlanCallback callback) {
        // Runs selectPlanSync on a background thread and hands its result to the callback in
        // onComplete, without checking the cancelled flag.
        AsyncTask<Void, CruxPlanManagerSelectPlanResult> asyncTask =
                new AsyncTask<Void, CruxPlanManagerSelectPlanResult>(TAG, "selectPlanAsync") {
                    @Override
                    public CruxPlanManagerSelectPlanResult onBackground(Void[] args) {
                        return selectPlanSync(planId, scalePercent);
                    }

                    @Override
                    public void onComplete(CruxPlanManagerSelectPlanResult result, boolean cancelled) {
                        callback.onComplete(result);
                    }
                };
        asyncTask.start();
    }

    /**
     * Synchronously selects the plan by id.
     * Locating the file may involve IO if {@link #syncFromFsSync()} has not been performed.
     *
     * @param planId       the id of the plan to select. If a plan with this id isn't found we will try
     *                     to sync the cache from the filesystem. This might involve IO.
     * @param scalePercent the scale percent to apply. Use 100 to not apply scaling.
     * @return Normally SUCCESS but if the plan was not found then PLAN_NOT_FOUND will be returned.
     * If the plan was found, but could not be selected, then FAILED is returned.
     */
    @WorkerThread
    @NonNull
    public CruxPlanManagerSelectPlanResult selectPlanSync(@NonNull CruxPlanId planId, int scalePercent) {
        ThreadChecker.assertWorker();

        // A cache miss triggers a full rebuild, which clears and reloads every plan before the
        // second lookup.
        if (getPlan(planId) == null) {
            Log.w(TAG, "selectPlanSync no cached plan, syncing");
            syncFromFsSync();
        }

        CruxPlan cruxPlan = getPlan(planId);
        if (cruxPlan == null) {
            Log.e(TAG, "selectPlanSync still no cached plan");
            return CruxPlanManagerSelectPlanResult.PLAN_NOT_FOUND;
        }

        // The cache may be older than the file system, so the file is checked again before
        // selecting.
        File planFile = new File(cruxPlan.getPath());
        if (!planFile.isFile()) {
            Log.e(TAG, "selectPlanSync file not found", cruxPlan);
            return CruxPlanManagerSelectPlanResult.PLAN_NOT_FOUND;
        }

        Log.d(TAG, "selectPlanSync", cruxPlan, scalePercent);

        // Native code selects by path, not by id.
        boolean ok = select_plan(mCppObj, cruxPlan.getPath());

        if (ok) {
            // Scaling is applied only after a successful select, and 100 skips the call; its
            // boolean result is ignored, so SUCCESS is returned even if the scale is refused.
            if (scalePercent != 100) {
                set_scale_percent(mCppObj, scalePercent);
            }

            return CruxPlanManagerSelectPlanResult.SUCCESS;
        } else {
            return CruxPlanManagerSelectPlanResult.FAILED;
        }
    }

    public void setActive(boolean active) {
        Log.d(TAG, "setActive", active);
        // The flag travels as the numeric ACTIVE trigger, 1 for true and 0 for false.
        setValue(CruxTriggerType.ACTIVE, active ? 1 : 0);
    }

    public void setFtp(int ftpW) {
        set_ftp(mCppObj, ftpW);
    }

    /**
     * Sets the selected plan's scale percent.
     *
     * @return true if accepted
     */
    public boolean setScalePercent(int scalePercent) {
        // Acts on the native current plan only; the cached plan object's scale is left as it is.
        return set_scale_percent(mCppObj, scalePercent);
    }

    /**
     * NB this does not select the plan.
     *
     * @param scalePercent the scale percent to set. If the plan is currently
     *                     selected then the current plan's scale factor will also
     *                     be updated.
     */
    public void setScalePercent(@NonNull CruxPlanId cruxPlanId, int scalePercent) {
        // An uncached id is logged and ignored; no sync is attempted here.
        CruxPlan cruxPlan = getPlan(cruxPlanId);
        if (cruxPlan == null) {
            Log.e(TAG, "setScalePercent no plan", cruxPlanId, scalePercent);
            return;
        }
        Log.d(TAG, "setScalePercent", cruxPlanId, scalePercent);
        // The cached plan is updated first, whether or not it is the selected one.
        cruxPlan.setScalePercent(scalePercent);

        // If this plan is currently selected then update the current plan's scale factor
        CruxPlan selectedPlan = getSelectedPlan();
        if (selectedPlan != null && selectedPlan.getCruxPlanId().equals(cruxPlanId)) {
            Log.d(TAG, "setScalePercent", cruxPlanId, scalePercent, "setting in current plan");
            // Calls the one-argument overload so the native current plan matches the cached value.
            setScalePercent(scalePercent);
        }
    }

    public void setValue(@NonNull CruxTriggerType cruxTriggerType, double value) {
        set_value(mCppObj, cruxTriggerType.getCode(), value);
    }

    public void skipToProgressSec(int whenSec) {
        Log.d(TAG, "skipToProgressSec", whenSec);
        // The native boolean result is discarded.
        skip_to_progress_sec(mCppObj, whenSec);
    }

    /**
     * Asynchronously syncs the cache from the filesystem.
     */
    @SuppressWarnings("unused")
    @SuppressLint("StaticFieldLeak")
    public void syncFromFsAsync(@NonNull final CruxPlanManagerSyncFromFsCallback callback) {
        // Runs syncFromFsSync off the calling thread; the callback fires on completion whatever
        // the cancelled flag says.
        AsyncTask<Void, Void> asyncTask = new AsyncTask<Void, Void>(TAG, "syncFromFsAsync") {
            @Override
            public Void onBackground(Void[] args) {
                syncFromFsSync();
                return null;
            }

            @Override
            public void onComplete(Void aVoid, boolean cancelled) {
                callback.onComplete();
            }
        };
        asyncTask.start();
    }

    //
    // TAG
    //

    @Override
    @NonNull
    public String TAG() {
        return TAG;
    }


    //
    // JNI Callbacks
    //

    /**
     * Hook for subclasses, called when a string action value is reported.
     */
    public void onActionValue(@NonNull CruxPlanActionType cruxPlanActionType,
                              @Nullable String value) {
    }

    /**
     * Hook for subclasses, called when a numeric action value is reported.
     */
    public void onActionValue(@NonNull CruxPlanActionType cruxPlanActionType, double value) {
    }

    /**
     * Hook for subclasses, called from putCruxResponseValue with the decoded event type and its
     * integer argument.
     */
    public void onCruxPlanEvent(@NonNull CruxPlanEventType cruxPlanEventType, int arg0) {
    }


    //
    // CruxObject
    //

    @Override
    public void onDestroyCppObj(long cppObj) {
        // Releases the native object for the handle passed in by the base class.
        destroy_cpp_obj(cppObj);
    }

    @Override
    public int putCruxResponseValue(int rspcode, @Nullable String key, @Nullable Object value) {
        // Negative codes are handled here and return 0 at once; all other codes go to the base
        // class.
        Log.v(TAG, "<< putCruxResponseValue", rspcode, key, value);

        switch (rspcode) {
            case -3: // plan event
            {
                // Code -3 carries a pair of doubles, the event code first and its argument second,
                // so a pair of 3.0 and 7.0 becomes fromCode(3) with an argument of 7; unknown
                // codes and other value types are only logged.
                if (value instanceof PairNonNull) {
                    PairNonNull<Double, Double> pnn = (PairNonNull<Double, Double>) value;
                    CruxPlanEventType cruxPlanEventType = CruxPlanEventType.fromCode(pnn.first.intValue());
                    if (cruxPlanEventType != null) {
                        onCruxPlanEvent(cruxPlanEventType, pnn.second.intValue());
                    } else {
                        Log.e(TAG, "putCruxResponseValue invalid CruxPlanEventType", key, value);
                    }
                } else {
                    Log.e(TAG, "putCruxResponseValue unexpected type", key, value);
                }
            }
            return 0;

            case -2: // numeric action value
            {
                // Code -2 expects the key to be the action type's code string and the value a
                // Double.
                if (key != null && value instanceof Double) {
                    CruxPlanActionType cruxPlanActionType = CruxPlanActionType.fromCodeStr(key);
                    if (cruxPlanActionType != null) {
                        onActionValue(cruxPlanActionType, (Double) value);
                    } else {
                        Log.e(TAG, "putCruxResponseValue invalid actionType", key);
                    }
                } else {
                    Log.e(TAG, "putCruxResponseValue unexpected type", key, value);
                }
            }
            return 0;

            case -1: // string action value
            {
                // Code -1 is the same as -2 but with a String value, dispatched to the String
                // overload of onActionValue.
                if (key != null && value instanceof String) {
                    CruxPlanActionType cruxPlanActionType = CruxPlanActionType.fromCodeStr(key);
                    if (cruxPlanActionType != null) {
                        onActionValue(cruxPlanActionType, (String) value);
                    } else {
                        Log.e(TAG, "putCruxResponseValue invalid actionType", key);
                    }
                } else {
                    Log.e(TAG, "putCruxResponseValue unexpected key/val", key, value);
                }
            }
            return 0;
        }

        // The base class result is ignored; 0 is returned for every code.
        super.putCruxResponseValue(rspcode, key, value);
        return 0;
    }

    //
    // INTERNAL METHODS
    //

    /**
     * Rebuilds the local plan cache from the filesystem.
     * <p>
     * NB Must be called on the worker thread as this involves IO.
     *
     * @return true
     */
    @WorkerThread
    private boolean syncFromFsSync() {
        // Requires a worker thread because queryPlansSync does native and file IO.
        ThreadChecker.assertWorker();

        long start = TimePeriod.upTimeMs();
        Log.i(TAG, "syncFromFsSync");

        // The whole clear, query and refill runs under the lock, so concurrent readers block until
        // the rebuild ends and never see the emptied maps; both maps are filled from the same plan
        // objects so they stay in step.
        synchronized (ML) {
            ML.plansByFile.clear();
            ML.plansById.clear();

            Array<CruxPlan> plans = queryPlansSync(-1, -1);

            for (CruxPlan cruxPlan : plans) {
                // A later plan with the same file or id replaces the earlier entry in that map.
                ML.plansByFile.put(cruxPlan.getFile(), cruxPlan);
                ML.plansById.put(cruxPlan.getCruxPlanId(), cruxPlan);
                // load runs inside the lock, after the plan is already in both maps.
                cruxPlan.load();
            }
        }


        Log.v(TAG, "syncFromFsSync took", TimePeriod.upTimeElapsedMs(start), "ms");

        return true;
    }

    /**
     * Turns paths shaped folder/providerCode/name.plan into plan objects; for a path ending in
     * 3/abc.plan, the parent name 3 becomes SD_FOLDER and the entry value abc. Entries that are
     * not files, lack a parent, or whose parent name is not a known provider code are logged and
     * skipped.
     */
    @NonNull
    private static Array<CruxPlan> createCruxPlans(@NonNull Array<String> filePaths) {
        Array<CruxPlan> rval = new Array<>();

        for (String filePath : filePaths) {
            File file = new File(filePath);

            if (!file.isFile()) {
                Log.e(TAG, "createCruxPlans no a file", file);
                continue;
            }

            File parent = file.getParentFile();

            if (parent == null) {
                Log.e(TAG, "createCruxPlans no parent", file);
                continue;
            }

            Integer providerCode = Convert.toInt(parent.getName());
            if (providerCode == null) {
                Log.e(TAG, "createCruxPlans invalid parentName", file);
                continue;
            }

            CruxPlanProviderType cruxPlanProviderType = CruxPlanProviderType.fromCode(providerCode);
            if (cruxPlanProviderType == null) {
                Log.e(TAG, "createCruxPlans unrecognized parentName", file);
                continue;
            }

            // replaceAll treats the pattern as a regex anchored at the end, so abc.plan becomes
            // abc and a name without that ending is kept whole.
            String entryValue = file.getName().replaceAll(".plan$", "");
            CruxPlanId cruxPlanId = new CruxPlanId(cruxPlanProviderType, entryValue);
            CruxPlan cruxPlan = new CruxPlan(cruxPlanId, file);

            rval.add(cruxPlan);
        }

        return rval;
    }

    /**
     * Math.round returns a long, narrowed to int here; 2.5 gives 3 and -1.0 stays -1.
     */
    private static int toInt(double d) {
        return (int) Math.round(d);
    }

    /**
     * Gives 0 for any negative time; otherwise formats the instant as yyyyMMdd in the default time
     * zone and parses it into an eight-digit integer, falling back to 0 if parsing fails.
     */
    private static int toScheduledDay(long timeMs) {
        if (timeMs < 0) {
            return 0;
        }

        TimeZone tz = TimeZone.getDefault();

        String format = TimeInstant.fromMs(timeMs).format("yyyyMMdd", tz);

        Integer scheduledDay = Convert.toInt(format);

        if (scheduledDay == null) {
            Log.e(TAG, "toScheduledDay FAILED", format);
            return 0;
        }

        return scheduledDay;
    }


    //
    // JNI Methods
    //

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private native void add_delta_work(long cppObj, long deltaTimeMs, double deltaDistanceM);

    private native boolean deselect_plan(long cppObj);

    private native double get_action_value_num_mid(long cppObj, int cruxPlanActionType, double defaultValue);

    private native String get_action_value_str(long cppObj, int cruxPlanActionType);

    private native double get_action_value_num(long cppObj, int cruxPlanActionType, double defaultValue);

    private native double get_interval_distance_remaining_m(long cppObj);

    private native double get_interval_duration_remaining_sec(long cppObj);

    private native double get_progress_sec(long cppObj);

    private native int get_scale_percent(long cppObj);

    private native String get_selected(long cppObj);

    private native double get_value(long cppObj, int cruxDataTypeCode, double defaultValue);

    private native boolean is_live(long cppObj);

    private native void query_plans(long cppObj, int requestId, int scheduledDayMin, int scheduledDayMax);

    private native void register_folder(long cppObj, @NonNull String folderPath);

    private native boolean select_plan(long cppObj, @NonNull String planPath);

    private native void set_ftp(long cppObj, int ftpW);

    private native boolean set_scale_percent(long cppObj, int scalePercent);

    private native void set_value(long cppObj, int cruxTriggerTypeCode, double value);

    private native boolean skip_to_progress_sec(long cppObj, int whenSec);

    /**
     * Sentinel passed as the native default so the nullable getters can tell a missing value from
     * a real number.
     */
    private final static double UNSETD = Double.MAX_VALUE;

    /**
     * Outcome of selectPlanSync; fromCode matches by the stored code, not by ordinal.
     */
    public enum CruxPlanManagerSelectPlanResult {
        SUCCESS(0),
        FAILED(1),
        PLAN_NOT_FOUND(2),
        ;

        /**
         * Cached once because values() builds a new array on each call.
         */
        @NonNull
        public final static CruxPlanManagerSelectPlanResult[] VALUES = CruxPlanManagerSelectPlanResult.values();

        private final int code;

        CruxPlanManagerSelectPlanResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        @NonNull
        public static CruxPlanManagerSelectPlanResult fromCode(int code, @NonNull CruxPlanManagerSelectPlanResult defaultVal) {
            CruxPlanManagerSelectPlanResult rval = fromCode(code);
            return rval != null ? rval : defaultVal;
        }

        @Nullable
        public static CruxPlanManagerSelectPlanResult fromCode(int code) {
            // Linear scan over the cached array; null for an unknown code.
            for (CruxPlanManagerSelectPlanResult val : VALUES) {
                if (val.code == code) return val;
            }
            return null;
        }
    }
}
