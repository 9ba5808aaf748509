/*
 * Decides whether the device can use ANT and which supporting packages apply. checkStatus first
 * asks AntSupportChecker for a built-in ANT feature or an add-on; with neither, the result is
 * NOT_SUPPORTED and no packages are looked up. Otherwise both ANT service packages must be
 * installed and enabled for SUPPORTED, and anything less gives MISSING_SERVICES. Package lookups
 * go through getPackageInfo and isPackageEnabled, and any exception during the check also yields
 * NOT_SUPPORTED.
 */
package com.ralrevio.connector.util.ant;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dsi.ant.AntSupportChecker;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.util.HashSet;
import java.util.Set;

public abstract class ANTChecker {

    public static final Logger L = new Logger("ANTChecker");
    
    /**
     * Possible results of checkStatus, from usable down to no ANT support at all.
     */
    public enum ANTStatus {
        SUPPORTED,
        MISSING_SERVICES,
        NOT_SUPPORTED
    }

    
    /**
     * Always returns the same two entries, and their store IDs are the ones isAntServiceInstalled
     * and isAntPlusServiceInstalled check; the context is not read.
     */
    public static Set<AppInstallStatus> getRequiredServicesStatus(Context context) {
        Set<AppInstallStatus> status = new HashSet<AppInstallStatus>();
        status.add(new AppInstallStatus("ANT Service", "com.dsi.ant.service.socket"));
        status.add(new AppInstallStatus("ANT+ Service", "com.dsi.ant.plugins.antplus"));
        return status;
    }

    public static Set<AppInstallStatus> getAddOnServicesStatus(Context context) {
        Set<AppInstallStatus> status = new HashSet<AppInstallStatus>();
        // The USB service is listed only when the device reports USB host support, so the set may
        // be empty.
        if (hasUsbStickSupport(context))
            status.add(new AppInstallStatus("ANT USB Service", "com.dsi.ant.usbservice"));
        return status;
    }
    
    public static ANTStatus checkStatus(Context context) {
        // The uptime start is used only for the timing written to the log below.
        final long startMs = TimePeriod.upTimeMs();
        ANTStatus status;
        try {
            final boolean hasAntBuiltin = hasAntBuiltin(context);
            final boolean hasAntAddOnService = hasAntAddOnService(context);
            
            if (!hasAntBuiltin && !hasAntAddOnService) {
                status = ANTStatus.NOT_SUPPORTED;
            } else {
                final boolean isAntServiceInstalled = isAntServiceInstalled(context);
                final boolean isAntPlusServiceInstalled = isAntPlusServiceInstalled(context);
                
                // Both packages must be enabled; if either is absent or disabled the result is
                // MISSING_SERVICES.
                if (isAntServiceInstalled && isAntPlusServiceInstalled)
                    status = ANTStatus.SUPPORTED;
                else
                    status = ANTStatus.MISSING_SERVICES;
            }
        } catch (Exception ex) {
            // An exception from any of the checks, including the support-checker library,
            // collapses to NOT_SUPPORTED, and the timing is still logged.
            L.e("checkStatus Exception", ex);
            ex.printStackTrace();
            status = ANTStatus.NOT_SUPPORTED;
        }
        final long totalMs = TimePeriod.upTimeElapsedMs(startMs);
        L.v("checkStatus", status, "took", totalMs, "ms");
        return status;
    }
    
    //
    // HAS ANT+ BUILT-IN?
    //
    
    public static boolean hasAntBuiltin(Context context) {
        return AntSupportChecker.hasAntFeature(context);
    }
    
    //
    // HAS ANT+ ADD-ON SERVICE?
    //

    @SuppressWarnings("WeakerAccess")
    public static boolean hasAntAddOnService(Context context) {
        return AntSupportChecker.hasAntAddOn(context);
    }
    
    //
    // HAS USB STICK SUPPORT?
    //

    public static boolean hasUsbStickSupport(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isAntServiceInstalled(Context context) {
        return isPackageEnabled(context, "com.dsi.ant.service.socket");
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isAntPlusServiceInstalled(Context context) {
        return isPackageEnabled(context, "com.dsi.ant.plugins.antplus");
    }

    public static PackageInfo getPackageInfo(Context context, String storeId) {
        PackageManager packageManager = context.getPackageManager();
        // With no PackageManager the package is reported as absent, the same as a failed lookup.
        if (packageManager == null)
            return null;
        
        try {
            return packageManager.getPackageInfo(storeId, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }
    
    /**
     * Returns true only when the package exists and its application is enabled; an installed but
     * disabled package counts as false.
     */
    public static boolean isPackageEnabled(Context context, String storeId) {
        PackageInfo pkgInfo = getPackageInfo(context, storeId);
        if (pkgInfo != null) {
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            if (appInfo != null)
                return appInfo.enabled;
        }
        return false;
    }

}
