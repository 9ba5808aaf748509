/*
 * Static helpers that query the running Android environment: the secure Android ID as a string or
 * as a number, a permission check, and whether the app is debuggable, which is cached after the
 * first lookup.
 */
package com.ralrevio.common.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.ralrevio.common.log.Logger;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * Provides stuff to interrogate the environment the app is running in.
 * 
 */
public abstract class AppEnv {

    public final static List<String> DEFAULT_IMPERIAL_COUNTRY_CODES = Arrays.asList("US", "USA", "LR", "LBR", "MM", "MMR", "GB", "GBR");

    public static final Logger L = new Logger("AppEnv");

    public static Boolean sIsDebug = null;

    /**
     * Returns an empty string rather than null when the setting is absent, so callers can test
     * with isEmpty.
     */
    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : "";
    }

    public static long getAndroidIdLong(Context context) {
        String androidId = getAndroidId(context);
        // The ID is parsed as hex, so "ff" gives 255. BigInteger.longValue keeps only the low 64
        // bits. Non-hex text throws NumberFormatException.
        return TextUtils.isEmpty(androidId) ? 0 : new BigInteger(androidId, 16).longValue();
    }

    public static boolean hasPermission(Context context, String permissionName) {
        return context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The flag is read from the first context passed in, and later calls reuse it whatever context
     * they get. Setting the public field beforehand overrides the lookup.
     */
    public static boolean isDebug(Context context) {
        if (sIsDebug == null) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo != null) {
                sIsDebug = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
        }
        return sIsDebug;
    }

}
