/*
 * Tracks the increments minus the decrements, its peak and the total number of increments, all
 * under the ML lock. It logs these at verbose level on the first step up and whenever the current
 * count is a multiple of mLimit.
 */
package com.ralrevio.common.log;

/**
 * Counts increments and decrements, logging the current, max and total counts every mLimit steps.
 * 
 */
public class LogCounter {

    public static class MustLock {
        public long max;
        public long total;
        public long current;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    public final String mTag;
    public final int mLimit;

    public LogCounter(String tag, int printAndTestLimit) {
        mTag = "LogCounter-" + tag;
        mLimit = printAndTestLimit;
    }

    public void decrement() {
        synchronized (ML) {
            ML.current--;
            // mLimit must be nonzero or this modulo throws ArithmeticException; reaching zero, or
            // a negative multiple, also logs.
            if ((ML.current % mLimit) == 0) {
                Log.v(mTag, "decrement", ML.current, ML.max, ML.total);
            }
        }
    }

    public void increment() {
        synchronized (ML) {
            ML.current++;
            ML.total++;
            if (ML.current > ML.max) {
                ML.max = ML.current;
            }
            // With a limit of 100 this logs at counts 1, 100, 200 and so on; the ==1 test
            // short-circuits before the modulo.
            if ((ML.current == 1) || ((ML.current % mLimit) == 0)) {
                Log.v(mTag, "increment", ML.current, ML.max, ML.total);
            }
        }
    }

}
