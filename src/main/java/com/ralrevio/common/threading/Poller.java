/*
 * Calls onPoll every pollTimeMs milliseconds by posting one shared runnable to a Handler. start
 * sets the running flag and schedules the first run. Each run re-posts itself before calling
 * onPoll, and stop clears the flag and removes the pending post. Running state, interval and poll
 * count live in ML under its lock, while onPoll runs outside that lock on the handler's thread. A
 * static set records the handler tag of each running poller for dumpStats.
 */
package com.ralrevio.common.threading;

import android.os.Looper;

import com.ralrevio.common.log.Log;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class Poller {

    private final static String TAG = "Poller";

    /**
     * Keyed by handler tag, so two pollers with the same name share one entry, and stopping either
     * one removes it.
     */
    private final static CopyOnWriteArraySet<String> sPollers = new CopyOnWriteArraySet<>();

    private final MustLock ML = new MustLock();

    public static class MustLock {

        public int pollTimeMs;

        public long pollCount = 0;

        public boolean running = false;

        private MustLock() {
        }
    }

    private final Runnable mPollRunnable = new Runnable() {

        @Override
        public synchronized void run() {
            boolean runPoll = false;
            synchronized (ML) {
                // A run already dispatched when stop clears the flag skips onPoll. Otherwise the
                // next poll is queued before onPoll, so onPoll's own duration does not stretch the
                // interval unless it runs longer than the interval.
                if (ML.running) {
                    runPoll = true;
                    ML.pollCount++;
                    schedulePoll();
                }
            }

            if (runPoll) {
                // Called without holding ML, so onPoll may call stop, start or setPollTimeMs.
                onPoll();
            }
        }
    };

    private final Handler mPollHandler;

    public Poller(int pollTimeMs, String name) {
        ML.pollTimeMs = pollTimeMs;
        mPollHandler = new Handler(name);
    }

    public Poller(int pollTimeMs, Looper looper, String name) {
        ML.pollTimeMs = pollTimeMs;
        mPollHandler = new Handler(looper, name);
    }

    public synchronized long getPollCount() {
        synchronized (ML) {
            return ML.pollCount;
        }
    }

    public synchronized long getPollCountMs() {
        synchronized (ML) {
            // Gives approximate elapsed time using the current interval: 30 polls at 500 ms give
            // 15000 ms, and getPollCountSec gives 15.
            return ML.pollCount * ML.pollTimeMs;
        }
    }

    public synchronized long getPollCountSec() {
        return getPollCountMs() / 1000L;
    }

    public synchronized boolean isPolling() {
        synchronized (ML) {
            return ML.running;
        }
    }

    public synchronized void resetPollCount() {
        synchronized (ML) {
            ML.pollCount = 0L;
        }
    }

    public synchronized void restart() {
        restart(false);
    }

    public synchronized void restart(boolean runNow) {
        synchronized (ML) {
            stop();
            start(runNow);
        }
    }

    public synchronized void setPollTimeMs(int pollTimeMs) {
        synchronized (ML) {
            ML.pollTimeMs = pollTimeMs;
            // restart stops and starts the poller, so the new interval applies at once, the count
            // resets to 0, and a poller that was stopped is started as well.
            restart();
        }
    }

    public synchronized boolean start() {
        return start(false);
    }

    public synchronized boolean start(boolean runNow) {
        synchronized (ML) {
            if (!ML.running) {
                ML.running = true;
                ML.pollCount = 0;
                // runNow posts the first poll immediately; otherwise the first poll waits one
                // interval.
                if (runNow) {
                    mPollHandler.post(mPollRunnable);
                } else {
                    schedulePoll();
                }

                String tag = mPollHandler.getLogTag();
                if (sPollers.add(tag)) {
                    Log.v(TAG, "start", tag, sPollers.size(), "pollers running");
                } else {
                    Log.v(TAG, "start", tag, "duplicate name", sPollers.size(), "pollers running");
                }

                return true;
            }
        }
        // Returns false and changes nothing when the poller is already running.
        return false;
    }

    public synchronized boolean stop() {
        synchronized (ML) {
            boolean wasRunning = ML.running;
            ML.running = false;
            // Removes the pending post even if the poller was not running; the result tells
            // whether it was running.
            mPollHandler.removeCallbacks(mPollRunnable);
            if (wasRunning) {
                sPollers.remove(mPollHandler.getLogTag());
                Log.v(TAG, "stop", sPollers.size(), "pollers running");
            }
            return wasRunning;
        }
    }

    // ----------------------------------------------------------------------
    //
    // ----------------------------------------------------------------------

    public final void schedulePoll() {
        synchronized (ML) {
            // Removing first keeps at most one pending post, and an interval of 0 posts with no
            // delay.
            mPollHandler.removeCallbacks(mPollRunnable);
            mPollHandler.postDelayed(mPollRunnable, ML.pollTimeMs);
        }
    }

    public abstract void onPoll();

    // ----------------------------------------------------------------------
    //
    // ----------------------------------------------------------------------

    public static void dumpStats(StringBuilder sb) {
        sb.append(sPollers.size()).append(" pollers running\n");
        // CopyOnWriteArraySet iterates over a snapshot, so concurrent start or stop calls do not
        // disturb the dump.
        for (String poller : sPollers) {
            sb.append(poller).append("\n");
        }
    }
}
