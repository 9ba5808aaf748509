// Stand-in for play-services-wearable's WearableListenerService: the Google Play services host
// program, which binds it and calls it, is not here. The stand-in host in WatchNode binds it with
// the DATA_CHANGED or MESSAGE_RECEIVED action and calls it on the service's own thread.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

public abstract class WearableListenerService extends Service {

    private HandlerThread thread;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("WearableListenerService");
        thread.start();
    }

    @Override
    public void onDestroy() {
        thread.quit();
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return new ListenerBinder(this);
    }

    /**
     * The looper of the thread the callbacks run on.
     */
    public Looper getLooper() {
        return thread.getLooper();
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    static final class ListenerBinder extends Binder {
        final WearableListenerService service;

        ListenerBinder(WearableListenerService service) {
            this.service = service;
        }
    }
}
