/*
 * Describes this extension to the host. It requires control API 2 and declares 0 for sensor,
 * notification and widget APIs. It builds the registration ContentValues: name, settings activity,
 * icon URIs and the same EXTENSION_KEY the extension service uses. It accepts a display only when
 * its width and height exactly equal the dimension resources read by WatchControlSmartWatch2.
 */
package com.altaza.ghostracer.smartwatch;

import android.content.ContentValues;
import android.content.Context;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.SettingsActivity;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

public class WatchRegistrationInformation extends RegistrationInformation {
    final Context mContext;

    /**
     * The context must be non-null; it resolves the icon URIs, strings and package name used
     * below.
     */
    protected WatchRegistrationInformation(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        mContext = context;
    }

    @Override
	public boolean supportsLowPowerMode() {
		return true;
	}
    
    @Override
    public int getRequiredControlApiVersion() {
        return 2;
    }

    @Override
    public int getTargetControlApiVersion() {
        return 2; 
    }    
    
    @Override
    public int getRequiredSensorApiVersion() {
        return 0;
    }

    @Override
    public int getRequiredNotificationApiVersion() {
        return 0;
    }

    @Override
    public int getRequiredWidgetApiVersion() {
        return 0;
    }

    @Override
    public ContentValues getExtensionRegistrationConfiguration() {
        // ExtensionUtils turns each drawable resource into a URI string the host can load.
        String iconHostApp = ExtensionUtils.getUriString(mContext,
                R.drawable.ic_launcher);
        String iconExtension = ExtensionUtils.getUriString(mContext,
                R.drawable.watch_icon);
        String icon48Extension = ExtensionUtils.getUriString(mContext,
                R.drawable.watch_icon48);

        ContentValues values = new ContentValues();
        values.put("configurationActivity",
                SettingsActivity.class.getName());
        values.put("configurationText",
                mContext.getString(R.string.configuration_text));
        values.put("name",
                mContext.getString(R.string.extension_name));
        // Must equal the key WatchExtensionService passes to its superclass, since both refer to
        // this one constant.
        values.put("extension_key",
                WatchExtensionService.EXTENSION_KEY);
        values.put("iconLargeUri", iconHostApp);
        values.put("extensionIconUri", iconExtension);
        values.put("extension48PxIconUri", icon48Extension);
        // Takes the 0 returned by getRequiredNotificationApiVersion.
        values.put("notificationApiVersion",
                getRequiredNotificationApiVersion());
        values.put("packageName", mContext.getPackageName());

        return values;
    }
    @Override
    public boolean isDisplaySizeSupported(int width, int height) {
        return (width == WatchControlSmartWatch2.getSupportedControlWidth(mContext))
                && (height == WatchControlSmartWatch2.getSupportedControlHeight(mContext));
    }
}
