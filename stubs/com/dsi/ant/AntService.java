// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dsi.ant.channel.AntAdapterProvider;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.UnsupportedFeatureException;

/**
 * The ANT radio service, which the app binds to. The stand-in service runs in the app: binding connects on the
 * main looper, and the providers hand out the stand-in adapter's channels.
 */
public class AntService {

    /** The package of the ANT radio service. */
    public static final String SERVICE_PACKAGE = "com.dsi.ant.service.socket";

    public AntService(IBinder binder) {
    }

    public static boolean bindService(Context context, final ServiceConnection connection) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(new ComponentName(SERVICE_PACKAGE, AntService.class.getName()),
                        new Binder());
            }
        });
        return true;
    }

    /**
     * The version code of the installed ANT radio service, 0 when it is not installed.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public AntAdapterProvider getAdapterProvider() throws RemoteException, UnsupportedFeatureException {
        return new AntAdapterProvider();
    }

    public AntChannelProvider getChannelProvider() throws RemoteException {
        return new AntChannelProvider();
    }
}
