/*
 * Wraps the package's Log calls so each message carries the calling thread id and an optional
 * prefix. A message is emitted only when both the global level from Log.getLogLevel() and this
 * instance's own mLocalLogLevel allow it. Each level method checks both thresholds, builds the
 * text with buildMsg and forwards it to the matching Log call under mTag. Instance methods
 * synchronize on the Logger, so one instance's prefix and level are read consistently while a
 * message is built.
 */
package com.ralrevio.common.log;

import java.text.DecimalFormat;
import java.text.Format;

/**
 * Class extends normal Log logic with the calling thread id and an optional prefix on every message.
 * 
 * Message format: [ThreadId] [Prefix] args
 * 
 * Logger logger = new Logger(TAG).setPrefix(prefix);
 */
public class Logger {

    /**
     * Shared two-decimal format for Double and Float arguments, so 3.14159 becomes "3.14" and 2.0f
     * becomes "2.00"; buildMsg locks on it before formatting.
     */
    public static final DecimalFormat DF2 = new DecimalFormat("0.00");

    /**
     * Implement this interface to wrap objects with easy log referencing.
     */
    public interface Provider {

        String getLogPrefix();
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the Logger that created it;
     * setPrefix wraps the plain prefix string in one.
     */
    public class ProviderInstance implements Provider {

        public final String prefix;

        public ProviderInstance(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public String getLogPrefix() {
            return prefix;
        }
    }

    /**
     * Null until setPrefix is called; while null, messages carry only the thread id.
     */
    public Provider mPrefix;

    /**
     * Compared against the Android priority constants, VERBOSE (2) up to ERROR (6). The default of
     * -1 lets every level through, while setting it to WARN (5) silences v, d and i but keeps w
     * and e.
     */
    public int mLocalLogLevel = -1;

    public final String mTag;

    // ----------------------------------------------------------------------
    // Life Cycle
    // ----------------------------------------------------------------------

    public Logger(final String tag) {
        mTag = tag.replaceAll(" ", "-"); // 'Name 09C5 [Tag]' -> 'Name-09C5-[Tag]'
    }

    // ----------------------------------------------------------------------
    // Basic Logging
    // ----------------------------------------------------------------------

    public synchronized void d(final Object... args) {
        // Both the global and the local threshold must be at or below DEBUG, and the message
        // string is built only when it will actually be logged.
        if ((Log.getLogLevel() <= android.util.Log.DEBUG) && (mLocalLogLevel <= android.util.Log.DEBUG)) {
            String msg = buildMsg(mPrefix, args);
            Log.d(mTag, msg);
        }
    }

    /**
     * Logs at debug when cond holds and escalates the same arguments to error when it does not; ie
     * and ve follow the same pattern.
     */
    public synchronized void de(final boolean cond, final Object... args) {
        if (cond) {
            d(args);
        } else {
            e(args);
        }
    }

    public synchronized void e(final Object... args) {
        if ((Log.getLogLevel() <= android.util.Log.ERROR) && (mLocalLogLevel <= android.util.Log.ERROR)) {
            String msg = buildMsg(mPrefix, args);
            Log.e(mTag, msg);
        }
    }

    /**
     * After logging the error, throws and catches a local exception only to print the current call
     * stack to standard error through printStackTrace, not through Log.
     */
    public synchronized void es(final Object... args) {
        e(args);
        try {
            throw new Exception("Logger Stack Trace");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized String getTag() {
        return mTag;
    }

	public synchronized void i(final Object... args) {
        if ((Log.getLogLevel() <= android.util.Log.INFO) && (mLocalLogLevel <= android.util.Log.INFO)) {
            String msg = buildMsg(mPrefix, args);
            Log.i(mTag, msg);
        }
    }

	public synchronized void ie(final boolean cond, final Object... args) {
        if (cond) {
            i(args);
        } else {
            e(args);
        }
    }

    /**
     * Lets callers skip building costly arguments when verbose output would be dropped; v uses the
     * same check.
     */
    public synchronized boolean isv() {
        return (Log.getLogLevel() <= android.util.Log.VERBOSE) && (mLocalLogLevel <= android.util.Log.VERBOSE);
    }

    /**
     * Replaces any earlier prefix and returns this, so it can be chained after the constructor.
     */
    public synchronized Logger setPrefix(final String prefix) {
        mPrefix = new ProviderInstance(prefix);
        return this;
    }

    public synchronized void v(final Object... args) {
        if (isv()) {
            String msg = buildMsg(mPrefix, args);
            Log.v(mTag, msg);
        }
    }

	public synchronized void ve(final boolean cond, final Object... args) {
        if (cond) {
            v(args);
        } else {
            e(args);
        }
    }

    public synchronized void w(final Object... args) {
        if ((Log.getLogLevel() <= android.util.Log.WARN) && (mLocalLogLevel <= android.util.Log.WARN)) {
            String msg = buildMsg(mPrefix, args);
            Log.w(mTag, msg);
        }
    }

    /**
     * Static and synchronized on the Logger class rather than an instance, and it does not go
     * through buildMsg.
     */
    public static synchronized void assert_(final Object... args) {
        Log.assert_(args);
    }

    // ----------------------------------------------------------------------
    //
    // ----------------------------------------------------------------------

    public static String buildMsg(final Provider prefix, final Object... args) {
        StringBuilder sb = new StringBuilder();

        // Thread id comes first, then the bracketed prefix, then each argument followed by a
        // space. With thread 12, prefix "conn" and args ("rate", 1.234, 7), the result after the
        // final trim is "[12] [conn] rate 1.23 7".
        sb.append("[").append(Thread.currentThread().getId()).append("] ");
        if ((prefix != null)) {
            sb.append("[").append(prefix.getLogPrefix()).append("] ");
        }

        for (final Object arg : args) {
            if ((arg instanceof Double) || (arg instanceof Float)) {
                synchronized (DF2) {
                    sb.append(DF2.format(arg)).append(" "); // Format.format not thread-safe
                }
            } else {
                sb.append(arg).append(" ");
            }
        }

        // Trimming drops the space after the last argument; with no arguments and no prefix the
        // result is just the bracketed thread id, such as "[12]".
        return sb.toString().trim();
    }

}
