/*
 * Estimates calories burned between two Location fixes from their mean speed and elapsed time, a
 * height value, body weight and the activity code. Cycling, running and any other code (treated as
 * walking) each use a separate formula.
 */
package com.altaza.ghostracer.shared;

import android.location.Location;

public class CalorieUtils{

    public enum ActivityType{
        CYCLING, RUNNING, WALKING, INVALID
    }

    private static final double K1 = 0.0053;
    private static final double K2 = 0.185;
    private static final double RESTING_VO2 = 3.5;
    private static final double EARTH_GRAVITY = 9.81;

    private CalorieUtils(){

    }

    /**
     * A negative height is clamped to zero. Speeds come from Location.getSpeed in metres per
     * second. Elapsed time is converted from milliseconds to minutes, so 60000 ms gives 1.0.
     */
    public static double getCalorie(Location start, Location end, double height, double weight, int activity){
        if (height < 0){
            height = 0;
        }
        double meanVelocity = (start.getSpeed() + end.getSpeed())/2;
        // Time in minutes
        double time = (end.getTime() - start.getTime()) *0.001 * (1.0/60.0);
        if(activity == Constants.CYCLING){
            double power1 = EARTH_GRAVITY * weight * meanVelocity * (height + K1);
            double power2 = K2 * meanVelocity * meanVelocity * meanVelocity;
            double vo2 = (power1 + power2) * 6.12 * 1.8 / weight + 7.0;
            return vo2 * time * weight * 0.00234192037470726;
        }
        else if(activity == Constants.RUNNING){
            // Example: a mean speed of 3 m/s at height 0 gives 3.5 + 0.2 × 180 = 39.5. Over 1
            // minute at weight 70 that is 39.5 × 70 × 0.005 = 13.825.
            return getRunningVo2(meanVelocity, height) * time * weight * 0.001 * 5.0;
        }
        else{
            // Any activity other than CYCLING or RUNNING ends up here. For example, 1.5 m/s at
            // height 0 gives 3.5 + 0.1 × 90 = 12.5, which is 4.375 per minute at weight 70.
            return getWalkingVo2(meanVelocity, height) * time * weight * 0.001 * 5.0;
        }
    }

    private static double getRunningVo2(double meanVelocity, double height)
    {
        // velocity here is in meters per second, we need it in meters per minutes
        meanVelocity *= 60;
        return RESTING_VO2 + 0.2 * meanVelocity + 0.9 * meanVelocity * height;
    }

    private static double getWalkingVo2(double meanVelocity, double height)
    {
        meanVelocity *= 60;
        return RESTING_VO2 + 0.1 * meanVelocity + 1.8 * meanVelocity * height;

    }

}
