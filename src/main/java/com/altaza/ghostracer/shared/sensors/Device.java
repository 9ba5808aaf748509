/*
 * Holds one paired sensor's stored settings on top of the identity kept by SensorItem, plus its
 * live connection state and battery level. The static helpers turn a state code into a localized
 * label and send the local broadcast that reports a state change for a device id;
 * InBuiltSensorManager sends the same action and extras.
 */
package com.altaza.ghostracer.shared.sensors;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.shared.R;

public class Device extends SensorItem{

    /**
     * Type codes held in SensorItem.type; InBuiltSensorManager accepts only HEARTRATE,
     * STEP_CADENCE, ELEVATION and AMBIENT_TEMPERATURE.
     */
    public static final int UNKOWN = 0;
    public static final int HEARTRATE = 1;
    public static final int SPEED = 2;
    public static final int SPEEDCADENCE = 3;
    public static final int CADENCE = 4;
    public static final int POWER = 5;
    public static final int DISPLAY = 6;
    public static final int STEP_CADENCE = 7;
    public static final int ELEVATION = 8;
    public static final int AMBIENT_TEMPERATURE = 9;

    public static final int BATTERY_WARNING = 10;

    /**
     * Protocol codes for SensorItem.protocol; their numbers overlap the type codes, so the field
     * read decides the meaning.
     */
    public static final int BLUETOOTH = 0;
    public static final int ANT = 1;
    public static final int INBUILT = 2;

    /**
     * Connection state codes; every new Device starts DISCONNECTED.
     */
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public static final int DISCONNECTING = 3;
    public int state;


    public long id;
    public int profiles;
    /**
     * Kept whenever the constructor receives zero or a negative size.
     */
    public int wheel_size = 2096;
    public int enabled;

    /**
     * Stays -1 until setBattery is called.
     */
    private int battery = -1;

    public Device(long id, String name, int protocol, String address, int type, int profiles, int enabled, int wheel_size){
        super(name, protocol, address, type);

        this.id = id;
        this.profiles = profiles;
        this.enabled = enabled;

        if(wheel_size > 0)
            this.wheel_size = wheel_size;

        state = DISCONNECTED;
    }

    public void setState(int state){
        this.state = state;
    }

    public static String deviceStateString(Context context, int state){
        switch (state){
            case CONNECTED:
                return context.getString(R.string.connected);
            case CONNECTING:
                return context.getString(R.string.connecting);
            // CONNECTING, DISCONNECTING and any unknown code other than CONNECTED fall through to
            // the disconnected label.
            case DISCONNECTED:
            default:
                return context.getString(R.string.disconnected);
        }
    }

    /**
     * Receivers must match this action string and read the extras "state" as an int and "id" as a
     * long.
     */
    public static void broadcastStateUpdateIntent(Context context, long id, int state) {
        Intent stateIntent = new Intent("sensorSateChanged");
        stateIntent.putExtra("state", state);
        stateIntent.putExtra("id", id);

        LocalBroadcastManager.getInstance(context).sendBroadcast(stateIntent);

    }

    public int getBatteryPercent(){
        return battery;
    }

    public void setBattery(int battery){
        this.battery = battery;
    }
}
