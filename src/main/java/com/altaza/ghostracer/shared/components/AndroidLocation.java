/*
 * Delivers GPS fixes from the platform LocationManager to a LocationChangedListener, switching
 * between a running mode and a paused mode. The constructor, setIntervals and the first accurate
 * fix all go through onPause or onResume. These re-register this object with the GPS provider
 * using the current interval and either the paused or the normal displacement, and re-registering
 * the same listener replaces the earlier request.
 */
package com.altaza.ghostracer.shared.components;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import timber.log.Timber;

public class AndroidLocation extends LocationProvider implements LocationListener {

    private LocationManager lm;
    /**
     * Set by onPause and cleared by onResume, so the first good fix can repeat whichever mode was
     * last applied.
     */
    private boolean isPaused;

    public AndroidLocation(Context mContext, LocationChangedListener listener, int intervalMs, float displacementM, boolean onPaused, boolean paused) {
        super(mContext, listener, intervalMs, displacementM, onPaused);
        // getSystemService may return null, and onDestroy sets this to null, so every use checks
        // it first.
        lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        if (paused)
            onPause();
        else
            onResume();
    }

    @Override
    public void onPause() {
        isPaused = true;
        // With onDuringPause the GPS keeps running while paused, using the paused displacement,
        // which the base class leaves at 0; otherwise updates stop entirely.
        if (onDuringPause) {
            if (lm != null)
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInterval_ms, updateDistancePaused_m, this);
        } else {
            if (lm != null)
                lm.removeUpdates(this);
        }
    }

    @Override
    public void onResume() {
        isPaused = false;
        if (lm != null)
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInterval_ms, updateDistance_m, this);
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        if (lm != null) {
            Timber.d("remove updates");
            lm.removeUpdates(this);
            lm = null;

        }
    }

    @Override
    public void setIntervals(int intervalMs, float displacementM, boolean pause) {
        super.setIntervals(intervalMs, displacementM, pause);
        if (pause)
            onPause();
        else
            onResume();
    }


    @Override
    public void onLocationChanged(Location location) {
        // A fix counts as good once its reported accuracy is under 40 m: 12 m passes, while 55 m
        // or a fix with no accuracy does not. This happens only once per provider.
        if (!hasGoodLocation && location.hasAccuracy() && location.getAccuracy() < 40) {
            Timber.i("hasGoodLocation");

            hasGoodLocation = true;

            // re-request updates in the current mode
            if (isPaused)
                onPause();
            else
                onResume();
        }
        // check we are registered
        if (listener != null) {
            // send location update
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        // The satellite count from the status extras is used only for logging.
        int ngps = bundle.getInt("satellites");
        Timber.d("GPS Status onStatusChanged event changed %d sats %d ", i, ngps);
    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
