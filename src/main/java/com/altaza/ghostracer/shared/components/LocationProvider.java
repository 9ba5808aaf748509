/*
 * Base for the location sources, holding the listener, the update interval and displacement, the
 * keep-running-while-paused option, and whether an accurate fix has been seen. Subclasses
 * implement onPause and onResume to register or drop updates using these values.
 */
package com.altaza.ghostracer.shared.components;

import android.content.Context;
import android.location.Location;

public abstract class LocationProvider {

    /**
     * Displacement AndroidLocation uses while paused; it stays 0, so paused updates are not
     * distance-filtered.
     */
    protected int updateDistancePaused_m = 0;
    protected Context context;
    protected LocationChangedListener listener;

    protected int updateInterval_ms;
    protected float updateDistance_m;
    protected boolean onDuringPause;
    protected boolean hasGoodLocation;


    public interface LocationChangedListener {
        void onLocationChanged(Location location);
    }

    public LocationProvider(Context context, LocationChangedListener listener, int intervalMs, float displacementM, boolean onDuringPause) {
        this.context = context;
        this.listener = listener;
        this.updateInterval_ms = intervalMs;
        this.updateDistance_m = displacementM;
        this.onDuringPause = onDuringPause;
        hasGoodLocation = false;
    }


    public abstract void onPause();

    public abstract void onResume();

    public void onDestroy() {
        context = null;
        listener = null;
    }

    /**
     * Only stores the new values; the subclasses call this first and then re-register.
     */
    public void setIntervals(int intervalMs, float displacementM, boolean pause) {
        this.updateInterval_ms = intervalMs;
        this.updateDistance_m = displacementM;
    }

}
