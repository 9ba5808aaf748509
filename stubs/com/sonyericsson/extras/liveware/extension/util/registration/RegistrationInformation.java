// Stand-in for the Sony SmartExtension host library (not served by any registry): only what the
// app's smartwatch package calls.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

public abstract class RegistrationInformation {

    public abstract int getRequiredControlApiVersion();

    public abstract int getRequiredSensorApiVersion();

    public abstract int getRequiredNotificationApiVersion();

    public abstract int getRequiredWidgetApiVersion();

    public abstract ContentValues getExtensionRegistrationConfiguration();

    public int getTargetControlApiVersion() {
        return getRequiredControlApiVersion();
    }

    public boolean supportsLowPowerMode() {
        return false;
    }

    public boolean isDisplaySizeSupported(int width, int height) {
        return false;
    }
}
