// Stand-in for the Sony SmartExtension host library (not served by any registry): only what the
// app's smartwatch package calls. The stand-in host starts the service with the host app's package
// in the extra "host_package"; the service then creates that host's control and starts it.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import java.util.HashMap;

public abstract class ExtensionService extends Service {

    public final String mExtensionKey;
    private final HashMap<String, ControlExtension> controls = new HashMap<>();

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
        if (host != null && !controls.containsKey(host)) {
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
