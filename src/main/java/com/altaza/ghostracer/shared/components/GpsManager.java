/*
 * Owns one LocationProvider and forwards lifecycle calls to it, choosing either the Play services
 * fused provider or the platform GPS provider through a flag that can change at run time. It keeps
 * its own copies of the interval, displacement and pause option, so a provider built by
 * changeProvider starts with the latest values from setIntervals, setInterval or setDisplacement.
 * onDestroy releases the provider, context and listener, and changeProvider checks the context to
 * return early after that.
 */
package com.altaza.ghostracer.shared.components;

import android.content.Context;

import timber.log.Timber;

public class GpsManager implements RecordComponent {

    private Context context;
    private LocationProvider.LocationChangedListener listener;
    /**
     * True selects AndroidLocation, false GoogleLocation.
     */
    private boolean androidApi;

    protected int updateDistancePaused_m = 0;
    protected int updateInterval_ms;
    protected float updateDistance_m;
    protected boolean onDuringPause;

    /**
     * Package-visible; replaced each time changeProvider switches API.
     */
    LocationProvider provider;

    public GpsManager(Context context, LocationProvider.LocationChangedListener listener, int intervalMs, float displacementM, boolean onPaused, boolean useAndroid) {
        this.context = context;
        this.listener = listener;

        this.updateInterval_ms = intervalMs;
        this.updateDistance_m = displacementM;
        this.onDuringPause = onPaused;

        this.androidApi = useAndroid;

        Timber.d("use android api = %b", androidApi);

        createPovider();
    }

    private void createPovider() {
        // The first provider always starts unpaused.
        if (!androidApi)
            provider = new GoogleLocation(context,listener,updateInterval_ms,updateDistance_m,onDuringPause,false);
        else
            provider = new AndroidLocation(context,listener,updateInterval_ms,updateDistance_m,onDuringPause,false);
    }

    public void changeProvider(boolean useAndroid, boolean pause) {
        if (context == null){
            Timber.e("Cannot change provider, context = null");
            return;
        }
        if (useAndroid != androidApi) {
            androidApi = useAndroid;
            Timber.i("change provider");

            // The old provider removes its updates before the new one registers, so the two never
            // both deliver to the listener.
            provider.onDestroy();

            // Unlike the constructor, the replacement starts in the pause state the caller passes.
            if (!useAndroid)
                provider = new GoogleLocation(context, listener, updateInterval_ms, updateDistance_m,onDuringPause, pause);
            else
                provider = new AndroidLocation(context, listener, updateInterval_ms, updateDistance_m,onDuringPause, pause);
        }  else
            Timber.i("change provider: no need, are the same");

    }

    public void setIntervals(int timeIntervalMs, float distanceInterval, boolean pause) {
        updateInterval_ms = timeIntervalMs;
        updateDistance_m = distanceInterval;
        if (provider != null)
            provider.setIntervals(timeIntervalMs, distanceInterval, pause);
    }

    /**
     * Changes only the time and reuses the stored displacement, as setDisplacement does the
     * reverse; each pushes both values to the provider, which re-registers in the mode given by
     * pause.
     */
    public void setInterval(int timeIntervalMs,boolean pause){
        Timber.i("set interval ms");
        updateInterval_ms = timeIntervalMs;
        if (provider != null)
            provider.setIntervals(timeIntervalMs,updateDistance_m,pause);
    }

    public void setDisplacement(float distanceIntervalM,boolean pause){
        Timber.i("set distance m");
        updateDistance_m = distanceIntervalM;
        if (provider != null)
            provider.setIntervals(updateInterval_ms,distanceIntervalM,pause);
    }

    public float getUpdateDistance_m() {
        return updateDistance_m;
    }

    public int getUpdateInterval_ms() {
        return updateInterval_ms;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onComplete(boolean ok) {

    }

    @Override
    public void onPause() {
        // Needs a provider, so this only works before onDestroy.
        provider.onPause();
    }

    @Override
    public void onResume() {
        provider.onResume();
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        provider.onDestroy();
        provider = null;
        context = null;
        listener = null;
    }
}
