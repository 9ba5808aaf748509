/*
 * Entry point for the SmartWatch host. The constructor registers under EXTENSION_KEY,
 * getRegistrationInformation supplies WatchRegistrationInformation, and createControlExtension
 * builds a WatchControlSmartWatch2 only for a host detected as SmartWatch 2.
 */
package com.altaza.ghostracer.smartwatch;

import android.os.Handler;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfoHelper;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import timber.log.Timber;

/**
 * The extension service handles the connection to e.g. the Control view
 * on the accessory.
 */
public class WatchExtensionService extends ExtensionService {

	public static final String LOG_TAG = "WatchExtensionService";
	
	public static final String EXTENSION_KEY = "com.altaza.ghostracer.extension.key";

	/**
	 * Creates the extension service
	 */
	public WatchExtensionService() {
		super(EXTENSION_KEY);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Timber.d("onCreate");
	}

	@Override
	protected RegistrationInformation getRegistrationInformation() {
		return new WatchRegistrationInformation(this);
	}
	
	@Override
	public ControlExtension createControlExtension(final String hostAppPackageName) {
		// Any other host gets an IllegalArgumentException. The control checks the passed Handler
		// for null but creates its own for timing.
		if ((DeviceInfoHelper.isSmartWatch2ApiAndScreenDetected(this, hostAppPackageName))) {
			return new WatchControlSmartWatch2(hostAppPackageName, this, new Handler());
		}
		throw new IllegalArgumentException("No control for: " + hostAppPackageName);
	}
	
	@Override
	protected boolean keepRunningWhenConnected() {
		return false;
	}  
}
