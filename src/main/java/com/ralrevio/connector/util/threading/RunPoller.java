/*
 * Keeps the older package name working by subclassing the common RunPoller, forwarding period,
 * looper, name and runnable unchanged.
 */
package com.ralrevio.connector.util.threading;

import android.os.Looper;

/**
 * Replace {@link com.ralrevio.common.threading.RunPoller}
 */
@Deprecated
public class RunPoller extends com.ralrevio.common.threading.RunPoller  {

    @Deprecated
    public RunPoller(int period, Looper looper, String name, Runnable runnable) {
        super(period, looper, name, runnable);
    }


    @Deprecated
    public static RunPoller main(int period, String name, Runnable runnable) {
        // Passes the main looper in place of a caller-chosen one.
        return new RunPoller(period, Looper.getMainLooper(), name, runnable);
    }
}
