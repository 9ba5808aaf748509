/*
 * Runs a dedicated HandlerThread at a chosen priority and posts runnables to a Handler on its
 * looper. start creates the thread and handler, and post and postDelayed forward to that handler
 * while it exists. stop halts any poller, quits the thread and clears both references, so a later
 * start builds fresh ones. All mutable state lives in ML, and every access to it synchronizes on
 * ML.
 */
package com.ralrevio.common.threading;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.ralrevio.common.log.Log;

public class HandlerThreadPoster {

    public final String TAG;

    public final String mName;

    public final int mPriority;

    /**
     * Fields are read or written only while holding the lock on the enclosing instance's ML.
     */
    public static class MustLock {

        public HandlerThread handlerThread;

        public android.os.Handler handler;

        public Poller poller;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    public HandlerThreadPoster(String name) {
        mName = name;
        TAG = "HandlerThreadPoster-" + mName;
        // Without an explicit priority, the thread runs at the Android background thread priority.
        mPriority = Process.THREAD_PRIORITY_BACKGROUND;
    }

    public HandlerThreadPoster(String name, int priority) {
        mName = name;
        TAG = "HandlerThreadPoster-" + mName;
        mPriority = priority;
    }

    public android.os.Handler getHandler() {
        synchronized (ML) {
            return ML.handler;
        }
    }

    public Looper getLooper() {
        synchronized (ML) {
            HandlerThread ht = ML.handlerThread;
            // Null before start and after stop.
            return ht == null ? null : ht.getLooper();
        }
    }

    public boolean post(Runnable r) {
        synchronized (ML) {
            android.os.Handler h = ML.handler;
            // Before start or after stop there is no handler, so the runnable is dropped and false
            // is returned; postDelayed behaves the same way.
            if (h == null) {
                Log.e(TAG, "post no handler");
                return false;
            }
            return h.post(r);
        }
    }

    public boolean postDelayed(Runnable r, long delayMillis) {
        synchronized (ML) {
            android.os.Handler h = ML.handler;
            if (h == null) {
                Log.e(TAG, "post no handler");
                return false;
            }
            return h.postDelayed(r, delayMillis);
        }
    }

    public HandlerThreadPoster start() {

        synchronized (ML) {
            if (ML.handlerThread == null) {
                ML.handlerThread = new HandlerThread(mName, mPriority);
                ML.handlerThread.start();
                // HandlerThread.getLooper waits until the new thread has prepared its looper, so
                // the handler is ready to use when start returns.
                ML.handler = new android.os.Handler(ML.handlerThread.getLooper());
            } else {
                Log.w(TAG, "start already started");
            }
            return this;
        }
    }

    public void stop() {
        synchronized (ML) {
            // Any poller is halted first, while the thread is still alive.
            stopPolling();

            if (ML.handlerThread != null) {
                // quit discards messages still queued, so runnables posted but not yet run never
                // execute.
                ML.handlerThread.quit();
                ML.handlerThread = null;
                ML.handler = null;
            } else {
                Log.w(TAG, "stop already stopped");
            }
        }
    }

    // ----------------------------------------------------------------------
    //
    // ----------------------------------------------------------------------

    public void stopPolling() {
        synchronized (ML) {
            if (ML.poller != null) {
                ML.poller.stop();
                ML.poller = null;
            } else {
                Log.d(TAG, "stopPolling already stopped");
            }
        }
    }

}
