// Stand-in for the Sony SmartExtension host library (not served by any registry): only what the
// app's smartwatch package calls.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.Context;

public class DeviceInfoHelper {

    /**
     * The stand-in host is a SmartWatch 2, with the control API 2 and its screen, so every host
     * package counts.
     */
    public static boolean isSmartWatch2ApiAndScreenDetected(Context context, String hostAppPackageName) {
        return hostAppPackageName != null;
    }
}
