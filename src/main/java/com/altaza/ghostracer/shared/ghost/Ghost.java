package com.altaza.ghostracer.shared.ghost;

import android.location.Location;

import com.altaza.ghostracer.shared.audio.GhostUpdateOptions;
import com.google.android.gms.maps.model.LatLng;

public class Ghost {
    // Ghost types
    public static final int NORMAL = 0;
    public static final int GUIDE = 1;
    public static final int INTERVAL = 2;
    public static final int MANUAL = 3;
    public static final int LAPS = 4;

    public String name;
    public int id;
    public int time;
    public long timeStart = 0;
    public long timeFinished = 0;
    public boolean started = false;
    public boolean finished = false;
    public long distance;
    public Location startLocation;                      // Location of ghost start
    public Location finishLocation;                     // Location of ghost finish
    public int cat = 0;
    public int elevation = 0;
    public float grade = 0;
    public int[] ghostTimes;
    public LatLng[] ghostpoints;                        // All coordinates that make up the ghost

    // Audio updates
    public int distanceStarted;
    public int[] distanceUpdate;
    public boolean[] distanceUpdateBool;                // Array of target update audio settings
    public long lastAudioUpdate = 0;                    // Last time audio update

    public int autoCancel = 1;
    public int errors = 0;
    public int nearestPoint = 0;                        // Current nearest ghost point
    public int type = NORMAL;

    public LatLng[] startLine;
    public LatLng[] finishLine;


    /**
     * Splits the track into minUpdates + 1 equal parts and sets one target at each inner boundary.
     * For example, distance 10000 with 4 updates gives targets 2000, 4000, 6000 and 8000. The
     * arrays are only rebuilt when distance is positive.
     */
    public void setAudioSettings(GhostUpdateOptions audioTargets, long distanceSplits) {

        // Check if distance is greater than 0
        if (distance > 0) {

            // Find distance splits for ghost race
            int distanceInterval = (int) distance / (audioTargets.minUpdates + 1);  // Divide track by minimum updates + 1
            distanceUpdate = new int[audioTargets.minUpdates];
            distanceUpdateBool = new boolean[audioTargets.minUpdates];
            for (int i = 0; i < audioTargets.minUpdates; i++) {
                distanceUpdate[i] = (distanceInterval * i) + distanceInterval;

                // Set all segment audio targets to false by default.
                distanceUpdateBool[i] = false;

                // If current distance is greater than target distance
                if (distanceSplits > 0 && started) {
                    // Targets already covered since distanceStarted begin as done.
                    if (distanceUpdate[i] < distanceSplits - distanceStarted) {
                        distanceUpdateBool[i] = true;
                    }
                }
            }
        }
    }

    /**
     * Needs distanceUpdateBool to have been allocated by setAudioSettings, because a null array
     * throws here.
     */
    public boolean hasBeenDistanceUpdate() {
        int l = distanceUpdateBool.length;
        for (int i = 0; i < l; i++) {
            if (distanceUpdateBool[i]) {
                return true;
            }
        }
        return false;
    }

    public void setAllDistanceUpdateBool(boolean b) {
        int l = distanceUpdateBool.length;
        for (int i = 0; i < l; i++) {
            distanceUpdateBool[i] = b;
        }
    }

    /**
     * Targets ascend, so the last flag belongs to the furthest update. With no audio settings,
     * this counts as not done.
     */
    public boolean allDistanceUpdatesDone() {
        if (distanceUpdateBool != null && distanceUpdateBool.length > 0) {
            return distanceUpdateBool[distanceUpdateBool.length - 1];
        }

        return false;
    }

}
