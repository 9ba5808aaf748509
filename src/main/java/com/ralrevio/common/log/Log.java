/*
 * Leveled logging helpers that take a tag and up to five message parts. A v, d, i, w or e call
 * passes only when its android.util.Log level is at or above sSysLogLevel and its tag is not in
 * sDenyTags; it then joins its parts through fixMsg into one string prefixed with the current
 * thread id. The de, ie and ve variants use a flag to choose between a lower level and the error
 * level. assert_, stackTrace and buildMsg are debugging aids that use the same thread-id prefix.
 */
package com.ralrevio.common.log;

import java.text.DecimalFormat;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Log {

    /** When true, assert_ throws instead of only printing the stack trace. */
    public static boolean sDebugBuild = false;

    /**
     * Threshold compared against the android.util.Log constants, from VERBOSE (2) up to ERROR (6);
     * with the default WARN, only w and e calls pass the level check.
     */
    public static int sSysLogLevel = android.util.Log.WARN;

    /**
     * Tags listed here are skipped at every level; the copy-on-write list lets contains run while
     * another thread adds or removes tags, without locking by callers.
     */
    public static CopyOnWriteArrayList<String> sDenyTags = new CopyOnWriteArrayList<String>();

    /**
     * DecimalFormat is not thread-safe, so buildMsg synchronizes on this shared instance; "0.00"
     * turns 3.14159 into "3.14" and 2.0 into "2.00".
     */
    public static final DecimalFormat DF2 = new DecimalFormat("0.00");

    public static void assert_(Object... msg) {
        String s = buildMsg(msg);
        if (sDebugBuild) {
            throw new AssertionError(s);
        } else {
            // The AssertionError is thrown and caught at once, only to print its stack trace with
            // a "HANDLED" prefix, so the caller carries on.
            try {
                throw new AssertionError("HANDLED " + s);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static String buildMsg(Object... args) {
        StringBuilder sb = new StringBuilder();

        // Same thread-id prefix as fixMsg, e.g. "[12] " on thread 12.
        sb.append("[").append(Thread.currentThread().getId()).append("] ");

        for (Object arg : args) {
            // Only Double and Float go through the formatter; other values are appended as their
            // string form, and null appears as "null".
            boolean needsFormatting = (arg instanceof Double) || (arg instanceof Float);

            if (needsFormatting) {
                synchronized (DF2) {
                    sb.append(DF2.format(arg)).append(" ");
                }
            } else {
                sb.append(arg).append(" ");
            }
        }
        // trim drops the space left after the last argument, along with any trailing whitespace in
        // that argument's own text.
        return sb.toString().trim();
    }

    public static void d(String tag, Object message) {
        // DEBUG (3) passes only when the threshold is DEBUG or VERBOSE; at the default WARN this
        // test fails and the deny list is never checked.
        if (android.util.Log.DEBUG >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message);
            }
        }
    }

    public static void d(String tag, Object message, Object other) {
        if (android.util.Log.DEBUG >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message, other);
            }
        }
    }

    public static void d(String tag, Object message, Object other, Object more) {
        if (android.util.Log.DEBUG >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message, other, more);
            }
        }
    }

    public static void d(String tag, Object message, Object other, Object more, Object extra) {
        if (android.util.Log.DEBUG >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message, other, more, extra);
            }
        }
    }

    /**
     * Logs at DEBUG level if the boolean argument is true otherwise SYSERROR.
     * 
     * @param tag
     * @param isDebug
     * @param message
     * @param other
     * @param more
     * @param extra
     */
    public static void de(String tag, boolean isDebug, Object message, Object other, Object more, Object extra) {
        // With isDebug false the message goes through e, which passes at the default WARN
        // threshold where d would not.
        if (isDebug) {
            d(tag, message, other, more, extra);
        } else {
            e(tag, message, other, more, extra);
        }
    }

    public static void e(String tag, Object message) {
        // ERROR is the highest of these levels, so e passes at every threshold up to ERROR, and
        // only the deny list can stop it.
        if (android.util.Log.ERROR >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message);
            }
        }
    }

    public static void e(String tag, Object message, Object other) {
        if (android.util.Log.ERROR >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message, other);
            }
        }
    }

    public static void e(String tag, Object message, Object other, Object more) {
        if (android.util.Log.ERROR >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message, other, more);
            }
        }
    }

    public static void e(String tag, Object message, Object other, Object more, Object extra) {
        if (android.util.Log.ERROR >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message, other, more, extra);
            }
        }
    }

    /**
     * Callers can also change this threshold directly through the public sSysLogLevel field.
     */
    public static int getLogLevel() {
        return sSysLogLevel;
    }

    public static void i(String tag, Object message) {
        // INFO (4) passes when the threshold is INFO or lower.
        if (android.util.Log.INFO >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message);
            }
        }
    }

    public static void i(String tag, Object message, Object other) {
        if (android.util.Log.INFO >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message, other);
            }
        }
    }

    public static void i(String tag, Object message, Object other, Object more) {
        if (android.util.Log.INFO >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message, other, more);
            }
        }
    }

    public static void i(String tag, Object message, Object other, Object more, Object extra) {
        if (android.util.Log.INFO >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message, other, more, extra);
            }
        }
    }

    /**
     * Logs at INFO level if the boolean argument is true otherwise SYSERROR.
     * 
     * @param tag
     * @param isInfo
     * @param message
     */
    public static void ie(String tag, boolean isInfo, Object message) {
        // The flag chooses the level, not whether to log: a false flag still logs, at the error
        // level.
        if (isInfo) {
            i(tag, message);
        } else {
            e(tag, message);
        }
    }

    /**
     * Logs at INFO level if the boolean argument is true otherwise SYSERROR.
     * 
     * @param tag
     * @param isInfo
     * @param message
     * @param extra
     */
    public static void ie(String tag, boolean isInfo, Object message, Object extra) {
        if (isInfo) {
            i(tag, message, extra);
        } else {
            e(tag, message, extra);
        }
    }

    /**
     * Logs at INFO level if the boolean argument is true otherwise SYSERROR.
     * 
     * @param tag
     * @param isInfo
     * @param message
     * @param other
     * @param more
     * @param extra
     */
    public static void ie(String tag, boolean isInfo, Object message, Object other, Object more, Object extra) {
        if (isInfo) {
            i(tag, message, other, more, extra);
        } else {
            e(tag, message, other, more, extra);
        }
    }

    /**
     * Should we even execute logs which will only produce verbose logs.
     */
    public static boolean isv() {
        // True only at a threshold of VERBOSE or lower, the same test the v methods make, so
        // callers can skip building costly verbose arguments.
        return Log.sSysLogLevel <= android.util.Log.VERBOSE;
    }

    public static void stackTrace() {
        try {
            // The exception exists only to capture and print the current call stack; nothing
            // reaches the caller.
            throw new Exception("Log Stack Trace");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void v(String tag, Object message) {
        // VERBOSE (2) is the lowest level, so v passes only when the threshold is VERBOSE or
        // below.
        if (android.util.Log.VERBOSE >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message);
            }
        }
    }

    public static void v(String tag, Object message, Object other) {
        if (android.util.Log.VERBOSE >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message, other);
            }
        }
    }

    public static void v(String tag, Object message, Object other, Object more) {
        if (android.util.Log.VERBOSE >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message, other, more);
            }
        }
    }

    public static void v(String tag, Object message, Object other, Object more, Object extra) {
        if (android.util.Log.VERBOSE >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message, other, more, extra);
            }
        }
    }

    public static void v(String tag, Object message, Object other, Object more, Object extra, Object extra2) {
        if (android.util.Log.VERBOSE >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message, other, more, extra, extra2);
            }
        }
    }

    /**
     * Logs at VERBOSE level is the boolean argument is true otherwise SYSERROR.
     * 
     * @param tag
     * @param isVerbose
     * @param message
     * @param other
     */
    public static void ve(String tag, boolean isVerbose, Object message, Object other) {
        // A false isVerbose routes the message to e, so it passes even when verbose messages are
        // filtered out.
        if (isVerbose) {
            Log.v(tag, message, other);
        } else {
            Log.e(tag, message, other);
        }
    }

    public static void ve(String tag, boolean isVerbose, Object message, Object other, Object more) {
        if (isVerbose) {
            Log.v(tag, message, other, more);
        } else {
            Log.e(tag, message, other, more);
        }
    }

    /**
     * Logs at VERBOSE level is the boolean argument is true otherwise SYSERROR.
     * 
     * @param tag
     * @param isVerbose
     * @param message
     * @param other
     * @param more
     * @param extra
     */
    public static void ve(String tag, boolean isVerbose, Object message, Object other, Object more, Object extra) {
        if (isVerbose) {
            Log.v(tag, message, other, more, extra);
        } else {
            Log.e(tag, message, other, more, extra);
        }
    }

    public static void w(String tag, Object message) {
        // WARN (5) is the default threshold, so w passes unless sSysLogLevel is raised above WARN.
        if (android.util.Log.WARN >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message);
            }
        }
    }

    public static void w(String tag, Object message, Object other) {
        if (android.util.Log.WARN >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message, other);
            }
        }
    }

    public static void w(String tag, Object message, Object other, Object more) {
        if (android.util.Log.WARN >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message, other, more);
            }
        }
    }

    public static void w(String tag, Object message, Object other, Object more, Object extra) {
        if (android.util.Log.WARN >= sSysLogLevel) {
            if (!sDenyTags.contains(tag)) {
                Log.fixMsg(message, other, more, extra);
            }
        }
    }

    /**
     * Builds "[<thread id>] message", e.g. "[7] started" on thread 7; string concatenation turns a
     * null part into "null".
     */
    public static String fixMsg(Object message) {
        return "[" + Thread.currentThread().getId() + "] " + message;
    }

    /**
     * Parts are separated by single spaces, so ("open", 3) on thread 7 gives "[7] open 3".
     */
    public static String fixMsg(Object message, Object other) {
        return "[" + Thread.currentThread().getId() + "] " + message + " " + other;
    }

    public static String fixMsg(Object message, Object other, Object more) {
        return "[" + Thread.currentThread().getId() + "] " + message + " " + other + " " + more;
    }

    public static String fixMsg(Object message, Object other, Object more, Object extra) {
        return "[" + Thread.currentThread().getId() + "] " + message + " " + other + " " + more + " " + extra;
    }

    public static String fixMsg(Object message, Object other, Object more, Object extra, Object extra2) {
        return "[" + Thread.currentThread().getId() + "] " + message + " " + other + " " + more + " " + extra + " " + extra2;
    }
}
