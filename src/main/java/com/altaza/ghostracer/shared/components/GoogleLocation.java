/*
 * Delivers fused location fixes from Google Play services to a LocationChangedListener through one
 * reusable LocationRequest and LocationCallback. Until the first fix with accuracy under 40 m
 * arrives, the request has no displacement filter, so early fixes come at the time interval alone;
 * after that, onResume applies updateDistance_m. onPause and onResume re-issue the request on the
 * same callback, which replaces the previous one. mPaused records the last mode, so the callback
 * knows whether it may switch to the normal filter.
 */
package com.altaza.ghostracer.shared.components;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import timber.log.Timber;

public class GoogleLocation extends LocationProvider {

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    /**
     * True after onPause and false after onResume; it stops the first good fix from resuming
     * updates while paused.
     */
    private boolean mPaused;

    public GoogleLocation(Context context, LocationChangedListener listener, int updateInterval_ms, float updateDistance_m, boolean onPaused, boolean paused) {
        super(context, listener, updateInterval_ms, updateDistance_m, onPaused);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(updateInterval_ms);
        // Fixes arrive at most once per second, even when other requests would deliver them
        // faster.
        mLocationRequest.setFastestInterval(1000);
        // Starts with no displacement filter; onResume raises it only once hasGoodLocation is set.
        mLocationRequest.setSmallestDisplacement(0.0f);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location location = locationResult.getLastLocation();
                if (location != null && GoogleLocation.this.listener != null) {
                    // The first fix more accurate than 40 m sets hasGoodLocation. Unless paused,
                    // onResume then re-issues the request with updateDistance_m as the filter.
                    if (!hasGoodLocation && location.hasAccuracy() && location.getAccuracy() < 40) {
                        Timber.i("hasGoodLocation");

                        hasGoodLocation = true;

                        // re-request updates with the normal displacement
                        if (!mPaused)
                            onResume();
                    }
                    GoogleLocation.this.listener.onLocationChanged(location);
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // Check the location availability
                Timber.i("onLocationAvailability %b", locationAvailability.isLocationAvailable());
            }
        };

        if (paused)
            onPause();
        else
            onResume();
    }

    @Override
    public void onPause() {
        Timber.d("onPause");
        mPaused = true;

        if (onDuringPause) {
            // Paused updates are never distance-filtered, whatever the normal displacement is.
            mLocationRequest.setSmallestDisplacement(0);
            // Passing a null looper delivers callbacks on the calling thread.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        } else
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    public void onResume() {
        Timber.d("onResume");
        mPaused = false;
        // Example: with updateDistance_m at 5, a resume before the first good fix requests 0 m,
        // and the resume that the fix triggers requests 5 m.
        float dist = 0.0f;
        if (hasGoodLocation) {
            dist = updateDistance_m;
        }
        mLocationRequest.setSmallestDisplacement(dist);
        // onDestroy sets the client to null, so a resume after it only logs an error.
        if (mFusedLocationClient != null)
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        else
            Timber.e("on Resume mFusedLocationClient = null");
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        mFusedLocationClient = null;
        // Dropping the callback after removing its updates leaves no path from this object to the
        // listener.
        mLocationCallback = null;

    }

    @Override
    public void setIntervals(int intervalMs, float displacementM, boolean pause) {
        super.setIntervals(intervalMs, displacementM, pause);
        // The base class stores the new values, but the request's interval has to be set here;
        // onResume reads the displacement from updateDistance_m.
        mLocationRequest.setInterval(intervalMs);
        if (pause)
            onPause();
        else
            onResume();
    }
}
