/*
 * Maps a sensor source code from Device to the drawable id of the icon shown for that kind of
 * sensor.
 */
package com.altaza.ghostracer.sensors;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.sensors.Device;

public class SensorIcons{

    /**
     * Speed and combined speed-cadence sensors share the bike icon. Any code not matched,
     * including Device.UNKOWN, falls to the generic display icon, so a new Device code needs its
     * own case here or it shows that generic icon.
     */
    public static int GetResource(int source){
        int resource;
        switch(source){

            case Device.HEARTRATE:
                resource = R.drawable.ic_sensor_heartrate;
                break;
            case Device.SPEED:
                resource = R.drawable.ic_sensor_bike;
                break;
            case Device.SPEEDCADENCE:
                resource = R.drawable.ic_sensor_bike;
                break;
            case Device.CADENCE:
                resource = R.drawable.ic_sensor_cadence;
                break;
            case Device.POWER:
                resource = R.drawable.ic_sensor_power;
                break;
            case Device.STEP_CADENCE:
                resource = R.drawable.ic_sensor_running_cadence_48;
                break;
            case Device.ELEVATION:
                resource = R.drawable.ic_sensor_elevation_48;
                break;
            case Device.AMBIENT_TEMPERATURE:
                resource = R.drawable.ic_sensor_thermometer;
                break;
            default:
                resource = R.drawable.ic_sensor_display;
                break;
        }
        return resource;

    }
}
