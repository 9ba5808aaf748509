// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant;

import android.content.Context;

/**
 * Whether the phone has ANT: the stand-in phone has a built-in ANT adapter and no add-on.
 */
public class AntSupportChecker {

    public static boolean hasAntFeature(Context context) {
        return true;
    }

    public static boolean hasAntAddOn(Context context) {
        return false;
    }
}
