// Stand-in for the Sony SmartExtension host library (not served by any registry): only what the
// app's smartwatch package calls. The stand-in host starts the service with the host app's package
// in the extra "host_package"; the extension registers with the host, a SmartWatch 2 (control API 2,
// a 220 x 176 px screen), which keeps its registration, and the service then creates that host's
// control and starts it.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import java.util.HashMap;

public abstract class ExtensionService extends Service {

    public final String mExtensionKey;
    /** The started control of each host. */
    public final HashMap<String, ControlExtension> controls = new HashMap<>();
    /** What the host keeps of a registered extension; null until it registers. */
    public ContentValues registration;

    public ExtensionService(String extensionKey) {
        mExtensionKey = extensionKey;
    }

    protected abstract RegistrationInformation getRegistrationInformation();

    public abstract ControlExtension createControlExtension(String hostAppPackageName);

    protected boolean keepRunningWhenConnected() {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String host = intent == null ? null : intent.getStringExtra("host_package");
        if (registration == null) {
            RegistrationInformation info = getRegistrationInformation();
            if (info.getRequiredControlApiVersion() <= 2 && info.isDisplaySizeSupported(220, 176)) {
                registration = info.getExtensionRegistrationConfiguration();
            }
        }
        if (host != null && registration != null && !controls.containsKey(host)) {
            ControlExtension control = createControlExtension(host);
            controls.put(host, control);
            control.onStart();
            control.onResume();
        }
        return keepRunningWhenConnected() ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (ControlExtension control : controls.values()) {
            control.onPause();
            control.onStop();
            control.onDestroy();
        }
        controls.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
