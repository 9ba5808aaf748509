// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), a host program that no registry serves: only what
// the project calls, written from its callers.
package com.dsi.ant.plugins.utility.log;

import android.content.Context;
import android.util.Log;

/**
 * Log level of the plugin library: at VERBOSE it logs each access it grants and ends.
 */
public class LogAnt {

    public enum DebugLevel {
        NONE,
        VERBOSE
    }

    private static DebugLevel debugLevel = DebugLevel.NONE;

    public static void setDebugLevel(DebugLevel level, Context context) {
        debugLevel = level;
    }

    public static void v(String tag, String message) {
        if (debugLevel == DebugLevel.VERBOSE) {
            Log.v(tag, message);
        }
    }
}
