/*
 * Poller that runs a supplied Runnable on each poll, on the thread of the given looper. main
 * builds one on the main looper, and it still needs start to begin polling.
 */
package com.ralrevio.common.threading;

import android.os.Looper;

public class RunPoller extends Poller {

    public final Runnable runnable;

    public RunPoller(int pollTimeMs, Looper looper, String name, Runnable runnable) {
        super(pollTimeMs, looper, name);
        this.runnable = runnable;
    }

    @Override
    public final void onPoll() {
        runnable.run();
    }

    public static RunPoller main(int pollTimeMs, String name, Runnable runnable) {
        return new RunPoller(pollTimeMs, Looper.getMainLooper(), name, runnable);
    }
}
