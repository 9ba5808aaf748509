/*
 * Contract for the recording service: commands that pause, resume and finish a recording or handle
 * a button code, plus read-only queries for live values such as time, distance, speed, pace, heart
 * rate, cadence, power, calories, elevation gain and battery level. It also exposes the first and
 * previous locations, the lap, ghost and sensor managers and a Context, so callers can use those
 * components directly instead of going through further methods here.
 */
package com.altaza.ghostracer.shared;

import android.content.Context;
import android.location.Location;

import com.altaza.ghostracer.shared.components.LapManager;
import com.altaza.ghostracer.shared.ghost.GhostManager;
import com.altaza.ghostracer.shared.sensors.SensorManager;

/**
 * Interface that activities use to communicate with the recording service.
 *
 */
public interface RecordingService {
    void Pause();

    void Resume();

    boolean isRecording();

    boolean isPaused();

    boolean isAutoPaused();

    boolean isHrEnabled();

    long getStartTime();

    long finishRecording(boolean getInfo);

    void buttonPressed(int buttonCode);

    boolean noLocations();

    Location getLastLocation();

    Location getPreviousLocation();

    LapManager getLapManager();

    GhostManager getGhostManager();

    int getTotalTime();

    int getDistance();

    double getSpeed();

    double getAltitude();

    float getLastUnitSpeed(boolean kmUnits);

    int getAverageBPM( );

    int getHeartRatePercent();

    double getAverageSpeed();

    double getGradient( );

    int getCadence( );

    int getBpm( );

    int getPower();

    int getCalories();

    int getBearing();

    boolean HasTwoLocations();
    
    double getPace();

    int getBatteryPercent();

    double getElevationGain();

    Context getContext();

    SensorManager getSensorManager();
}
