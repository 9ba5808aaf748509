/*
 * Wraps the platform AsyncTask so that every task is timed, logged and counted per tag. start or
 * startSerial records the start time, doInBackground registers the tag before running
 * onBackground, and onPostExecute or onCancelled deregisters it with the elapsed time before
 * calling onComplete. A shared concurrent map holds one synchronized Stats record per tag, and
 * dumpStats writes them out as CSV.
 */
package com.ralrevio.common.android;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.LogCounter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A more robust version of the AsyncTask class which improves debugging.
 */
public abstract class AsyncTask<Params, Result> extends android.os.AsyncTask<Params, Void, Result> {

    private static final String TAG = "AsyncTask";
    
    // ---------------------------------------------------------------------------------------------
    // Registering tasks
    // ---------------------------------------------------------------------------------------------

    private final static ConcurrentHashMap<String, Stats> sStats = new ConcurrentHashMap<>();

    /**
     * Counters for one tag: tasks now running, the peak of that count, all registrations, and the
     * summed run time of finished tasks.
     */
    public static class Stats {

        public int total = 0;

        public int max = 0;

        public int current = 0;

        public long totalMs = 0;

        private Stats() { }

        public synchronized int getTotal() {
            return total;
        }

        public synchronized int getMax() {
            return max;
        }

        public synchronized int getCurrent() {
            return current;
        }

        /**
         * total counts every registration, including tasks still running, so 900 ms over 3
         * registrations gives 300.
         */
        public synchronized long getAvgMs() {
            return total == 0 ? 0 : totalMs / total;
        }

        public synchronized void register() {
            current++;
            total++;
            if (current > max) {
                max = current;
            }
        }

        /**
         * The floor at zero covers a task cancelled before doInBackground ran: it is deregistered
         * without ever being registered.
         */
        public synchronized void deregister(long elapsedMs) {
            if (current > 0) {
                current--;
            }
            totalMs += elapsedMs;
        }

    }

    /**
     * putIfAbsent settles a race between two threads that both see no entry. The loser adopts the
     * stored Stats, so no registrations are lost.
     */
    public static void registerTask(String tag) {
        Stats stats = sStats.get(tag);
        if (stats == null) {
            stats = new Stats();
            Stats existing = sStats.putIfAbsent(tag, stats);
            if (existing != null) {
                stats = existing;
            }
        }
        stats.register();
    }

    public static void deregisterTask(String tag, long elapsedMs) {
        Stats stats = sStats.get(tag);
        if (stats != null) {
            stats.deregister(elapsedMs);
        }
        else {
            Log.e(TAG, "deregisterTask no task", tag);
        }
    }

    /**
     * Writes one CSV row per tag, ending in a trailing comma, after a header row. The map is read
     * while tasks may still update it.
     */
    public static void dumpStats(StringBuilder sb) {
        sb.append("Task,Current,Max,Total,AvgMs\n");

        Set<Map.Entry<String, Stats>> entrySet = sStats.entrySet();

        for (Map.Entry<String, Stats> entry : entrySet) {
            sb.append(entry.getKey());
            
            Stats stats = entry.getValue();
            sb.append(",").append(stats.getCurrent());
            sb.append(",").append(stats.getMax());
            sb.append(",").append(stats.getTotal());
            sb.append(",").append(stats.getAvgMs());

            sb.append(",");
            sb.append("\n");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // AsyncTask methods
    // ---------------------------------------------------------------------------------------------

    private final String mParentTag;
    
    private final String mTag;

    private final String mTaskName;

    /**
     * Uptime in milliseconds set by start or startSerial. Zero means neither was called.
     */
    private long mStartTimeMs;
    
    private final static LogCounter sLogCounter = new LogCounter(TAG, 20);

    /**
     * Stats are keyed by parentTag-taskName, so "Ui" and "Load" give "Ui-Load", and all tasks
     * sharing that pair share one Stats row.
     */
    public AsyncTask(String parentTag, String taskName) {
        mParentTag = parentTag;
        mTaskName = taskName;
        mTag = parentTag + "-" + taskName;
    }

    /**
     * Runs on the shared thread pool, so tasks can run in parallel. The time is taken before
     * queuing, so each elapsed figure includes the wait for a thread.
     */
    public final AsyncTask<Params, Result> start(Params... values) {
        Log.v(mParentTag, ">> AsyncTask", mTaskName, "start");
        mStartTimeMs = TimePeriod.upTimeMs();
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, values);
        return this;
    }

    /**
     * execute uses the platform's default executor, whereas start always picks the thread pool.
     */
    public final AsyncTask<Params, Result> startSerial(Params... values) {
        Log.v(mParentTag, ">> AsyncTask", mTaskName, "start");
        mStartTimeMs = TimePeriod.upTimeMs();
        execute(values);
        return this;
    }

    public final String TAG() {
        return mTag;
    }

    public abstract Result onBackground(Params[] params);

    public void onComplete(Result result, boolean cancelled) { }

    /**
     * Runs on the worker thread. The logged elapsed time is only the wait from start to here,
     * because registration happens only now.
     */
    @Override
    public final Result doInBackground(Params[] params) {
        Log.v(mParentTag, "<< AsyncTask", mTaskName, "onBackground", TimePeriod.upTimeElapsedMs(mStartTimeMs) + "ms");
        sLogCounter.increment();
        registerTask(mTag);
        return onBackground(params);
    }

    /**
     * Runs instead of onPostExecute after cancel, with whatever onBackground returned, or null if
     * it never ran.
     */
    @Override
    public final void onCancelled(Result result) {
        if (mStartTimeMs == 0)
            Log.assert_("Must be started with start/startSerial");
        
        long elapsedMs = TimePeriod.upTimeElapsedMs(mStartTimeMs);
        Log.v(mParentTag, "<< AsyncTask", mTaskName, "onComplete (cancelled) took", elapsedMs + "ms");
        deregisterTask(mTag, elapsedMs);
        onComplete(result, true);
    }
    
    @Override
    public final void onPostExecute(Result result) {
        if (mStartTimeMs == 0)
            Log.assert_("Must be started with start/startSerial");
        
        long elapsedMs = TimePeriod.upTimeElapsedMs(mStartTimeMs);
        Log.v(mParentTag, "<< AsyncTask", mTaskName, "onComplete took", elapsedMs + "ms");
        deregisterTask(mTag, elapsedMs);
        onComplete(result, false);
    }

}
