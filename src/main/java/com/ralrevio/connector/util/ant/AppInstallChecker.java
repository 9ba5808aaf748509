/*
 * Looks up a package by name through PackageManager and reports its version name. A missing
 * package gives the fixed text "<Not Installed>" instead of an exception.
 */
package com.ralrevio.connector.util.ant;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class AppInstallChecker {
    
    public static PackageInfo getPackageInfo(Context context, String name) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getPackageInfo(name, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            // A package that is not installed yields null, which getVersion turns into the
            // placeholder text.
            return null;
        }
    }
    
    /**
     * @param context
     * @param name (eg com.dsi.ant.service.socket)
     * @return version name of the package or "<Not Installed>"
     */
    public static String getVersion(Context context, String name) {
        PackageInfo pkg = getPackageInfo(context, name);
        if (pkg != null) {
            return pkg.versionName;
        } else {
            return "<Not Installed>";
        }
    }
}
