/*
 * Detects work on the Android main thread by comparing the current thread's looper with the main
 * looper. Threads without a looper count as not main, and assertWorker only logs an error with a
 * stack trace rather than throwing.
 */
package com.ralrevio.common.threading;

import android.os.Looper;

import com.ralrevio.common.log.Log;

public abstract class ThreadChecker {

    private static final String TAG = "ThreadChecker";

    public static void assertWorker() {
        if (isOnMainThread()) {
            Log.e(TAG, "Worker function on main thread");
            Log.stackTrace();
        }
    }

    public static boolean isOnMainThread() {
        Looper myLooper = Looper.myLooper();
        return (myLooper != null) && myLooper.equals(Looper.getMainLooper());
    }

}
