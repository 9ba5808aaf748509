/*
 * Static checks of whether the calling process or the app itself holds a given permission, or any
 * of several.
 */
package com.ralrevio.common.android;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class PermissionChecker {

    public static boolean has(Context context, String permissionName) {
        return context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first granted permission. An empty argument list returns false.
     */
    public static boolean hasAny(Context context, String... permissionNames) {
        for (String permissionName : permissionNames)
            if (has(context, permissionName))
                return true;
        return false;
    }

}
