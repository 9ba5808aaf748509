/*
 * Android Handler that increments a LogCounter before dispatching every message; the counter is
 * created with tag "Handler-" plus the name and the value 50. The one-argument constructor binds
 * to the calling thread's looper, while main builds one on the main looper. Poller uses getLogTag
 * as its registry key.
 */
package com.ralrevio.common.threading;

import android.os.Looper;
import android.os.Message;

import com.ralrevio.common.log.LogCounter;

public class Handler extends android.os.Handler {

    public final String TAG;

    public final LogCounter mLogCounter;

    public Handler(final String name) {
        super();
        TAG = "Handler-" + name;

        mLogCounter = new LogCounter(TAG, 50);
    }

    public Handler(final Looper looper, String name) {
        super(looper);
        TAG = "Handler-" + name;

        mLogCounter = new LogCounter(TAG, 50);
    }

    @Override
    public void dispatchMessage(Message msg) {
        mLogCounter.increment();
        super.dispatchMessage(msg);
    }

    public String getLogTag() {
        return TAG;
    }

    public static Handler main(String name) {
        return new Handler(Looper.getMainLooper(), name);
    }
}
