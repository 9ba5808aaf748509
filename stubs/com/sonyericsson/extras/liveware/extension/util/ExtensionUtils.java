// Stand-in for the Sony SmartExtension host library (not served by any registry): only what the
// app's smartwatch package calls.
package com.sonyericsson.extras.liveware.extension.util;

import android.content.Context;

public class ExtensionUtils {

    /**
     * The resource's android.resource address, through which the host reads an icon.
     */
    public static String getUriString(Context context, int resourceId) {
        return "android.resource://" + context.getPackageName() + "/" + resourceId;
    }
}
