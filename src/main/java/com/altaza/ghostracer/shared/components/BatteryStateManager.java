/*
 * Tracks battery charge as a percentage from the platform's battery-changed broadcast and passes
 * each new value to onBatteryStateChanged, an empty hook for subclasses. Registration is done by
 * registerBatteryReceiver and unregisterBatteryReceiver, not by the lifecycle methods, which do
 * nothing.
 */
package com.altaza.ghostracer.shared.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public  class BatteryStateManager implements RecordComponent {
    private Context context;
    /**
     * Holds 50 until the first reading arrives.
     */
    private int percent = 50;

    public BatteryStateManager(Context context) {
        this.context = context;
    }

    public int getPercent() {
        return percent;
    }

    private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int rawlevel = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", 0);
            // Integer percentage: for example, level 150 on scale 200 gives 75.
            percent = (rawlevel * 100 / scale);
            onBatteryStateChanged(percent);
        }
    };

    public void onBatteryStateChanged(int percent) {
        //called on a change
    }

    public void registerBatteryReceiver() {
        // monitor the battery level
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The battery broadcast is sticky, so registering returns the latest one and the level is
        // known at once instead of after the next change.
        Intent batteryInfo = context.registerReceiver(batteryInfoReceiver, filter);

        int rawlevel = batteryInfo.getIntExtra("level", -1);
        int scale = batteryInfo.getIntExtra("scale", -1);
        percent = (rawlevel * 100 / scale);
        onBatteryStateChanged(percent);
    }

    public void unregisterBatteryReceiver() {
        // Must follow registerBatteryReceiver, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        context.unregisterReceiver(batteryInfoReceiver);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onComplete(boolean ok) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }
}
