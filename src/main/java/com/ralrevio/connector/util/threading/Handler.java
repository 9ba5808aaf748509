/*
 * Keeps the older package name working by subclassing the common Handler, passing constructor
 * arguments straight through.
 */
package com.ralrevio.connector.util.threading;

import android.os.Looper;

/**
 * Replace {@link com.ralrevio.common.threading.Handler}
 */
@Deprecated
public class Handler extends com.ralrevio.common.threading.Handler {

    @Deprecated
    public Handler(String name) {
        super(name);
    }

    @Deprecated
    public Handler(Looper looper, String name) {
        super(looper, name);
    }

    @Deprecated
    public static Handler main(String name) {
        // Uses the main looper, so work posted here runs on the main thread.
        return new Handler(Looper.getMainLooper(), name);
    }
}
