/*
 * Receives GPS fixes from Android's LocationManager and republishes each one as a speed sample and
 * a location sample. start registers the listener once, guarded by ML.context, after checking
 * location permissions on Android M and later. stop clears the context, empties both listener sets
 * and unregisters. Each fix replaces the latest samples under the ML lock. Notifications are
 * posted to mCallbackHandler rather than called inline. getSpeedData reads the latest speed sample
 * under the same lock.
 */
package com.ralrevio.connector;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.SpeedProvider;

import java.util.concurrent.CopyOnWriteArraySet;

public class GpsConnector implements SpeedProvider {

    public static final Logger L = new Logger("GpsConnector");

    /**
     * Pairs the raw Android Location with its GeoLocation conversion; it is stamped with the same
     * time as the matching speed sample.
     */
    public static class Data extends CapabilityData {

        public final GeoLocation geoLocation;

        public final Location location;

        public Data(long timeMs, Location location) {
            super(timeMs);
            this.location = location;
            this.geoLocation = GeoLocation.fromAndroidLocation(location);
        }
    }

    public interface GpsDataListener {

        public void onGpsData(Data data);
    }

    /**
     * Groups the state guarded by synchronizing on ML: a non-null context marks the connector as
     * started, and the two sample fields hold the latest fix, null until the first one arrives.
     */
    public static class MustLock {

        public Context context;

        public SpeedProvider.Data gpsSpeedData;

        public GpsConnector.Data gpsData;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    public final Handler mCallbackHandler;

    /**
     * Copy-on-write sets let posted runnables iterate while other threads add or clear listeners,
     * without ConcurrentModificationException.
     */
    public final CopyOnWriteArraySet<GpsDataListener> mGpsDataListeners;

    public final CopyOnWriteArraySet<SpeedProviderListener> mSpeedProviderListeners;

    public GpsConnector() {
        mCallbackHandler = new Handler(L.getTag());
        mGpsDataListeners = new CopyOnWriteArraySet<>();
        mSpeedProviderListeners = new CopyOnWriteArraySet<>();
    }

    @Override
    public SpeedProvider.Data getSpeedData() {
        synchronized (ML) {
            // Returns null until the first fix arrives.
            return ML.gpsSpeedData;
        }
    }

    public boolean start(Context context) {
        synchronized (ML) {
            // A non-null context means updates are already registered, so a second start returns
            // true without registering twice.
            if (ML.context == null) {
                L.i("start");

                LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                if (locationManager == null) {
                    L.e("start no LocationManager");
                    return false;
                }

                // Runtime permissions apply from API 23. Either a fine or a coarse grant is enough
                // to proceed; with neither, start returns false without registering or storing the
                // context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if ((context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        && (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                        L.e("start no permissions");
                        return false;
                    }
                }

                // Zero minimum time and distance ask for every fix the GPS provider delivers.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);

                // Stored only after the registration call returns, so an earlier failure leaves
                // the connector stopped and start can be retried.
                ML.context = context;
                return true;
            } else {
                L.i("start already started");
                return true;
            }
        }
    }

    public void stop() {
        Context savedContext;

        // The context is taken and cleared under the lock and the system calls run after release,
        // so a concurrent start sees the connector as stopped at once.
        synchronized (ML) {
            if (ML.context == null) {
                L.i("stop already stopped");
                return;
            }

            L.i("stop");
            savedContext = ML.context;
            ML.context = null;
        }

        // Listeners must be added again after each restart, since stop discards them.
        mGpsDataListeners.clear();
        mSpeedProviderListeners.clear();

        LocationManager locationManager =
            (LocationManager) savedContext.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            L.e("stop no LocationManager");
            return;
        }

        // Mirrors start's permission check before calling removeUpdates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((savedContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (savedContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                L.e("stop no permissions");
                return;
            }
        }

        locationManager.removeUpdates(mLocationListener);
    }

    public final LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            if (location == null)
                return;

            // Both samples are built and stored in one lock hold with one timestamp, so the stored
            // speed and location always come from the same fix.
            synchronized (ML) {
                // Location.getSpeed reports metres per second, hence the conversion.
                Speed gpsSpeed = Speed.fromMetersPerSecond(location.getSpeed());

                L.d("onLocationChanged", location, gpsSpeed);

                // The sample time is when the fix was received, taken from TimeInstant, not the
                // Location's own time.
                final long timeMs = TimeInstant.nowMs();

                ML.gpsSpeedData = new SpeedProvider.Data(timeMs, gpsSpeed);
                // Notifying only posts a runnable, so listener code does not run while this lock
                // is held.
                notifyGpsSpeedData(ML.gpsSpeedData);

                ML.gpsData = new Data(timeMs, location);
                notifyGpsData(ML.gpsData);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public final void notifyGpsData(final Data data) {
        L.v("notifyGpsData", data);
        // Skips the post when nobody listens; a listener added after this check first hears the
        // next fix.
        if (mGpsDataListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                // The set is read when the runnable runs, so a listener removed between post and
                // run is not called.
                for (GpsDataListener listener : mGpsDataListeners) {
                    listener.onGpsData(data);
                }
            }
        });
    }

    public final void notifyGpsSpeedData(final SpeedProvider.Data data) {
        L.v("notifyGpsSpeedData", data);
        if (mSpeedProviderListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (SpeedProviderListener listener : mSpeedProviderListeners) {
                    listener.onSpeedData(data);
                }
            }
        });
    }
}
