package com.altaza.ghostracer.sensors;

import com.altaza.ghostracer.R;

/**
 * Maps a sensor source code to its icon. Codes 2 and 3 share the bike icon. Any code not listed,
 * including the 0 that SensorSearch gives unknown sensor types, gets the display icon.
 */
public class SensorIcons{

    public static int GetResource(int source){
        int resource;
        switch(source){

            case 1:
                resource = R.drawable.ic_sensor_heartrate;
                break;
            case 2:
                resource = R.drawable.ic_sensor_bike;
                break;
            case 3:
                resource = R.drawable.ic_sensor_bike;
                break;
            case 4:
                resource = R.drawable.ic_sensor_cadence;
                break;
            case 5:
                resource = R.drawable.ic_sensor_power;
                break;
            case 7:
                resource = R.drawable.ic_sensor_running_cadence_48;
                break;
            case 8:
                resource = R.drawable.ic_sensor_elevation_48;
                break;
            case 9:
                resource = R.drawable.ic_sensor_thermometer;
                break;
            default:
                resource = R.drawable.ic_sensor_display;
                break;
        }
        return resource;

    }
}
