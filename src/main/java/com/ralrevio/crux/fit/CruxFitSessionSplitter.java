/*
 * Wraps a native object created from an input and an output FIT path, and runs its parse either on
 * the calling thread or on a background task. splitFile calls the native parse directly.
 * splitFileAsync runs that same call through AsyncTask and reports a boolean to a callback. mTask
 * is the shared state that allows only one asynchronous run at a time.
 */
package com.ralrevio.crux.fit;

import android.annotation.SuppressLint;

import com.ralrevio.common.android.AsyncTask;
import com.ralrevio.common.log.Log;
import com.ralrevio.crux.CruxObject;

public class CruxFitSessionSplitter extends CruxObject {
    private static final String TAG = "CruxFitSessionSplitter";

    public interface CruxFitSessionSplitterCallback {
        void onComplete(boolean success);
    }

    private AsyncTask mTask;

    public CruxFitSessionSplitter(String inputFitPath, String outpuFitPath) {
        initCppObj(create_cpp_obj(inputFitPath, outpuFitPath));
    }

    public boolean splitFile() {
        return parse_all(mCppObj);
    }

    @SuppressLint("StaticFieldLeak")
    public void splitFileAsync(final CruxFitSessionSplitterCallback callback) {
        // A second call while a task is running is logged and dropped, and its callback is never
        // invoked.
        if (mTask != null) {
            Log.e(TAG, "splitFileAsync busy");
            return;
        }

        mTask = new AsyncTask<Void, Void, Boolean>(TAG, "splitFileAsync") {
            @Override
            public Boolean onBackground(Void[] voids) {
                return splitFile();
            }

            @Override
            public void onComplete(Boolean success, boolean wasCancelled) {
                // A null result is reported to the callback as false.
                if (success == null) {
                    success = Boolean.FALSE;
                }
                // Cleared before the callback runs, so the callback itself may start a new split.
                mTask = null;
                callback.onComplete(success);
            }
        }.start();
    }

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    private native long create_cpp_obj(String inputFitPath, String outputFitPath);

    private native void destroy_cpp_obj(long cppObj);

    private native boolean parse_all(long cppObj);
}
